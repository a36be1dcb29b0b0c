/*
 * Sends form POSTs through one shared OkHttp client and hands each outcome back on the Android
 * main thread. Callers get the instance from getInstance and call post with the URL, the header
 * and form maps and a MyOkHttpCallBack. The request runs on OkHttp's own threads; both callbacks
 * are re-posted to the main looper, so callers can touch views or page contexts directly.
 */
package com.dorrobex.smsVerify.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorrobex.smsVerify.MyOkHttpCallBack;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One shared OkHttp client. Results are answered on the main thread.
 */
public class OkHttpUtils {
    /**
     * Created lazily on the first getInstance call; the synchronized getter keeps concurrent first
     * calls from building two clients.
     */
    private static OkHttpUtils instance;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * OkHttp thread answered.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    /**
     * POSTs params as a form with the headers; entries whose value is null are left out. The body
     * text goes to onSuccess, a failure's message to onError.
     */
    public void post(Context context, String url, Map<String, String> headers, Map<String, String> params,
                     final MyOkHttpCallBack callBack) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                form.add(e.getKey(), e.getValue());
            }
        }
        // header() replaces any earlier value for the same name rather than adding a second one.
        Request.Builder request = new Request.Builder().url(url).post(form.build());
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getValue() != null) {
                request.header(e.getKey(), e.getValue());
            }
        }
        // enqueue returns at once and calls back later; post itself never blocks or throws for
        // network failures.
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String.valueOf turns a null exception message into the text "null", so onError
                // never receives null.
                final String message = String.valueOf(e.getMessage());
                mainHandler.post(() -> callBack.onError(message));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully before close and before the hop to the main thread. Any
                // HTTP status reaches onSuccess, since the response code is not checked.
                final String body = response.body() == null ? null : response.body().string();
                response.close();
                mainHandler.post(() -> callBack.onSuccess(body));
            }
        });
    }
}
