// Stand-in for the AdGem offer wall's callback under the name the app calls (an ad service, not
// rebuilt here).
package f.a.a;

public interface f {
    void onOfferWallReward(int amount);

    void onOfferWallClosed();

    void onOfferWallStateChanged(int state);
}
