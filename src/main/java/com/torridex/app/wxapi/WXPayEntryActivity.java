/*
 * Receives WeChat SDK callbacks and hands the payment result code and message to the static
 * WechatPayPlugin instance. For pay responses it also broadcasts them inside this app, then
 * closes. Both onCreate and onNewIntent pass the delivered intent to handleIntent, which calls
 * back onReq or onResp here.
 */
package com.torridex.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torridex.app.WechatPayPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    
    /**
     * Set in onCreate; onNewIntent uses it with no null check, so it must already be set.
     */
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "========== WXPayEntryActivity onCreate ==========");
        
        // 初始化微信 API
        wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID);
        
        // 处理微信发送的请求
        try {
            // Exceptions from handleIntent are only logged, so onResp and its finish call may
            // never run.
            boolean result = wxApi.handleIntent(getIntent(), this);
            Log.d(TAG, "handleIntent result: " + result);
        } catch (Exception e) {
            Log.e(TAG, "处理微信回调异常", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest callback, not
        // the one that launched the activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq: " + req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "========== 微信支付回调 ==========");
        Log.d(TAG, "type: " + resp.getType());
        Log.d(TAG, "errCode: " + resp.errCode);
        Log.d(TAG, "errStr: " + resp.errStr);
        Log.d(TAG, "=====================================");

        // 处理支付结果并通知 WechatPayPlugin
        if (WechatPayPlugin.instance != null) {
            // With no plugin instance, the result reaches listeners only through the broadcast
            // below, and only for the pay type.
            WechatPayPlugin.instance.handlePayResult(resp.errCode, resp.errStr);
        }

        // 发送支付结果广播
        if (resp.getType() == 5) { // COMMAND_PAY_BY_WX
            Intent broadcastIntent = new Intent("com.torridex.app.WECHAT_PAY_RESULT");
            // Limiting the broadcast to this package keeps other apps' receivers from getting it.
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra("errCode", resp.errCode);
            broadcastIntent.putExtra("errStr", resp.errStr);
            sendBroadcast(broadcastIntent);
            Log.d(TAG, "✅ 已发送支付结果广播");
        }

        // Runs for every response type, so the activity closes after each callback.
        finish();
    }
}
