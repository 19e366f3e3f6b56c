/*
 * Exposes Alipay payment to the Capacitor JavaScript layer: pay checks the order string, sets a
 * busy flag, then runs the SDK's blocking payV2 on a new background thread. Each outcome (no
 * activity, a result map, a null result or an exception) is posted back through mainHandler, where
 * isPaying is cleared just before the call is resolved or rejected. The flag is shared between the
 * calling thread and these posted runnables, so a second pay made before the first settles is
 * rejected.
 */
package com.torridex.app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/**
 * 支付宝支付原生插件
 * 提供原生支付能力，在 APK 中直接使用支付宝 SDK
 */
@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {
    private static final String TAG = "AlipayPlugin";
    /**
     * Bound to the main looper, so runnables posted from the worker thread run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 是否正在支付中，防止重复调起支付宝 */
    private boolean isPaying = false;

    /**
     * 调用支付宝支付
     * @param call orderString: 服务端返回的完整支付参数
     */
    @PluginMethod
    public void pay(PluginCall call) {
        String orderInfo = call.getString("orderString");
        
        // Covers both a missing key (null) and an empty string, and rejects before the busy flag
        // is set, so this path needs no reset.
        if (TextUtils.isEmpty(orderInfo)) {
            call.reject("订单信息不能为空");
            return;
        }

        // 防止重复调起
        synchronized (this) {
            // Check and set sit in one block synchronized on the plugin instance, so two
            // concurrent calls cannot both see false; the flag stays true until the first call's
            // posted callback clears it.
            if (isPaying) {
                call.reject("正在支付中");
                return;
            }
            isPaying = true;
        }

        // Logs only the length and whether markers are present, not the order string itself.
        Log.d(TAG, "[Recharge-Alipay] native pay called, orderInfo length=" + orderInfo.length() + ", hasPercent=" + orderInfo.contains("%"));
        Log.d(TAG, "[Recharge-Alipay] orderInfo key check: app_id=" + orderInfo.contains("app_id") + ", sign=" + orderInfo.contains("sign") + ", biz_content=" + orderInfo.contains("biz_content"));

        // 在子线程中调用 SDK
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                AppCompatActivity activity = getActivity();
                if (activity == null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isPaying = false;
                            call.reject("无法获取Activity");
                        }
                    });
                    return;
                }

                try {
                    // PayTask takes the activity to show the payment UI; payV2 blocks until the
                    // user finishes, which is why this runs off the main thread.
                    PayTask task = new PayTask(activity);
                    
                    // boolean 为是否显示 loading，true 显示，false 不显示
                    Log.d(TAG, "[Recharge-Alipay] call payV2, orderInfo length=" + orderInfo.length());
                    final Map<String, String> result = task.payV2(orderInfo, true);
                    Log.d(TAG, "[Recharge-Alipay] raw SDK result map => " + result);

                    // The status codes below only choose a log line: every non-null map resolves
                    // the call with resultStatus, result and memo copied as-is, so a 6001 cancel
                    // still resolves rather than rejects and JavaScript must read resultStatus.
                    if (result != null) {
                        String resultStatus = result.get("resultStatus");
                        String sdkResult = result.get("result");
                        String memo = result.get("memo");
                        Log.d(TAG, "[Recharge-Alipay] SDK result summary: resultStatus=" + resultStatus + ", memo=" + memo + ", hasResult=" + (sdkResult != null && !sdkResult.isEmpty()));

                        // 根据 resultStatus 记录结果
                        if ("9000".equals(resultStatus)) {
                            Log.d(TAG, "[Recharge-Alipay] SDK status=9000 (success)");
                        } else if ("6001".equals(resultStatus)) {
                            Log.d(TAG, "[Recharge-Alipay] SDK status=6001 (user cancel)");
                        } else if ("4000".equals(resultStatus)) {
                            Log.d(TAG, "[Recharge-Alipay] SDK status=4000 (system error)");
                        } else if ("6002".equals(resultStatus)) {
                            Log.d(TAG, "[Recharge-Alipay] SDK status=6002 (network error)");
                        } else {
                            Log.d(TAG, "[Recharge-Alipay] SDK status other: " + resultStatus);
                        }

                        // Resetting the flag and resolving happen together in one main-thread
                        // runnable, so a new pay cannot start between them.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                isPaying = false;
                                JSObject ret = new JSObject();
                                ret.put("resultStatus", result.get("resultStatus"));
                                ret.put("result", result.get("result"));
                                ret.put("memo", result.get("memo"));
                                Log.d(TAG, "[Recharge-Alipay] return result to JS: " + ret.toString());
                                call.resolve(ret);
                            }
                        });
                    } else {
                        Log.e(TAG, "[Recharge-Alipay] SDK result is null");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                isPaying = false;
                                call.reject("支付失败：返回结果为空");
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "[Recharge-Alipay] native pay exception", e);
                    // Message is the exception's simple class name plus its message, e.g.
                    // "IllegalStateException: bad order"; a null message yields
                    // "IllegalStateException: null".
                    final String errorMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isPaying = false;
                            call.reject("支付失败: " + errorMsg);
                        }
                    });
                }
            }
        };
        // Starts a new thread for each call, so pay returns at once and the PluginCall is settled
        // later from the posted runnable.
        new Thread(payRunnable).start();
    }
}
