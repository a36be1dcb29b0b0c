/*
 * Reads endpoint, credentials and a nested body object from a module call into public fields for
 * one SMS request. The endpoint falls back to a fixed default. The body fields stay null when the
 * call has no body object.
 */
package com.dorrobex.smsVerify;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class Config {
    public String domain = "";
    public String softVersion = "";
    public String accountSid = "";
    public String accountToken = "";
    public String operate = "/Messages/templateSMS?sig=";

    public String appId;
    public String templateId;
    public String phoneNumber;
    public String param;
    public String userId;

    public Config(UZModuleContext moduleContext) {
        domain = moduleContext.optString("domain","https://open2.ucpaas.com/ol/sms/sendsms");
        softVersion = moduleContext.optString("softVersion");
        accountSid = moduleContext.optString("accountSid");
        accountToken = moduleContext.optString("accountToken");

        JSONObject body = moduleContext.optJSONObject("body");
        if (body != null){
            // JSONObject.optString gives an empty string for a missing key, so these fields are
            // never null when a body is present; the user id comes from the key "uid".
            appId = body.optString("appId");
            templateId = body.optString("templateId");
            phoneNumber = body.optString("phoneNumber");
            param = body.optString("param");
            userId = body.optString("uid");
        }
    }
}
