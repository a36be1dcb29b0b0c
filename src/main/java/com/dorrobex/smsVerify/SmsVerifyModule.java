package com.dorrobex.smsVerify;

import android.util.Log;

import com.dorrobex.smsVerify.utils.ModuleUtils;
import com.dorrobex.smsVerify.utils.OkHttpUtils;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsVerifyModule extends UZModule {
    public static final String TAG = "SmsVerifyModule";

    public SmsVerifyModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Sends one POST built from the call's settings and body. A parsed JSON response is reported
     * as success. A null, empty or non-JSON response, or a request error, is reported as error.
     */
    public void jsmethod_sendMessage(final UZModuleContext uzContext) {
        Config config = new Config(uzContext);
        HashMap<String, String> params = new HashMap<>();
        params.put("sid", config.accountSid);
        params.put("token", config.accountToken);
        params.put("appid", config.appId);
        params.put("templateid", config.templateId);
        params.put("mobile", config.phoneNumber);
        params.put("param", config.param);
        params.put("uid", config.userId);
        // the same map is sent as headers and as form parameters
        OkHttpUtils.getInstance().post(context(), config.domain, params, params, new MyOkHttpCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "response:" + response);
                // An empty response counts as failure even when the request itself completed.
                if (response != null && response.length() > 0){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        ModuleUtils.success(uzContext, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ModuleUtils.error(uzContext, e.getMessage());
                    }
                } else {
                    ModuleUtils.error(uzContext, "error");
                }
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, "message:" + message);
                ModuleUtils.error(uzContext, message);
            }
        });
    }


}
