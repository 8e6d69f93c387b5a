package com.ralvatix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralvatix.core.GPConfig;
import com.ralvatix.iap.GPGoogleIAP;
import com.ralvatix.interfaces.RALVATIX;
import com.ralvatix.platform.PlatformServer;
import com.ralvatix.promotion.GPPromotion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A game as the README shows it: its Activity, its listener, and the platform stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    public static class GameActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (!GPGoogleIAP.onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /** What the game's listener heard, as "banner:main", "billing:0", "products:[...]", "link:url". */
    protected final List<String> heard = new ArrayList<String>();
    protected final RALVATIX.GPMainListener listener = new RALVATIX.GPMainListener() {
        public void didFinishedBanner(String position) { heard.add("banner:" + position); }
        public void didFinishedBilling(int responseCode) { heard.add("billing:" + responseCode); }
        public void didFinishedGetAllProducts(String products) { heard.add("products:" + products); }
        public void didReceivedBannerLink(String url) { heard.add("link:" + url); }
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected PlatformServer server;
    protected GameActivity game;

    @Before
    public void startGame() throws Exception {
        server = new PlatformServer(new File("stubs/platform-data.json"));
        GPConfig.serverURL = server.getURL();
        GPConfig.useOneStore = false;
        GPPromotion.bannerList.clear();
        GPPromotion.bannerActivity = null;
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        RALVATIX.init(game, listener);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Serves this data instead of the shipped data file. */
    protected void serve(String json) throws Exception {
        server.stop();
        File data = folder.newFile();
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        server = new PlatformServer(data);
        GPConfig.serverURL = server.getURL();
    }

    /** Runs the main looper until the condition holds (answers from the server stand-in come there). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void waitToHear(String what) throws InterruptedException {
        waitFor(() -> heard.contains(what));
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
