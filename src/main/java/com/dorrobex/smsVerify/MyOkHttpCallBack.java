package com.dorrobex.smsVerify;

/**
 * 网络请求结果回调
 */
public abstract class MyOkHttpCallBack {
    /**
     * 外部自己实现网络请求成功的处理逻辑
     */
    public abstract void onSuccess(String response);
    /**
     * 外部自己实现网络请求失败的处理逻辑
     */
    public abstract void onError(String message);
}
