/*
 * Before each test, starts a PlatformServer over the JSON data file, points GPConfig at it and
 * clears the static banner state GPPromotion kept from an earlier test. It then creates a
 * GameActivity whose onCreate runs RALVATIX.init. The activity's listener methods append tagged
 * strings to heard, which subclasses read through the shared field. waitFor and idleFor drive
 * Robolectric's main looper: waitFor polls it in real time for asynchronous answers, and idleFor
 * advances its clock.
 */
package com.ralvatix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ralvatix.core.GPConfig;
import com.ralvatix.iap.GPGoogleIAP;
import com.ralvatix.interfaces.RALVATIX;
import com.ralvatix.platform.PlatformServer;
import com.ralvatix.promotion.GPPromotion;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A game as the README shows it: its Activity, its listener, and the platform stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /** The README's game: settings, init in onCreate, and onActivityResult forwarded to GPGoogleIAP. */
    public static class GameActivity extends Activity implements RALVATIX.GPMainListener {
        /** What the game heard, as "banner:main", "billing:0", "products:[...]", "link:url". */
        final List<String> heard = new ArrayList<String>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity serves both as context and as GPMainListener, so every SDK callback
            // lands in heard.
            RALVATIX.init(this, this);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (!GPGoogleIAP.onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        public void didFinishedBanner(String position) { heard.add("banner:" + position); }
        public void didFinishedBilling(int responseCode) { heard.add("billing:" + responseCode); }
        public void didFinishedGetAllProducts(String products) { heard.add("products:" + products); }
        public void didReceivedBannerLink(String url) { heard.add("link:" + url); }
    }

    /**
     * PromotionTest.serve replaces this server; stopServer stops whatever the field holds when the
     * test ends.
     */
    protected PlatformServer server;
    protected GameActivity game;
    /**
     * The same list as game.heard, not a copy, so subclasses see callbacks as they arrive.
     */
    protected List<String> heard;

    @Before
    public void startGame() throws Exception {
        // A relative path, resolved against the working directory of the test run.
        server = new PlatformServer(new File("stubs/platform-data.json"));
        GPConfig.serverURL = server.getURL();
        // GPConfig fields are static and live across tests, so both are set again before each
        // test.
        GPConfig.useOneStore = false;
        // GPPromotion keeps its banners and the open activity in static fields; without this
        // reset, a banner queued or open in one test would carry into the next.
        GPPromotion.bannerList.clear();
        GPPromotion.bannerActivity = null;
        // setup() runs onCreate, so RALVATIX.init has run before any test body starts.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        heard = game.heard;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (answers from the server stand-in come there). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows at most ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle() runs only what is already due on the main looper; the short sleep gives work
            // off the main thread time to post before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checks once more after the loop, so a timeout fails with this message instead of passing
        // silently.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void waitToHear(String what) throws InterruptedException {
        waitFor(() -> heard.contains(what));
    }

    protected static void idleFor(long millis) {
        // Advances the looper's clock so that tasks posted with a delay of up to millis run
        // without real waiting; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
