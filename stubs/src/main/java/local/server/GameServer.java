// Stand-in for the game's servers, which can't be had: installs on LocalServer the endpoints that the
// SDK calls, one class per area, each answering from what the request carries.
package local.server;

final class GameServer {
    private GameServer() {
    }

    static void install() {
        // 10: config and sign-in

        // 11: billing

        // 12: upgrade; 16: achievements and charts

        // 13: bind phone, dll check

        // 14: actions and events

        // 15: coupons and comments
        CouponServer.install();

        // 17: one-key sign-in

        // 18: video
    }
}
