/*
 * Drives GPPromotion end to end against a PlatformServer fed with JSON that each test writes.
 * showBanner or ShowWebview makes the game Activity start a BannerActivity, and opened() builds
 * that activity from the captured Intent. loaded() fires the page-finished callback so the banner
 * layout turns visible, and clicks, the back key or bridge calls then close it. The game's
 * listener appends each callback to heard, which the assertions compare in order. Timing rests on
 * Robolectric's main looper: waitFor polls it for server answers, and idleFor advances its clock
 * for delayed UI work such as an automatic close.
 */
package com.ralvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.ralvatix.core.GPConfig;
import com.ralvatix.core.GPUtil;
import com.ralvatix.layout.BannerActivity;
import com.ralvatix.platform.PlatformServer;
import com.ralvatix.promotion.GPPromotion;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class PromotionTest extends SdkTestCase {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so every data file written
     * by serve lives only for that test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Serves this data (single quotes for double) instead of the shipped data file. */
    private void serve(String json) throws Exception {
        // The server that startGame opened is stopped before the field is replaced; stopServer
        // later stops whichever server the field holds, so the replacement is stopped too.
        server.stop();
        File data = folder.newFile();
        // Every apostrophe turns into a double quote, so {'a':1} is written as {"a":1}; the data
        // therefore cannot hold a literal apostrophe.
        Files.write(data.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        server = new PlatformServer(data);
        // GPConfig.serverURL is static, so the SDK side is pointed at the replacement, as
        // startGame did for the first server.
        GPConfig.serverURL = server.getURL();
    }

    /**
     * banner("11", 1, "") gives {'bannerID':'11','bannerType':1,'bannerURL':...} with the URL
     * ending in /11; more is pasted before the closing brace, so it must begin with a comma, as in
     * ",'showTime':1".
     */
    private static String banner(String id, int type, String more) {
        return "{'bannerID':'" + id + "','bannerType':" + type + ",'bannerURL':'https://example.com/" + id + "'" + more + "}";
    }

    /** Builds the BannerActivity that GPPromotion started, as Android would. */
    private BannerActivity opened() throws InterruptedException {
        // The Intent appears only once the server's answer has been handled on the main looper,
        // hence the polling; peek leaves it queued, then getNextStartedActivity removes it, so the
        // next call waits for a newer start.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        // setup() runs create, start and resume and makes the activity visible, so its views can
        // be found at once.
        return Robolectric.buildActivity(BannerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** The page in this WebView finishes loading; the banner shows and its controls come alive. */
    private static WebView loaded(BannerActivity activity, int webViewId) {
        WebView webView = activity.findViewById(webViewId);
        // Robolectric's WebView fetches nothing, so the finish callback is fired by hand with the
        // last URL passed to loadUrl; the tests expect the banner layout to turn visible only
        // after this.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // One second of looper time for work scheduled by the page finish;
        // bannerWithShowTimeClosesByItself shows that a banner with a showTime of 1 is still open
        // at this point.
        idleFor(1000);
        return webView;
    }

    private static int visibility(BannerActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void click(BannerActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Gives the posted close work 300 ms of looper time before the tests check isFinishing and
        // heard.
        idleFor(300);
    }

    private static void callBridge(WebView webView, String method, String... url) throws Exception {
        // The object the page registered under the JavaScript name Android; its type is not known
        // to the test, so its methods are found by name.
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        // No URL selects the no-argument overload and one URL selects the String overload; the
        // varargs array is then handed to invoke as the argument list, either empty or holding
        // that URL.
        Method call = url.length == 0 ? bridge.getClass().getMethod(method) : bridge.getClass().getMethod(method, String.class);
        // getMethod returns only public methods, but invoke still fails when the declaring class
        // is not accessible from this package; setAccessible lifts that check.
        call.setAccessible(true);
        call.invoke(bridge, (Object[]) url);
        // Runs what the bridge call posted to the main looper, such as starting a browser or
        // finishing the activity.
        idleFor(0);
    }

    @Test
    public void bannersOfThePositionFittingTheScreenOpenOneAfterAnother() throws Exception {
        // Key 1 holds types 1, 3 and 5, yet in the default portrait configuration only two
        // activities start: first the slide-top layout, then the big basic one, which type 5 also
        // gets in the showToday test.
        serve("{'banners':{'1':[" + banner("11", 1, "") + "," + banner("12", 3, "") + "," + banner("13", 5, "") + "]}}");
        GPPromotion.showBanner("login");

        BannerActivity first = opened();
        assertEquals("https://example.com/11", shadowOf((WebView) first.findViewById(R.id.webview_slide_top)).getLastLoadedUrl());
        loaded(first, R.id.webview_slide_top);
        assertEquals(View.VISIBLE, visibility(first, R.id.layout_banner_slide_top));
        click(first, R.id.banner_slide_top_close);
        assertTrue(first.isFinishing());
        // Closing a banner that is not the last one tells the game nothing.
        assertTrue(heard.isEmpty());

        BannerActivity second = opened();
        loaded(second, R.id.webview_big_basic);
        assertEquals(View.VISIBLE, visibility(second, R.id.layout_banner_big_basic));
        click(second, R.id.banner_big_basic_close);
        // The game hears the position once, after the last banner closes, and no further activity
        // follows.
        assertEquals(Arrays.asList("banner:login"), heard);
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeScreenTakesLandscapeAndEventTypes() throws Exception {
        // Under the land qualifier the test expects banner 22, of type 15, to open first, while
        // type 1 is dropped.
        serve("{'banners':{'3':[" + banner("21", 1, "") + "," + banner("22", 15, "") + "," + banner("23", 10, "") + "]}}");
        GPPromotion.showBanner("shop");
        assertEquals("https://example.com/22", opened().getIntent().getStringExtra("bannerURL"));
        // bannerList keeps both landscape-fitting banners, including the one already opened, in
        // their served order: type 15, then type 10.
        assertEquals(2, GPPromotion.bannerList.size());
        assertEquals(10, GPPromotion.bannerList.get(1).bannerType);
    }

    @Test
    public void positionWithoutBannersTellsTheGameAtOnce() throws Exception {
        // Only key 5 has a banner, and neither position opens it; 'ingame' reports its plain name
        // at once, while 'end' reports 'end_none'.
        serve("{'banners':{'5':[" + banner("31", 3, "") + "]}}");
        GPPromotion.showBanner("ingame");
        waitToHear("banner:ingame");
        GPPromotion.showBanner("end");
        waitToHear("banner:end_none");
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    @Test
    public void endingBannerReportsOkAndCancel() throws Exception {
        serve("{'banners':{'4':[" + banner("41", 14, "") + "," + banner("42", 13, "") + "]}}");
        // The 0 entry stands for the back key instead of a view. Each round shows 'end' again from
        // the same data; only the OK button reports 'banner:end', and the other three report
        // 'banner:end_cancel'.
        int[] controls = {R.id.banner_button_ok_vertical, R.id.banner_button_cancel_vertical, R.id.banner_ending_vertical_close, 0};
        List<String> expected = new ArrayList<String>();
        for (int control : controls) {
            GPPromotion.showBanner("end");
            BannerActivity ending = opened();
            loaded(ending, R.id.webview_ending_vertical);
            assertEquals(View.VISIBLE, visibility(ending, R.id.layout_banner_ending_vertical));
            if (control == 0) {
                ending.onBackPressed();
                idleFor(300);
            } else {
                click(ending, control);
            }
            expected.add(control == R.id.banner_button_ok_vertical ? "banner:end" : "banner:end_cancel");
            // heard accumulates across rounds, so after four rounds it holds end, end_cancel,
            // end_cancel and end_cancel, in that order.
            assertEquals(expected, heard);
        }
    }

    @Test
    public void dontShowTodayClosesAndSkipsTheBannerUntilTomorrow() throws Exception {
        // showToday adds the don't-show-today checkbox to the big basic layout.
        serve("{'banners':{'2':[" + banner("51", 5, ",'showToday':true") + "]}}");
        GPPromotion.showBanner("main");
        BannerActivity banner = opened();
        loaded(banner, R.id.webview_big_basic);
        assertEquals(View.VISIBLE, visibility(banner, R.id.checkbox_today_basic));
        // Clicking the checkbox closes the banner and also stores today's date under banner_
        // followed by the banner id, here banner_51.
        click(banner, R.id.checkbox_today_basic);
        assertTrue(banner.isFinishing());
        assertEquals(GPUtil.getCurrentDate(), GPUtil.getCacheDataString("banner_51"));

        // With today's date stored, the banner is skipped: nothing starts, yet the game is told
        // again, so heard gets a second 'banner:main'.
        GPPromotion.showBanner("main");
        waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList("banner:main", "banner:main"), heard);
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    @Test
    public void bannerWithShowTimeClosesByItself() throws Exception {
        // Type 2 uses the slide-bottom layout, and a showTime of 1 closes the banner without any
        // click.
        serve("{'banners':{'2':[" + banner("61", 2, ",'showTime':1") + "]}}");
        GPPromotion.showBanner("main");
        BannerActivity banner = opened();
        loaded(banner, R.id.webview_slide_bottom);
        assertTrue(heard.isEmpty());
        // loaded() already idled 1000 ms with heard still empty; within the next 1000 ms the
        // banner closes and reports its position.
        idleFor(1000);
        assertEquals(Arrays.asList("banner:main"), heard);
        assertTrue(banner.isFinishing());
    }

    @Test
    public void eventAutoOpensOnceADayAndEventManualAlways() throws Exception {
        serve("{'event':{'direction':'vertical','linkUrl':'https://example.com/event?id=7','showAuto':2}}");
        GPPromotion.showBanner("eventauto");
        BannerActivity event = opened();
        WebView page = loaded(event, R.id.webview_big_event);
        // The auto flag is appended to the link's existing query: a link ending in ?id=7 becomes
        // ?id=7&auto=true for eventauto.
        assertEquals("https://example.com/event?id=7&auto=true", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(event, R.id.layout_banner_big_event));
        click(event, R.id.banner_event_close);
        assertTrue(event.isFinishing());
        assertEquals(Arrays.asList("banner:eventauto"), heard);

        // A second eventauto on the same day opens nothing but still reports, so heard reaches two
        // entries.
        GPPromotion.showBanner("eventauto");
        waitFor(() -> heard.size() == 2);
        assertNull(shadowOf(game).peekNextStartedActivity());

        GPPromotion.showBanner("eventmanual");
        // eventmanual still opens after today's automatic showing, and its link carries
        // auto=false.
        assertEquals("https://example.com/event?id=7&auto=false", opened().getIntent().getStringExtra("bannerURL"));
    }

    @Test
    public void eventAutoNeverOpensWhenTheEventSaysSo() throws Exception {
        // With showAuto 3 the test expects eventauto only to report, never to start an activity.
        serve("{'event':{'direction':'vertical','linkUrl':'https://example.com/event?id=8','showAuto':3}}");
        GPPromotion.showBanner("eventauto");
        waitToHear("banner:eventauto");
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    @Test
    public void closeBannerClosesTheOpenBanner() throws Exception {
        // There is no serve call, so this test runs on the data file that startGame loaded.
        GPPromotion.showBanner("main");
        BannerActivity banner = opened();
        assertTrue(GPPromotion.isOpenedBanner());
        // closeBanner finishes the open activity and clears isOpenedBanner at once, and the game
        // hears the position just as after a normal close.
        GPPromotion.closeBanner();
        assertFalse(GPPromotion.isOpenedBanner());
        assertTrue(banner.isFinishing());
        assertEquals(Arrays.asList("banner:main"), heard);
    }

    @Test
    public void showWebviewOpensThePageInTheBasicOrFullLayout() throws Exception {
        // false selects the big basic layout and loads the given URL unchanged; true, below,
        // selects the big full layout.
        GPPromotion.ShowWebview("https://example.com/notice", false);
        BannerActivity basic = opened();
        assertEquals(View.VISIBLE, visibility(basic, R.id.layout_banner_big_basic));
        assertEquals("https://example.com/notice", shadowOf((WebView) basic.findViewById(R.id.webview_big_basic)).getLastLoadedUrl());

        GPPromotion.ShowWebview("https://example.com/terms", true);
        assertEquals(View.VISIBLE, visibility(opened(), R.id.layout_banner_big_full));

        // An empty or a null URL starts no activity at all.
        GPPromotion.ShowWebview("", false);
        GPPromotion.ShowWebview(null, true);
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    @Test
    public void messageReachesTheOpenPageEscaped() throws Exception {
        GPPromotion.ShowWebview("https://example.com/dashboard", false);
        WebView page = opened().findViewById(R.id.webview_big_basic);
        // Worked escape: the apostrophe becomes \', the backslash becomes \\ and the newline
        // becomes the two characters \n, so the text stays one single-quoted JavaScript string.
        GPPromotion.sendMessageForBanner("it's a \\ test\nnext");
        // The evaluation is posted to the main looper, so it must run before the last evaluated
        // script is read.
        idleFor(0);
        assertEquals("window.mobileinterface.$emit('custom-message-to-dashboard', 'it\\'s a \\\\ test\\nnext')",
                shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void pageBridgeClosesOpensWebLinksAndHandsDeepLinksToTheGame() throws Exception {
        GPPromotion.showBanner("main");
        BannerActivity banner = opened();
        WebView page = loaded(banner, R.id.webview_slide_bottom);
        callBridge(page, "web", "intent://shop");
        assertNull(shadowOf(game).peekNextStartedActivity());
        callBridge(page, "web", "https://example.com/shop");
        // A web link opens as ACTION_VIEW from the banner activity, not from the game.
        Intent browser = shadowOf(banner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/shop", browser.getDataString());

        // A deep link reaches the game first as 'link:'; then the banner closes and reports its
        // position.
        callBridge(page, "deep", "game://shop/gems");
        assertEquals(Arrays.asList("link:game://shop/gems", "banner:main"), heard);
        assertTrue(banner.isFinishing());

        GPPromotion.showBanner("eventmanual");
        BannerActivity event = opened();
        WebView eventPage = loaded(event, R.id.webview_big_event);
        // In the event layout a deep link leaves the page open; only the close bridge method
        // finishes it.
        callBridge(eventPage, "deep", "game://event");
        assertFalse(event.isFinishing());
        callBridge(eventPage, "close");
        assertTrue(event.isFinishing());
    }

    @Test
    public void sslErrorNeverLoadsThePage() throws Exception {
        GPPromotion.showBanner("main");
        WebView page = loaded(opened(), R.id.webview_slide_bottom);
        List<String> answers = new ArrayList<String>();
        // Records, in order, each answer the client gives the handler.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://example.com/");
        // Each round raises a fresh error and presses one button of the newest dialog: positive
        // first, then negative.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, error);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            idleFor(0);
        }
        // Both buttons end in cancel, so neither one lets the page load past the certificate
        // error.
        assertEquals(Arrays.asList("cancel", "cancel"), answers);
    }
}
