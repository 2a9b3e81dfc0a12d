// Stand-in for the game's servers, which can't be had: installs on LocalServer the endpoints that the
// SDK calls, one class per area, each answering from what the request carries.
package local.server;

final class GameServer {
    private GameServer() {
    }

    static void install() {
        // 10: config and sign-in
        SdkEntryServer.install();

        // 11: billing
        PayServer.install();

        // 12: upgrade; 16: achievements and charts
        UpgradeServer.install(); ArchiveServer.install();

        // 13: bind phone, dll check
        BindServer.install();

        // 14: actions and events
        ActionServer.install();

        // 15: coupons and comments
        CouponServer.install();

        // 17: one-key sign-in
        OneKeyServer.install();

        // 18: video
    }
}
