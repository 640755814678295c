// Stand-in for a listener of the networking library (no registry serves it). Hears when a download is complete, or its error.
package f.c.g;

public interface d_2 {
    void a();

    void onError(f.c.e.a error);
}
