// Stand-in for the networking library's request (no registry serves it): runs one HTTP request
// on the OkHttpClient handed to f.c.a.c, synchronously (o() for text, n() for a download) or
// asynchronously (r() for text, Q() for a download), answering on the main thread as the library
// does. A non-2xx answer becomes an f.c.e.a error with its code and body.
package f.c.c;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Each of the three builders below turns its URL, headers and query map into one OkHttp request
 * through builder(), and the object they build holds that request with the client and, for a
 * download only, the target file; o() and n() block the calling thread, while r() and Q() hand the
 * call to OkHttp's queue and post each answer through a main-looper Handler, so a background
 * download saves the file before its listener hears of it.
 */
public class a {
    private final OkHttpClient client;
    private final Request request;
    private final File target;

    a(OkHttpClient client, Request request, File target) {
        this.client = client;
        this.request = request;
        this.target = target;
    }

    /** Runs the request and answers its body as text, or the error. */
    public b o() {
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : null;
            b<String> result = new b<>(response.isSuccessful() ? body : null);
            result.f(response);
            if (!response.isSuccessful()) {
                result.error = new f.c.e.a(response.code(), body, "responseFromServerError");
            }
            return result;
        } catch (IOException e) {
            b<String> result = new b<>(null);
            result.error = new f.c.e.a(e);
            return result;
        }
    }

    /** Downloads the body into the target file. */
    public b n() {
        try (Response response = client.newCall(request).execute()) {
            b<String> result = new b<>(null);
            result.f(response);
            if (response.isSuccessful()) {
                save(response);
            } else {
                result.error = new f.c.e.a(response.code(), response.body().string(), "responseFromServerError");
            }
            return result;
        } catch (IOException e) {
            b<String> result = new b<>(null);
            result.error = new f.c.e.a(e);
            return result;
        }
    }

    private void save(Response response) throws IOException {
        target.getParentFile().mkdirs();
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Runs the request in the background; the listener hears the response and its text. */
    public void r(final f.c.g.l_2 listener) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMain(() -> listener.onError(new f.c.e.a(e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : null;
                response.close();
                if (response.isSuccessful()) {
                    onMain(() -> listener.a(response, body));
                } else {
                    onMain(() -> listener.onError(new f.c.e.a(response.code(), body, "responseFromServerError")));
                }
            }
        });
    }

    /** Downloads in the background; the listener hears when the file is complete. */
    public void Q(final f.c.g.d_2 listener) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMain(() -> listener.onError(new f.c.e.a(e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response answer = response) {
                    if (answer.isSuccessful()) {
                        save(answer);
                        onMain(listener::a);
                    } else {
                        String body = answer.body().string();
                        onMain(() -> listener.onError(new f.c.e.a(answer.code(), body, "responseFromServerError")));
                    }
                }
            }
        });
    }

    private static Request.Builder builder(String url, Map<String, String> headers, Map<String, String> query) {
        HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                httpUrl.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(httpUrl.build());
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.header(entry.getKey(), entry.getValue());
            }
        }
        return request;
    }

    /** Builds a download into directory/fileName. */
    public static class j_2 {
        private final OkHttpClient client;
        private final String url;
        private final File target;
        private Map<String, String> headers;

        public j_2(OkHttpClient client, String url, String directory, String fileName) {
            this.client = client;
            this.url = url;
            this.target = new File(directory, fileName);
        }

        public j_2 o(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /** The library's cache switch: this stand-in keeps no cache, so there is nothing to turn off. */
        public j_2 q() {
            return this;
        }

        /** The library's queue priority: this stand-in runs each request at once. */
        public j_2 r() {
            return this;
        }

        public a p() {
            return new a(client, builder(url, headers, null).build(), target);
        }
    }

    /** Builds a GET. */
    public static class k_2 {
        private final OkHttpClient client;
        private final String url;
        private Map<String, String> headers;
        private Map<String, String> query;

        public k_2(OkHttpClient client, String url) {
            this.client = client;
            this.url = url;
        }

        public k_2 q(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public k_2 s(Map<String, String> query) {
            this.query = query;
            return this;
        }

        public a t() {
            return new a(client, builder(url, headers, query).build(), null);
        }
    }

    /** Builds a POST of a JSON body. */
    public static class l_2 {
        private final OkHttpClient client;
        private final String url;
        private Map<String, String> headers;
        private Map<String, String> query;
        private JSONObject body = new JSONObject();

        public l_2(OkHttpClient client, String url) {
            this.client = client;
            this.url = url;
        }

        public l_2 t(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public l_2 w(Map<String, String> query) {
            this.query = query;
            return this;
        }

        public l_2 u(JSONObject body) {
            this.body = body;
            return this;
        }

        public a x() {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
            return new a(client, builder(url, headers, query).post(requestBody).build(), null);
        }
    }
}
