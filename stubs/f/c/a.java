// Stand-in for the networking library the SDK calls under these names (no registry serves it):
// its entry point. c(context, client) hands over the OkHttpClient every request runs on, and
// a/b/d start a download, a GET and a POST.
package f.c;

import android.content.Context;

import okhttp3.OkHttpClient;

public final class a {
    static OkHttpClient client = new OkHttpClient();

    private a() {
    }

    public static void c(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static f.c.c.a.j_2 a(String url, String directory, String fileName) {
        return new f.c.c.a.j_2(client, url, directory, fileName);
    }

    public static f.c.c.a.k_2 b(String url) {
        return new f.c.c.a.k_2(client, url);
    }

    public static f.c.c.a.l_2 d(String url) {
        return new f.c.c.a.l_2(client, url);
    }
}
