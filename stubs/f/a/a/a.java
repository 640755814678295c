// Stand-in for the AdGem offer wall under the name the app calls (an ad service, not rebuilt
// here). Plain: the wall is ready only when the network says so (onOfferWallStateChanged with
// STATE_READY, which the callbacks hear too); showing it opens nothing here, and no reward is
// paid.
package f.a.a;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class a {
    public static final int STATE_READY = 1;

    private static final a INSTANCE = new a();

    private final List<f> callbacks = new CopyOnWriteArrayList<>();
    private g playerMetaData;
    private boolean ready;

    public static a get() {
        return INSTANCE;
    }

    public void setPlayerMetaData(g metaData) {
        playerMetaData = metaData;
    }

    public g getPlayerMetaData() {
        return playerMetaData;
    }

    public void registerOfferWallCallback(f callback) {
        callbacks.add(callback);
    }

    public void unregisterOfferWallCallback(f callback) {
        callbacks.remove(callback);
    }

    public boolean isOfferWallReady() {
        return ready;
    }

    public void showOfferWall(Activity activity) {
    }

    /** The network's word on the wall's state. */
    public void onOfferWallStateChanged(int state) {
        ready = state == STATE_READY;
        for (f callback : callbacks) {
            callback.onOfferWallStateChanged(state);
        }
    }
}
