/*
 * Covers the shortest path: with the default data file served, showBanner for 'main' starts a
 * BannerActivity from the game. That activity loads the banner's URL into its slide-bottom
 * WebView, and the layout turns visible once the page reports finished.
 */
package com.ralvatix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.ralvatix.layout.BannerActivity;
import com.ralvatix.promotion.GPPromotion;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends SdkTestCase {
    @Test
    public void initThenMainBannerOpensBannerActivityLoadingTheBanner() throws Exception {
        GPPromotion.showBanner("main");
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);

        // The Intent is checked to target BannerActivity, then built into that activity as Android
        // would.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(BannerActivity.class.getName(), intent.getComponent().getClassName());
        BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, intent).setup().get();

        WebView webView = banner.findViewById(R.id.webview_slide_bottom);
        // This URL comes from the default data file that startGame loaded.
        assertEquals("https://example.com/banners/main.html", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/banners/main.html");
        idleFor(300);
        assertEquals(View.VISIBLE, banner.findViewById(R.id.layout_banner_slide_bottom).getVisibility());
    }
}
