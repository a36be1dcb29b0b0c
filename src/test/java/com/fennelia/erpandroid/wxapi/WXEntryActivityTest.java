/*
 * Robolectric tests for WXEntryActivity, the activity the WeChat SDK opens with a response or
 * message. Each test launches it with an intent from fromWeChat, then checks that it finishes and
 * that the data reach either the last broadcast sent with the weixinshare action or the static
 * UzWx.miniToApp context. They cover a login response, a subscribe-message response and
 * mini-program messages delivered to both a new and a running activity.
 */
package com.fennelia.erpandroid.wxapi;

import static examples.WxEntryExample.fromWeChat;
import static examples.WxEntryExample.showMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import support.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * Launches the activity with the payload, checks that it has finished itself, and returns the
     * most recent broadcast after checking its action.
     */
    private Intent broadcastFor(Bundle payload) {
        ActivityController<WXEntryActivity> activity = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(payload)).setup();
        assertTrue(activity.get().isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.fennelia.erpandroid.weixinshare", broadcast.getAction());
        return broadcast;
    }

    @Test
    public void authResponseIsBroadcastAndTheActivityFinishes() {
        // A cancelled login (errCode -2) shows the broadcast extras: errCode, the command as type,
        // errStr as msg, and the auth code.
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "code-7";
        auth.errCode = -2;
        auth.errStr = "cancelled";
        Bundle payload = new Bundle();
        auth.toBundle(payload);
        Intent broadcast = broadcastFor(payload);
        assertEquals(-2, broadcast.getIntExtra("errCode", 0));
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, broadcast.getIntExtra("type", 0));
        assertEquals("cancelled", broadcast.getStringExtra("msg"));
        assertEquals("code-7", broadcast.getStringExtra("code"));
    }

    @Test
    public void subscribeMessageResponseCarriesItsFields() {
        // The query parameters of the message URL come back as extras under new names, e.g.
        // template_id as templateId and openid as openId, with scene read as an int (1001).
        Intent broadcast = broadcastFor(showMessage("", "weixin://subscribemessage?wx_internal_resptype=subscribemessage"
                + "&ret=0&openid=o-1&template_id=t-1&scene=1001&action=confirm&reserved=r-1"));
        assertEquals(ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE, broadcast.getIntExtra("type", 0));
        assertEquals("t-1", broadcast.getStringExtra("templateId"));
        assertEquals("confirm", broadcast.getStringExtra("action"));
        assertEquals("o-1", broadcast.getStringExtra("openId"));
        assertEquals("r-1", broadcast.getStringExtra("reserved"));
        assertEquals(1001, broadcast.getIntExtra("scene", 0));
    }

    @Test
    public void miniProgramMessagesReachMiniToAppAlsoAsNewIntents() throws Exception {
        Callbacks page = new Callbacks();
        // The activity reports mini-program messages through this static context, so the test
        // installs its own recorder there first.
        UzWx.miniToApp = page.context("{}");
        ActivityController<WXEntryActivity> activity =
                Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(showMessage("{\"id\":1}", null))).setup();
        // The second message reaches the already running activity through newIntent, and it must
        // also produce a callback.
        activity.newIntent(fromWeChat(showMessage("{\"id\":2}", null)));
        // One callback per message, in arrival order, each carrying its JSON as app_params.
        assertEquals(2, page.rets.size());
        assertEquals("{\"id\":1}", page.rets.get(0).getString("app_params"));
        assertEquals("{\"id\":2}", page.rets.get(1).getString("app_params"));
    }
}
