/*
 * The test plays WeChat's side toward WXEntryActivity. It builds SDK payloads: an auth response, a
 * mini-program launch response and message requests, one of which carries a subscribe-message
 * result. fromWeChat sends each one with MMessageActV2 from a context posing as the WeChat
 * package, then takes back the intent that this started. Each intent launches the activity. A
 * receiver for the package's ".weixinshare" action and the UzWx.miniToApp callback print whatever
 * reaches them. The last launch reuses one activity through newIntent.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.fennelia.erpandroid.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The WeChat app's part: launches WXEntryActivity with the intents that the WeChat SDK builds
 * and prints the broadcasts, the miniToApp results and whether the activity finished.
 * mvn -B test -Dtest=WxEntryExample -Dcode=CODE -DextInfo=PARAMS
 */
@RunWith(RobolectricTestRunner.class)
public class WxEntryExample {

    /** The intent WeChat sends to the app's WXEntryActivity with the payload's bundle. */
    public static Intent fromWeChat(Bundle payload) {
        Application app = RuntimeEnvironment.getApplication();
        // The wrapper reports WeChat's package name, so the sent message names WeChat as its
        // sender instead of the app under test.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        // This writes into the caller's bundle, so every payload passed in is changed in place
        // before it is sent.
        payload.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = payload;
        MMessageActV2.send(weChat, args);
        // Robolectric queues started intents instead of running them, so this pops the one intent
        // that send just started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is registered before any launch, so broadcasts sent while the activity
        // handles a payload are printed with each extra as key=value.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder sb = new StringBuilder("broadcast " + intent.getAction());
                for (String key : intent.getExtras().keySet()) {
                    sb.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(sb);
            }
        }, new IntentFilter(app.getPackageName() + ".weixinshare"), Context.RECEIVER_NOT_EXPORTED);
        // This is set before any launch so the activity finds a page callback; every ret it
        // delivers is printed.
        UzWx.miniToApp = new UZModuleContext(new JSONObject(),
                (ret, err) -> System.out.println("miniToApp ret=" + ret));

        SendAuth.Resp auth = new SendAuth.Resp();
        // Passing -Dcode replaces the auth code; without it the code is "auth-code".
        auth.code = System.getProperty("code", "auth-code");
        auth.state = "login";
        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.extMsg = "{\"from\":\"mini program\"}";
        // The payloads run in this order: auth response, mini-program response, then a
        // subscribe-message result sent as a message request with empty extInfo.
        Bundle[] payloads = {new Bundle(), new Bundle(),
                showMessage("", "weixin://subscribemessage?wx_internal_resptype=subscribemessage&ret=0"
                        + "&openid=open-1&template_id=tpl-1&scene=1000&action=confirm&reserved=r")};
        // toBundle fills the bundles already placed in the array, so the array order is also the
        // send order.
        auth.toBundle(payloads[0]);
        mini.toBundle(payloads[1]);
        for (Bundle payload : payloads) {
            ActivityController<WXEntryActivity> c = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(payload)).setup();
            // Draining the main looper runs posted work and delivers pending broadcasts before
            // finishing is printed.
            shadowOf(app.getMainLooper()).idle();
            System.out.println("finished=" + c.get().isFinishing());
        }

        // The activity starts with extInfo "first"; the next line sends a second message to the
        // same instance, with -DextInfo or {"page":"home"}.
        ActivityController<WXEntryActivity> c = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(showMessage("first", null))).setup();
        c.newIntent(fromWeChat(showMessage(System.getProperty("extInfo", "{\"page\":\"home\"}"), null)));
        System.out.println("finished=" + c.get().isFinishing());
    }

    /** A message to the app; WeChat sends a subscribe-message response as one, in messageExt. */
    public static Bundle showMessage(String extInfo, String messageExt) {
        // extInfo travels in a WXAppExtendObject inside the media message, and messageExt is a
        // separate field; null leaves it unset.
        WXAppExtendObject obj = new WXAppExtendObject();
        obj.extInfo = extInfo;
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(obj);
        req.message.messageExt = messageExt;
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        return bundle;
    }
}
