// Stand-in for a listener of the networking library (no registry serves it). Hears a JSON object answer, or the error.
package f.c.g;

public interface g_2 {
    void onResponse(org.json.JSONObject response);

    void onError(f.c.e.a error);
}
