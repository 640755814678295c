// Stand-in for the equality helper the WebView client calls under this name (no registry
// serves it): null-safe equals.
package f.h.b.c.f.r;

public final class s {
    private s() {
    }

    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
