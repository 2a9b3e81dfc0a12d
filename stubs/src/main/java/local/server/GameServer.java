// Stand-in for the game's servers, which can't be had: installs on LocalServer the endpoints that the
// SDK calls, one class per area, each answering from what the request carries.
package local.server;

final class GameServer {
    private GameServer() {
    }

    static void install() {
        // config and sign-in
        SdkEntryServer.install();

        // billing
        PayServer.install();

        // upgrade; achievements and charts
        UpgradeServer.install(); ArchiveServer.install();

        // bind phone, quit popup, dll check, report page, face check
        BindServer.install();

        // actions, events and the game box download
        ActionServer.install();

        // coupons, comments and the user center
        CouponServer.install();

        // one-key sign-in and the SDK's report events
        OneKeyServer.install();
    }
}
