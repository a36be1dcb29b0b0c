package com.dorrobex.smsVerify.utils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a result to the page's JS callback and ends the call.
 */
public class ModuleUtils {

    public static void success(UZModuleContext moduleContext, JSONObject ret) {
        moduleContext.success(ret, true);
    }

    /** ret {status: false}, err {msg: message} */
    public static void error(UZModuleContext moduleContext, String message) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.error(ret, err, true);
    }
}
