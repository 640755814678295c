// Stand-in for the AdGem offer wall's player metadata under the names the app calls (an ad
// service, not rebuilt here): b.c(player id), b.b(date the player joined), b.a() builds.
package f.a.a;

public final class g {
    public final String playerId;
    public final String joined;

    private g(String playerId, String joined) {
        this.playerId = playerId;
        this.joined = joined;
    }

    public static final class b {
        private String playerId;
        private String joined;

        public b c(String playerId) {
            this.playerId = playerId;
            return this;
        }

        public b b(String joined) {
            this.joined = joined;
            return this;
        }

        public g a() {
            return new g(playerId, joined);
        }
    }
}
