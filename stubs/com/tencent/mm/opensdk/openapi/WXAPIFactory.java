package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat OpenSDK's factory (a billing service, not rebuilt here). Its IWXAPI
 * counts WeChat as installed only when WeChat's package is on the device, hands each request to
 * WeChat by an intent, and turns the result intent that WeChat sends back into a BaseResp.
 */
public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** The action of the request intent handed to WeChat. */
    public static final String ACTION_REQUEST = "com.tencent.mm.opensdk.REQUEST";
    /** Extras of the result intent: the request's command type, its error code and message. */
    public static final String EXTRA_COMMAND_TYPE = "wxapi.command_type";
    public static final String EXTRA_ERR_CODE = "wxapi.err_code";
    public static final String EXTRA_ERR_STR = "wxapi.err_str";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IntentWXAPI(context.getApplicationContext(), appId);
    }

    private static final class IntentWXAPI implements IWXAPI {
        private final Context context;
        private String appId;

        IntentWXAPI(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Intent intent = new Intent(ACTION_REQUEST).setPackage(WECHAT_PACKAGE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_COMMAND_TYPE, req.getType())
                    .putExtra("appId", appId)
                    .putExtra("callerPackage", context.getPackageName());
            if (req instanceof PayReq) {
                PayReq pay = (PayReq) req;
                intent.putExtra("partnerId", pay.partnerId).putExtra("prepayId", pay.prepayId)
                        .putExtra("packageValue", pay.packageValue).putExtra("nonceStr", pay.nonceStr)
                        .putExtra("timeStamp", pay.timeStamp).putExtra("sign", pay.sign);
            }
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return false;
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_COMMAND_TYPE)) {
                return false;
            }
            BaseResp resp = new BaseResp(intent.getIntExtra(EXTRA_COMMAND_TYPE, 0));
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            handler.onResp(resp);
            return true;
        }
    }
}
