/*
 * Tests the Alipay and WechatPay plugins through AppHost. PayTask.setAnswer chooses what an Alipay
 * payment returns, and @After resets it so the next test pays unanswered again. For WechatPay,
 * installWechat fakes the installed app in the package manager. The test then completes the
 * pending call by creating WXPayEntryActivity with a result intent, as the app would receive it.
 */
package com.torridex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torridex.app.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Every field that WechatPay's pay method needs; the missing-fields test sends appId alone.
     */
    private static final String WECHAT_ORDER = "{\"appId\":\"wx1\",\"partnerId\":\"p1\",\"prepayId\":\"pre1\","
            + "\"packageValue\":\"Sign=WXPay\",\"nonceStr\":\"n1\",\"timeStamp\":\"1700000000\",\"sign\":\"s1\"}";

    @After
    public void unpaid() {
        // With no answer set, a payment ends with resultStatus 6001, which the first pay of the
        // next test expects.
        PayTask.setAnswer(null);
    }

    @Test
    public void alipayResolvesWithPayTaskResult() throws Exception {
        AppHost host = AppHost.start();
        JSONObject unpaid = host.reply(host.call("Alipay", "pay", "{\"orderString\":\"app_id=1&sign=x\"}"));
        assertEquals("6001", unpaid.getJSONObject("data").getString("resultStatus"));

        Map<String, String> paid = new HashMap<>();
        paid.put("resultStatus", "9000");
        paid.put("result", "{\"trade_no\":\"T1\"}");
        paid.put("memo", "");
        PayTask.setAnswer(paid);
        JSONObject data = host.reply(host.call("Alipay", "pay", "{\"orderString\":\"app_id=1&sign=x\"}")).getJSONObject("data");
        assertEquals("9000", data.getString("resultStatus"));
        assertEquals("{\"trade_no\":\"T1\"}", data.getString("result"));
        assertEquals("", data.getString("memo"));
    }

    @Test
    public void alipayRejectsEmptyOrderAndSecondPayWhilePaying() throws Exception {
        AppHost host = AppHost.start();
        assertEquals("订单信息不能为空", AppHost.error(host.reply(host.call("Alipay", "pay", "{\"orderString\":\"\"}"))));
        // the first pay clears its flag on the main thread, which has not run yet
        String first = host.call("Alipay", "pay", "{\"orderString\":\"a\"}");
        // Both calls are posted before any reply is awaited, so the second one arrives while the
        // first still counts as paying.
        String second = host.call("Alipay", "pay", "{\"orderString\":\"a\"}");
        assertEquals("正在支付中", AppHost.error(host.reply(second)));
        // The first call still succeeds after the second was refused.
        assertTrue(host.reply(first).getBoolean("success"));
        // Once the first reply has come, the flag is clear and a new pay goes through.
        assertTrue(host.reply(host.call("Alipay", "pay", "{\"orderString\":\"a\"}")).getBoolean("success"));
    }

    @Test
    public void wechatPayWaitsForWechatResult() throws Exception {
        AppHost host = AppHost.start();
        installWechat(true);
        Application app = RuntimeEnvironment.getApplication();
        String callbackId = host.call("WechatPay", "pay", WECHAT_ORDER);
        // The pay request is started from the application context rather than the activity, so
        // that is where the test waits for it.
        host.pumpUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("pre1", request.getStringExtra("prepayId"));
        // Starting the pay request does not answer the call; it stays pending until a result comes
        // in.
        assertFalse(host.scripts.stream().anyMatch(s -> s.contains(callbackId)));

        Intent result = new Intent().putExtra(WXAPIFactory.EXTRA_COMMAND_TYPE, 5)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, -2).putExtra(WXAPIFactory.EXTRA_ERR_STR, "cancelled");
        // Creating the entry activity with the result resolves the pending call, broadcasts the
        // result and finishes the entry activity.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, result).create().get();
        JSONObject data = host.reply(callbackId).getJSONObject("data");
        assertEquals(-2, data.getInt("errCode"));
        assertEquals("cancelled", data.getString("errStr"));
        assertTrue(entry.isFinishing());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.torridex.app.WECHAT_PAY_RESULT", broadcast.getAction());
        // The broadcast is limited to this app's package.
        assertEquals("com.torridex.app", broadcast.getPackage());
        assertEquals(-2, broadcast.getIntExtra("errCode", 0));
    }

    @Test
    public void wechatPayRejectsMissingFieldsAbsentWechatAndFailedRequest() throws Exception {
        AppHost host = AppHost.start();
        // Only appId is given, so the field check fails before any check for the installed app.
        assertEquals("参数不完整", AppHost.error(host.reply(host.call("WechatPay", "pay", "{\"appId\":\"wx1\"}"))));
        // This check depends on WeChat not being installed yet in this test.
        assertEquals("未安装微信", AppHost.error(host.reply(host.call("WechatPay", "pay", WECHAT_ORDER))));
        // The package is present now but nothing accepts the request intent, so starting the pay
        // request fails.
        installWechat(false);
        assertEquals("调起微信支付失败", AppHost.error(host.reply(host.call("WechatPay", "pay", WECHAT_ORDER))));
    }

    /** Installs WeChat's package, with or without the activity that takes pay requests. */
    private static void installWechat(boolean withPayActivity) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WXAPIFactory.WECHAT_PACKAGE;
        packages.installPackage(wechat);
        if (withPayActivity) {
            // The activity is registered with the request action and the DEFAULT category, so an
            // implicit request intent resolves to it.
            ComponentName pay = new ComponentName(WXAPIFactory.WECHAT_PACKAGE, "com.tencent.mm.PayActivity");
            packages.addActivityIfNotPresent(pay);
            IntentFilter filter = new IntentFilter(WXAPIFactory.ACTION_REQUEST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(pay, filter);
        }
    }
}
