/*
 * Receives WeChat SDK callbacks that arrive by intent. onCreate and onNewIntent pass each intent
 * to IWXAPI.handleIntent, which calls back onReq or onResp. A request carrying a mini-program
 * message has its extInfo string forwarded as app_params to the static UzWx.miniToApp callback, if
 * one is set. A response is copied into a broadcast limited to this package, after which the
 * activity finishes.
 */
package com.fennelia.erpandroid.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

/**
 * 微信消息处理类
 * <p>
 * Activity that receives WeChat SDK callbacks. Requests go to onReq and responses go to onResp
 * through api.handleIntent.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    /**
     * Created in onCreate; onNewIntent reuses it, so it depends on onCreate having run on this
     * same instance.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Tim", "=========onCreate============");
        // The third argument is the SDK's checkSignature flag, passed here as false.
        api = WXAPIFactory.createWXAPI(this, Util.getAppId(getApplicationContext()), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("Tim", "=========onNewIntent============");
        // setIntent keeps getIntent() in step with the newest delivery when an existing instance
        // receives another intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq req) {
        Log.e("Tim", "=========onReq============");
        if (req != null) {
            // The cast to ShowMessageFromWX.Req throws for any other request type, as does a null
            // message or a mediaObject that is not a WXAppExtendObject; the empty catch absorbs
            // each of these, so such requests send nothing.
            try {

                //小程序进入msg
                ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
                if (showReq != null) {
                    WXAppExtendObject obj = (WXAppExtendObject) showReq.message.mediaObject;
                    String appParams = obj.extInfo;
                    JSONObject ret = new JSONObject();
                    ret.put("app_params", appParams);

                    // The false flag leaves the JS callback in place, so later mini-program
                    // messages reach the same listener.
                    if (UzWx.miniToApp != null)
                        UzWx.miniToApp.success(ret, false);
                }

            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("Tim", "=========onResp============");
        Intent intent = new Intent();
        // errCode, type and msg are added to every broadcast; the extras below are added only for
        // the three command types checked.
        intent.putExtra("errCode", resp.errCode);
        intent.putExtra("type", resp.getType());
        intent.putExtra("msg", resp.errStr);

        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            intent.putExtra("extMsg", ((WXLaunchMiniProgram.Resp) resp).extMsg);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
            intent.putExtra("templateId", subscribeMsgResp.templateID);
            intent.putExtra("action", subscribeMsgResp.action);
            intent.putExtra("openId", subscribeMsgResp.openId);
            intent.putExtra("reserved", subscribeMsgResp.reserved);
            intent.putExtra("scene", subscribeMsgResp.scene);


        }
        // The action is the package name plus a fixed suffix, and setPackage keeps delivery within
        // this app.
        intent.setAction(getPackageName() + ".weixinshare");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // This switch only logs; receivers have already been given errCode through the broadcast.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                //发送被拒绝
                Log.v(TAG, "发送被拒绝");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //发送取消
                Log.v(TAG, "发送取消");
                break;
            case BaseResp.ErrCode.ERR_OK:
                //发送成功
                Log.v(TAG, "发送成功");
                break;
            default:
                //发送返回
                Log.v(TAG, "发送返回");
                break;
        }
        // The activity closes after each response, whatever its error code.
        finish();
    }
}
