// Stand-in for the networking library's response (no registry serves it): the result or the
// error of one request, with the OkHttp response behind it.
package f.c.c;

import okhttp3.Response;

public class b<T> {
    private final T result;
    f.c.e.a error;
    private Response response;

    public b(T result) {
        this.result = result;
    }

    /** Sets the OkHttp response behind this result. */
    public void f(Response response) {
        this.response = response;
    }

    public boolean e() {
        return error == null;
    }

    public f.c.e.a b() {
        return error;
    }

    public Response c() {
        return response;
    }

    public T d() {
        return result;
    }
}
