package app.attestation;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that takes care of api
 */
public class ApiClient {
    //    Media types for request types
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");
    private static final MediaType MULTIPART_MEDIA_TYPE = MediaType.parse("multipart/form-data");

    public String apiKey;
    public OkHttpClient client;

    /**
     * Static, so every instance shares it. The constructor reassigns it to the same production
     * value.
     */
    public static String baseUrl = RequestPayloads.Environment.PRODUCTION.getBaseUrl();

    /**
     * Constructor of ApiClient
     *
     * @param apiKey api key sent with every request
     */
    public ApiClient(String apiKey) {
        this.apiKey = apiKey;
        RequestPayloads.Environment endpoint = RequestPayloads.Environment.PRODUCTION;
        baseUrl = endpoint.getBaseUrl();

        // Connections are pinned to the production host. A chain matching none of the pins fails
        // the call, and that failure reaches the callback through onFailure.
        client = new OkHttpClient.Builder()
            .certificatePinner(new PinningConfig(endpoint.getHost()).buildCertificatePinner())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    }

    /**
     * Requests a challenge from the server
     * @param callback server callback for SDK.
     */
    public void registerChallenge(JsonCallback callback) {
        // Sends only the API key header and attaches no body.
        Headers headers = buildHeaders(false, new Date());
        send(baseUrl + "/v0/register-challenge", headers, null, callback);
    }

    // Function to get Passport verification status
    public void getPassportStatus(String body, Callback callback) {
        post(body, "/v0/passport-verification/status", callback);
    }

    // Function to init passport verification
    public void initPassportVerification(String body, JsonCallback callback){
        post(body, "/v0/passport-verification/init", callback);
    }

    /**
     * Log posts pass a null callback, so delivery failures go unnoticed. A payload that cannot be
     * built drops the entry.
     */
    public void logInfo(String message, Params params) {
        JSONObject payload;
        try {
            payload = LogPayloads.buildLogInfo(message, params.getValues());
        } catch (Exception ex) {
            return;
        }

        post(payload.toString(), "/v0/log/info", null);
    }

    public void logError(String message, Params params, Throwable ex) {
        JSONObject payload;
        try {
            payload = LogPayloads.buildLogError(message, params.getValues(), ex);
        } catch (Exception e) {
            return;
        }

        post(payload.toString(), "/v0/log/error", null);
    }

    /**
     * Posts a JSON body with signed headers
     * @param data JSON request body
     * @param path path appended to the base url
     * @param callback response callback
     */
    public final void post(String data, String path, Callback callback) {
        // Every post carries a Date header taken from the current clock, alongside the API key.
        Headers headers = buildHeaders(true, new Date());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, data);
        send(baseUrl + path, headers, body, callback);
    }

    /**
     * Method for sending a data to server
     * @param url url for post
     * @param headers header items
     * @param body request body
     * @param callback response callback
     */
    public final void send(String url, Headers headers, RequestBody body, final ApiClient.Callback callback) {
        // A URL that fails to parse returns early and the callback is never invoked.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return;
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(httpUrl).headers(headers);
        if (body != null) {
            requestBuilder.post(body);
        }

        // OkHttp runs this on its own worker thread, so none of the callbacks below run on the
        // main thread.
        client.newCall(requestBuilder.build()).enqueue(new app.attestation.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()) {
                    if (callback != null) {
                        // A JsonCallback gets onResponse with the parsed body and never onSuccess.
                        // A plain Callback gets onSuccess and the body is not read. A JsonCallback
                        // with a null body hears nothing.
                        if (callback instanceof ApiClient.JsonCallback) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                JSONObject json;
                                try {
                                    json = new JSONObject(body.string());
                                } catch (JSONException ex) {
                                    callback.onError(ex);
                                    body.close();
                                    return;
                                }
                                ((JsonCallback) callback).onResponse(json);
                                body.close();
                            }
                        } else {
                            callback.onSuccess();
                        }
                    }
                    // Closed here too, for the responses whose body is never read.
                    response.close();
                } else {
                    // The error text carries the status code and the whole body text. Without a body it is
                    // just "Empty body".
                    ResponseBody body = response.body();
                    if(body != null) {
                        String message = "Code: " + response.code() + " body: " + body.string();
                        if(callback != null) {
                            callback.onError(new Exception(message));
                        }
                        body.close();
                    } else {
                        if(callback != null) {
                            callback.onError(new Exception("Empty body"));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    public void checkPhoneVerification(String body, ApiClient.Callback callback) {
        post(body, "/v0/phone-verification/check", callback);
    }

    public void getPhoneVerificationStatus(String body, ApiClient.Callback callback) {
        post(body, "/v0/phone-verification/status", callback);
    }

    public void verifyPhone(String body, ApiClient.Callback callback) {
        post(body, "/v0/phone-verification/verify", callback);
    }

    public void submitSafetyNet(String data, ApiClient.Callback callback) {
        post(data, "/v0/safetynet", callback);
    }

    public void createUser(String body, ApiClient.Callback callback) {
        post(body, "/v0/user/create", callback);
    }

    public void updateDevice(String body, ApiClient.Callback callback) {
        post(body, "/v0/user/device/update", callback);
    }

    /**
     * Build a request header
     * @param isSigned whether a Date header is added
     * @param date value of the Date header
     * @return headers
     */
    private Headers buildHeaders(boolean isSigned, Date date) {
        // The API key is always sent. The Date header is sent only for signed requests.
        Headers.Builder builder = new Headers.Builder();
        builder.add("X-API-KEY", apiKey);
        if(isSigned) {
            builder.add("Date", DateFormatter.format(date));
        }
        return builder.build();
    }

    /**
     * The base methods are empty, so subclasses override only the events they need.
     */
    public static class JsonCallback extends Callback {
        public void onResponse(JSONObject jsonResponse) {}
    }

    public static class Callback {
        public void onSuccess() {}
        public void onError(Exception ex) {}
    }
}
