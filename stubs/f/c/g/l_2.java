// Stand-in for a listener of the networking library (no registry serves it). Hears the OkHttp response with its text, or the error.
package f.c.g;

public interface l_2 {
    void a(okhttp3.Response response, String body);

    void onError(f.c.e.a error);
}
