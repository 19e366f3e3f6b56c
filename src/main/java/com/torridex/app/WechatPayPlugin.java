package com.torridex.app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付插件
 * 
 * 前端调用：
 * Capacitor.Plugins.WechatPay.pay({
 *   appId: 'wxxxxx',
 *   partnerId: 'xxxx',
 *   prepayId: 'xxxx',
 *   packageValue: 'Sign=WXPay',
 *   nonceStr: 'xxxxx',
 *   timeStamp: 'xxxxx',
 *   sign: 'xxxxx'
 * })
 */
@CapacitorPlugin(name = "WechatPay")
public class WechatPayPlugin extends Plugin {
    
    private static final String TAG = "WechatPayPlugin";
    
    // 微信 AppID
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    
    // 单例实例
    public static WechatPayPlugin instance;
    
    // 微信 API
    private IWXAPI wxApi;
    
    // 当前支付回调
    private PluginCall currentCall;
    
    /**
     * Publishes this instance through the static field so code outside the plugin can deliver
     * results to handlePayResult. The most recently loaded instance replaces any earlier one.
     */
    @Override
    public void load() {
        super.load();
        instance = this;
        initWxApi();
    }
    
    /**
     * 初始化微信 API
     */
    private void initWxApi() {
        // Without an activity this returns and leaves wxApi null, so pay tries again later.
        // createWXAPI and registerApp run at most once per instance.
        try {
            AppCompatActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID, true);
                wxApi.registerApp(WECHAT_APP_ID);
                Log.d(TAG, "✅ 微信初始化成功");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ 微信初始化失败", e);
        }
    }
    
    /**
     * 调起微信支付
     * 
     * @param call PluginCall，包含支付参数和回调
     */
    @PluginMethod
    public void pay(PluginCall call) {
        // The call is kept until a result arrives. Every reject path below clears it, so a later
        // result cannot settle a call that was already rejected. A call still waiting for its
        // result is rejected here, so its promise does not stay pending once it is replaced.
        if (currentCall != null) {
            currentCall.reject("支付已被新的支付请求取代");
        }
        currentCall = call;
        
        if (wxApi == null) {
            initWxApi();
        }
        
        // 获取参数
        String appId = call.getString("appId");
        String partnerId = call.getString("partnerId");
        String prepayId = call.getString("prepayId");
        String packageValue = call.getString("packageValue");
        String nonceStr = call.getString("nonceStr");
        String timeStamp = call.getString("timeStamp");
        String sign = call.getString("sign");
        
        // 调试日志：输出关键参数
        Log.d(TAG, "===== 微信支付参数 =====");
        Log.d(TAG, "appId: " + appId);
        Log.d(TAG, "partnerId: " + partnerId);
        Log.d(TAG, "prepayId: " + prepayId);
        Log.d(TAG, "sign: " + sign);
        
        // 验证参数
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(partnerId) || 
            TextUtils.isEmpty(prepayId) || TextUtils.isEmpty(sign)) {
            call.reject("参数不完整");
            currentCall = null;
            return;
        }
        
        // 检查微信是否安装
        if (wxApi == null || !wxApi.isWXAppInstalled()) {
            // wxApi is still null here if initialization failed again, and that case is reported
            // the same way as WeChat not being installed.
            call.reject("未安装微信");
            currentCall = null;
            return;
        }
        
        // 构造支付请求
        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;
        
        // 调起微信支付
        boolean result = wxApi.sendReq(request);
        
        // On success the call stays pending and is settled only by handlePayResult.
        if (result) {
            Log.d(TAG, "✅ 调起微信成功");
            // 不立即返回，等待微信支付结果回调
        } else {
            Log.e(TAG, "❌ 调起微信失败");
            call.reject("调起微信支付失败");
            currentCall = null;
        }
    }
    
    /**
     * 处理支付结果回调
     * 
     * @param errCode 0=成功, -1=失败, -2=取消
     * @param errStr 错误消息
     */
    public void handlePayResult(int errCode, String errStr) {
        Log.d(TAG, "========== 处理支付结果 ==========");
        Log.d(TAG, "errCode: " + errCode);
        Log.d(TAG, "errStr: " + errStr);
        
        if (currentCall == null) {
            Log.w(TAG, "⚠️ currentCall为null，无法返回结果");
            return;
        }
        
        // 回到主线程返回结果
        new Handler(Looper.getMainLooper()).post(() -> {
            JSObject result = new JSObject();
            result.put("errCode", errCode);
            result.put("errStr", errStr != null ? errStr : "");
            
            if (errCode == 0) {
                Log.d(TAG, "✅ 支付成功");
            } else if (errCode == -1) {
                Log.d(TAG, "❌ 支付失败");
            } else if (errCode == -2) {
                Log.d(TAG, "⚠️ 用户取消支付");
            } else {
                Log.d(TAG, "⚠️ 其他错误码: " + errCode);
            }
            
            Log.d(TAG, "📤 返回给JS: " + result.toString());
            Log.d(TAG, "=====================================");
            
            currentCall.resolve(result);
            currentCall = null;
        });
    }
    
    /**
     * 处理微信支付结果回调
     * 
     * @param errCode 0=成功, -1=失败, -2=取消
     * @param errStr 错误消息
     */
    public void handleWechatResult(int errCode, String errStr) {
        Log.d(TAG, "========== 处理支付结果 ==========");
        Log.d(TAG, "errCode: " + errCode);
        Log.d(TAG, "errStr: " + errStr);
        
        // A result that arrives with no pending call is dropped.
        if (currentCall == null) {
            return;
        }
        
        // The call is resolved, not rejected, for every code including -2 (cancel), so JS must
        // check errCode. currentCall is read and cleared on the UI thread.
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject();
            result.put("errCode", errCode);
            result.put("errStr", errStr);
            
            currentCall.resolve(result);
            currentCall = null;
        });
    }
}
