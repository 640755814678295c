// Stand-in for a listener of the networking library (no registry serves it). Hears a JSON array answer, or the error.
package f.c.g;

public interface f_2 {
    void onResponse(org.json.JSONArray response);

    void onError(f.c.e.a error);
}
