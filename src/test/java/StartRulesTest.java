/*
 * Exercises start and pairing failures on a paired phone, in name order. Each test leaves the stub
 * running and the phone paired for the next one. Failures are caused either by stopping the stub
 * or by passing handleResponse a raw body on the UI thread, as if that body answered the version
 * URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import phonelinkstub.Frame;
import phonelinkstub.StubServer;

/** Error paths of start and pairing: server down, error frame, pending poll, re-pair redirect; app version; Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartRulesTest {
    /**
     * An error frame built with the stub's own Frame encoder, with record code -109; it is fed in
     * as a version-check answer.
     */
    static final byte[] SERVER_ERROR = new Frame().rec(-109, "Server error", "boom").bytes();

    @BeforeClass
    public static void up() throws Exception {
        App.startPaired();
    }

    static void versionCheck() {
        // Starts a sync of the version URL on the UI thread.
        App.onUi(() -> App.main.beginSync(ApiUrls.versionUrl()));
    }

    @Test
    public void a_pairedPhoneGoesOfflineOnNoAnswerOrAnErrorFrameAndFollowsARedirectOnceBack() {
        App.stub.stop();
        versionCheck();
        // A paired phone with no answer goes to the Offline screen, not to the pairing No
        // connection screen.
        App.waitFor("Offline \u00b7 PhoneLink");
        App.select("Weather");
        App.waitFor("<Try>");
        App.stub.start();
        App.press("Try");
        App.waitFor("Type part of a city name");
        // An error frame for the version check sends the phone back to Offline even though the
        // server is up.
        App.onUi(() -> App.main.handleResponse(ApiUrls.versionUrl(), SERVER_ERROR));
        App.waitFor("Offline \u00b7 PhoneLink");
    }

    @Test
    public void b_sessionUnknownToTheServerWhenBackOnlineWipesThePhoneAndPairsAgain() {
        App.stub.stop();
        App.go("/rmp/v1/nowhere");
        App.waitFor("<Try>");
        // A fresh stub on the same port has no account for this phone, so the Try request wipes
        // the account and menu cache and shows a new pairing code.
        App.stub = new StubServer(App.stub.port()).start();  // back, without this phone's account
        App.press("Try");
        App.waitFor("Your code: ");
        assertNull(AuthStore.getAccountId());
        assertNull(AppUtils.loadRecord("menu_page"));
    }

    @Test
    public void c_unpairedPhoneShowsNoConnectionWhenThePollFailsAndServerUnavailableOnAnUnusableAnswer() {
        App.stub.stop();
        App.waitFor("the first time you pair");
        // A two-byte unusable body gives Server unavailable, while the error frame gives the No
        // connection pairing screen.
        App.onUi(() -> App.main.handleResponse(ApiUrls.versionUrl(), new byte[] { '<', 'h' }));
        App.waitFor("Server unavailable");
        App.onUi(() -> App.main.handleResponse(ApiUrls.versionUrl(), SERVER_ERROR));
        App.waitFor("the first time you pair");
        App.stub.start();
        App.press("Retry");
        App.pair();
    }

    @Test
    public void d_newAppVersionClearsTheCachesButKeepsThePairing() {
        BundleConfig todoist = BundleConfig.find(ApiUrls.TODOIST_URL);
        App.waitUntil("todoist synced", () -> todoist.store.getSyncedAccount().length() > 0);
        String[] stores = { "menu_page", "set_pg_0", "weather_acctver", "bs_todoist_m" };
        for (String s : stores) assertNotNull(s, AppUtils.loadRecord(s));
        ApiUrls.setClientVersion("1.0.1");
        AppUtils.checkAppVersion();
        for (String s : stores) assertNull(s, AppUtils.loadRecord(s));
        assertEquals("", todoist.store.getSyncedAccount());
        assertNotNull(AuthStore.getAccountId());
        assertEquals("1.0.1", new String(AppUtils.loadRecord("cache_last_midlet_ver")));
    }

    @Test
    public void z_exitWorksWhileBusy() {
        App.go("/rmp/v1/menu");
        App.waitFor("Settings");
        javax.microedition.lcdui.Displayable menu = App.screen();
        // Both calls run in one UI task, so Exit arrives while the menu sync has just begun;
        // exitCommand is read reflectively.
        App.onUi(() -> {
            App.main.beginSync(ApiUrls.MENU_URL);
            App.main.commandAction((javax.microedition.lcdui.Command) App.member(Main.class, App.main, "exitCommand"),
                    menu);
        });
        App.waitUntil("app closed", () -> MIDletBridge.getCurrentMIDlet() != App.main);
    }
}
