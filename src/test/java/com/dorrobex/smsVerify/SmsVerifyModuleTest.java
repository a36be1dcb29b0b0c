/*
 * Robolectric tests for SmsVerifyModule.sendMessage against a local HTTP gateway. Each test builds
 * the settings JSON with the gateway's port, calls the module through a recording page context and
 * waits for its callbacks. They check the form fields and headers the gateway received, that the
 * gateway's JSON reaches the page, and the errors for an unreachable gateway and for an empty
 * reply.
 */
package com.dorrobex.smsVerify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import standin.SmsGateway;
import support.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class SmsVerifyModuleTest {
    private SmsGateway gateway;
    private SmsVerifyModule module;
    private final Callbacks page = new Callbacks();

    @Before
    public void setUp() throws Exception {
        gateway = new SmsGateway(0);
        module = new SmsVerifyModule(new UZWebView(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        // Stops the gateway after every test; the down-gateway test stops it early as well.
        gateway.server.stop(0);
    }

    /**
     * The JSON is left without its closing brace so callers can append a "body" entry or just "}".
     */
    private String settings(int port) {
        return "{\"domain\":\"http://127.0.0.1:" + port + "/sms\",\"accountSid\":\"acc\",\"accountToken\":\"tok\"";
    }

    @Test
    public void sendMessagePostsFormAndHeadersAndReturnsTheGatewaysJson() throws Exception {
        module.jsmethod_sendMessage(page.context(settings(gateway.server.getAddress().getPort())
                + ",\"body\":{\"appId\":\"app\",\"templateId\":\"tpl\",\"phoneNumber\":\"138,139\",\"param\":\"42\",\"uid\":\"u7\"}}"));
        page.await(1);
        // Each pair is checked twice, as a form field and as a header of the same name; sid and
        // token come from the settings, and the rest from the body under lower-case names, with
        // phoneNumber sent as mobile.
        String[][] sent = {{"sid", "acc"}, {"token", "tok"}, {"appid", "app"}, {"templateid", "tpl"},
                {"mobile", "138,139"}, {"param", "42"}, {"uid", "u7"}};
        for (String[] field : sent) {
            assertEquals(field[1], gateway.form.get(field[0]));
            assertEquals(field[1], gateway.headers.getFirst(field[0]));
        }
        // The gateway's reply fields come back unchanged in the ret object.
        assertEquals("000000", page.rets.get(0).getString("code"));
        assertEquals(2, page.rets.get(0).getInt("count"));
        assertEquals("u7", page.rets.get(0).getString("uid"));
        // On success the err object carries no msg.
        assertFalse(page.errs.get(0).has("msg"));
    }

    @Test
    public void sendMessageWithoutBodyIsStillSentAndAnswered() throws Exception {
        // Without a body the request is still posted with the account fields only, and the msg
        // from the answer is passed to the page.
        module.jsmethod_sendMessage(page.context(settings(gateway.server.getAddress().getPort()) + "}"));
        page.await(1);
        assertEquals("acc", gateway.form.get("sid"));
        assertNull(gateway.form.get("appid"));
        assertEquals("appid is missing", page.rets.get(0).getString("msg"));
    }

    @Test
    public void gatewayDownOrEmptyBodyGivesErr() throws Exception {
        int port = gateway.server.getAddress().getPort();
        // The port is read first so the call targets an address where nothing listens any more,
        // which makes the request fail.
        gateway.server.stop(0);
        module.jsmethod_sendMessage(page.context(settings(port) + "}"));
        page.await(1);
        assertFalse(page.rets.get(0).getBoolean("status"));
        assertFalse(page.errs.get(0).getString("msg").isEmpty());

        // This server answers 200 with no body (length -1), which the module reports as the err
        // msg "error"; it is the second callback on the same page, hence index 1.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            module.jsmethod_sendMessage(page.context(settings(empty.getAddress().getPort()) + "}"));
            page.await(2);
            assertEquals("error", page.errs.get(1).getString("msg"));
        } finally {
            empty.stop(0);
        }
    }
}
