/*
 * Sends form-encoded HTTP requests through one shared OkHttp client and hands callers either a
 * parsed JSON object or the raw body stream. requestJson turns the module and method entries of a
 * parameter map into a path under AppConfig.apiBaseUrl and posts the remaining entries. Every path
 * ends in enqueueRequest, which adds the default headers and queues the call asynchronously.
 * Callbacks run on OkHttp worker threads unless requestOnActivity reposts them to the UI thread.
 * The static securityCode feeds each request's validator header and is replaced from the X-RIS-Sec
 * header of successful responses, so one response changes what the next request sends.
 */
package org.zenvevex.neshan.tools.c;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.helper.StringUtils;

public class ApiClient {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client serves all requests, so connections and threads are shared. A read that waits
     * past 30 s or a connect past 20 s ends in onFailure.
     */
    private final static OkHttpClient HTTP_CLIENT = new OkHttpClient()
            .newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(20, TimeUnit.SECONDS)
            .build();

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Holds the last value of the X-RIS-Sec response header. It stays 0 until a successful
     * response carries one, and every request reads it.
     */
    public static int securityCode = 0;
    /**
     * Never assigned in this class; whatever it holds when a request is built is sent as the uuid
     * header.
     */
    public static String uuid = null;

    public static void requestJson(Map<String, String> formParams, SuccessCallback<JSONObject> success, ErrorCallback error) {
        // Java evaluates arguments left to right, so buildUrl reads module and method before
        // removeRoutingKeys deletes them from the same map. Swapping the two calls would lose the
        // path.
        post(buildUrl(AppConfig.apiBaseUrl, formParams), removeRoutingKeys(formParams), success, error);
    }

    protected static String buildUrl(String baseUrl, Map<String, String> formParams) {
        // No separator is inserted, so the base must end with a slash: base "api/" with module
        // "user" and method "login" gives "api/user/login". If either key is missing, the base is
        // returned unchanged.
        String url = baseUrl;
        if (formParams != null) {
            if (formParams.containsKey("module") && formParams.containsKey("method")) {
                url += formParams.get("module") + "/" + formParams.get("method");
            }
        }
        return url;
    }

    protected static Map<String, String> removeRoutingKeys(Map<String, String> formParams) {
        if (formParams != null) {
            // Mutates the caller's map in place, so the routing keys are gone after this call and
            // are not sent as form fields.
            formParams.remove("module");
            formParams.remove("method");
        }
        return formParams;
    }

    public interface SuccessCallback<T> {
        void onSuccess(T t);
    }

    public interface ErrorCallback {
        void onError(Exception e);
    }

    public static void requestOnActivity(final Activity activity, final Map<String, String> formParams, final SuccessCallback<JSONObject> success, final ErrorCallback error) {
        requestJson(formParams, new SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject data) {
                // Both callbacks are reposted to the activity's UI thread. When error is null,
                // failures are dropped without any repost.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        success.onSuccess(data);
                    }
                });
            }
        }, new ErrorCallback() {
            @Override
            public void onError(final Exception e) {
                if (error != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            error.onError(e);
                        }
                    });
                }
            }
        });
    }

    public static void put(String url, Map<String, String> formParams, final SuccessCallback<JSONObject> success, final ErrorCallback error) {
        // put and post use url as given; they neither build a path from module and method nor
        // strip those keys.
        executeJsonRequest(HttpMethod.PUT, url, formParams, success, error);
    }

    public static void post(String url, Map<String, String> formParams, final SuccessCallback<JSONObject> success, final ErrorCallback error) {
        executeJsonRequest(HttpMethod.POST, url, formParams, success, error);
    }

    public static void requestStream(HttpMethod method, String url, Map<String, String> formParams, final SuccessCallback<InputStream> success, final ErrorCallback error) {
        executeStreamRequest(method, null, url, formParams, success, error);
    }

    public static void executeStreamRequest(HttpMethod method, Map<String, String> headers, String url, Map<String, String> formParams, final SuccessCallback<InputStream> success, final ErrorCallback error) {
        enqueueRequest(method, buildUrl(url,formParams), headers, removeRoutingKeys(formParams), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (error != null) {
                    error.onError(e);
                } else {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    readSecurityHeader(response.headers());
                    if (success != null) {
                        // The stream is closed in the finally block as soon as onSuccess returns,
                        // so the consumer must read it fully inside the callback and keep no
                        // reference to it.
                        InputStream stream = response.body().byteStream();
                        try {
                            success.onSuccess(stream);
                        } finally {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // The failed body is closed here and routed to the same onFailure, so the
                    // error callback receives an IOException naming the URL.
                    response.close();
                    onFailure(call, new IOException("response not success:" + response.request().url()));
                }
            }
        });
    }

    private static void executeJsonRequest(HttpMethod method, String url, Map<String, String> formParams, final SuccessCallback<JSONObject> success, final ErrorCallback error) {
        executeRequest(method, url, formParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (error != null) {
                    error.onError(e);
                } else {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The security code is taken before the body is parsed, so it updates even
                    // when parsing later fails.
                    readSecurityHeader(response.headers());
                    String responseText = null;
                    try {
                        // string() reads the whole body into memory. The try also covers
                        // success.onSuccess, so a JSONException thrown by the callback itself is
                        // reported as a conversion failure as well.
                        responseText = response.body().string();
                        if (success != null) {
                            success.onSuccess(new JSONObject(responseText));
                        }
                    } catch (JSONException e) {
                        onFailure(call, new IOException("can not convert json", e));
                        Log.e("JORDAN", "onResponse: " + response.request() + "\n" + responseText);
                        e.printStackTrace();
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("response not success:" + response.request().url()));
                }
            }
        });
    }

    private static void executeRequest(HttpMethod method, String url, Map<String, String> formParams, Callback callback) {
        enqueueRequest(method, url, null, formParams, callback);
    }

    private static void enqueueRequest(HttpMethod method, String url, Map<String, String> headers, Map<String, String> formParams, Callback callback) {
        // A form body is built for every method but only attached for POST and PUT; a GET request
        // sends none of the parameters.
        FormBody.Builder builder = new FormBody.Builder();
        if (formParams != null) {
            for (Map.Entry<String, String> param : formParams.entrySet()) {
                builder.add(param.getKey(), param.getValue());
            }
        }

        Request.Builder request = new Request.Builder()
                .url(url)
                .headers(Headers.of(buildHeaders()));
        // Default headers are installed first and extras are then added with addHeader. An extra
        // header with a default's name is therefore sent alongside the default instead of
        // replacing it.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }

        if (method == HttpMethod.GET) {
            request.get();
        } else if (method == HttpMethod.POST) {
            request.post(builder.build());
        } else if (method == HttpMethod.PUT) {
            request.put(builder.build());
        }
        // enqueue returns at once; the callback runs later on an OkHttp worker thread.
        HTTP_CLIENT.newCall(request.build()).enqueue(callback);
    }

    public enum HttpMethod {
        POST,
        PUT,
        GET
    }

    // Every request carries a validator derived from the last security code sent by the server
    private static Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Two random doubles are joined as decimal text: epoch seconds plus a value below 1000,
        // followed by a value below 30544. The validator input therefore differs from call to
        // call.
        String sRandom = String.valueOf(((Calendar.getInstance().getTimeInMillis() / 1000) + RANDOM.nextDouble() * 1000)) + (RANDOM.nextDouble() * 30544);
        // The header joins validator, random string and code with hyphens, so the hash travels
        // together with both of its inputs.
        headers.put("RIS-Content-Validator", computeValidator(securityCode, sRandom) + "-" + sRandom + "-" + securityCode);
        headers.put("uuid",uuid);
        // This header carries only another random number below 30544, unrelated to the code.
        headers.put("RIS-Security", String.valueOf(RANDOM.nextDouble() * 30544));
        return headers;
    }

    private static String computeValidator(int code, String sRandom) {
        // The code is XORed with a fixed constant. The method returns the MD5 of the random
        // string, the letters mj and that int's decimal text.
        int a = code ^ 0x7750;
        return StringUtils.md5(sRandom + "mj" + a);
    }

    public static void readSecurityHeader(Headers headers) {
        if (headers != null) {
            String header = headers.get("X-RIS-Sec");
            if (header != null) {
                // A missing header leaves the previous code in place. Integer.valueOf accepts only
                // a decimal integer, so any other header text throws out of the response callback.
                securityCode = Integer.valueOf(header);
            }
        }
    }
}
