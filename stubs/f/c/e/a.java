// Stand-in for the networking library's error (no registry serves it): b() the HTTP code (0 when
// no answer came), a() the answer's body, c() what went wrong, d() the OkHttp response.
package f.c.e;

import okhttp3.Response;

public class a extends Exception {
    private int code;
    private String body;
    private String detail;
    private Response response;

    public a(String message) {
        super(message);
    }

    public a(Throwable cause) {
        super(cause);
        detail = "connectionError";
    }

    public a(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof a) {
            code = ((a) cause).code;
            body = ((a) cause).body;
        }
    }

    public a(String message, Response response, Throwable cause) {
        super(message, cause);
        this.response = response;
        detail = "parseError";
    }

    public a(int code, String body, String detail) {
        super(detail + " (HTTP " + code + ")");
        this.code = code;
        this.body = body;
        this.detail = detail;
    }

    public String a() {
        return body;
    }

    public int b() {
        return code;
    }

    public String c() {
        return detail;
    }

    public Response d() {
        return response;
    }
}
