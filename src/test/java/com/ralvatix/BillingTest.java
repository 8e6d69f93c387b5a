/*
 * Robolectric tests of the purchase flow against an in-process Play billing service and a
 * PurchaseClient whose setPurchasePaid decides the ONE store outcome. bindPlayStore registers the
 * test store with three products and routes the billing bind intent to it. Each test then buys,
 * subscribes or lists products through GPBilling and waits to hear "billing:" with a code, or
 * "products:" followed by JSON. The asserted codes are 0 for success, -1 for failure, -2 for
 * cancel, and a platform code such as 404 passed through unchanged.
 */
package com.ralvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.onestore.iap.PurchaseClient;
import com.ralvatix.core.GPConfig;
import com.ralvatix.iap.GPBilling;
import com.ralvatix.interfaces.RALVATIX;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BillingTest extends SdkTestCase {
    private PlayStoreBillingService store;

    @Before
    public void bindPlayStore() throws Exception {
        // Static flags outlive each test, so every test starts from Play only and unpaid ONE store
        // purchases.
        RALVATIX.isSupportAllStores = false;
        PurchaseClient.setPurchasePaid(false);
        store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
        // Prices are given in millionths: 1200000000 asserts as "1200" KRW and 4990000 as "4" USD,
        // so fractions are dropped.
        store.addProduct("gem_100", "inapp", "100 Gems", "A pouch of gems", 1200000000L, "KRW");
        store.addProduct("gem_500", "inapp", "500 Gems", "A chest of gems", 4990000L, "USD");
        store.addProduct("vip_month", "subs", "VIP", "A month of VIP", 9900000000L, "KRW");
        // Robolectric hands this store to whichever component binds an intent equal to this one.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), store);
    }

    private void initIAP() throws InterruptedException {
        GPBilling.initIAP();
        // Waits until the SDK has bound to the store before any purchase starts.
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        idleFor(0);
    }

    /** The store's purchase screen answers, and the game's Activity gets the result. */
    private void answerPurchaseScreen() throws Exception {
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        // The SDK learns the outcome only through the game Activity's onActivityResult. So the
        // store's answer is delivered there with the request code the SDK started the screen with.
        Instrumentation.ActivityResult result = store.answerPurchaseScreen(shadowOf(game).getNextStartedActivity());
        int requestCode = shadowOf(game).getLastIntentSenderRequest().requestCode;
        shadowOf(game).callOnActivityResult(requestCode, result.getResultCode(), result.getResultData());
    }

    @Test
    public void paidPurchaseIsConsumedAndVerified() throws Exception {
        initIAP();
        store.setPurchasePaid(true);
        GPBilling.purchaseItem("gem_100");
        answerPurchaseScreen();
        waitToHear("billing:0");
        assertEquals(1001, shadowOf(game).getLastIntentSenderRequest().requestCode);
        assertEquals("1200", GPBilling.productPrice);
        assertEquals("KRW", GPBilling.productCurrency);
        // An empty owned list shows that the paid gem was consumed after verification.
        assertTrue(store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndLoggedWithItsResponseText() throws Exception {
        initIAP();
        GPBilling.purchaseItem("gem_100");
        answerPurchaseScreen();
        waitToHear("billing:-2");
        // Response code 1 is logged through logIAP with its text from
        // GPConfig.EIAPResponseMessage.
        waitFor(() -> server.getLogs().contains("IAP 1 User canceled"));
    }

    @Test
    public void productUnknownToThePlatformGetsItsCodeAndNeverReachesTheStore() throws Exception {
        initIAP();
        GPBilling.purchaseItem("gem_999");
        waitToHear("billing:404");
        // A non-zero initPurchase code goes to the game unchanged, and no store screen is ever
        // requested.
        assertNull(shadowOf(game).getLastIntentSenderRequest());
    }

    @Test
    public void refusedVerificationReportsFailure() throws Exception {
        initIAP();
        store.setPurchasePaid(true);
        GPBilling.purchaseItem("gem_100");
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        // Replacing the key stored by initPurchase makes the platform refuse the verification.
        GPBilling.paymentKey = "forged";
        answerPurchaseScreen();
        waitToHear("billing:-1");
    }

    @Test
    public void subscriptionGoesToTheStoreAsSubsWithoutInitPurchase() throws Exception {
        initIAP();
        store.setPurchasePaid(true);
        GPBilling.subscribeItem("vip_month");
        answerPurchaseScreen();
        waitToHear("billing:0");
        assertTrue(store.getPurchases(3, game.getPackageName(), "subs", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void allProductsComeWithTheStoresPrices() throws Exception {
        initIAP();
        // Two products are passed in one comma-separated string, and the result keeps that order,
        // so index 1 is gem_500.
        GPBilling.getAllProducts("gem_100, gem_500");
        waitFor(() -> !heard.isEmpty());
        JSONArray products = new JSONArray(heard.get(0).substring("products:".length()));
        assertEquals(2, products.length());
        JSONObject gem500 = products.getJSONObject(1);
        assertEquals("4", gem500.getString("price"));
        assertEquals("USD", gem500.getString("currency"));
        assertEquals("500 Gems", gem500.getString("title"));
        assertEquals("A chest of gems", gem500.getString("description"));
        assertEquals("gem_500", gem500.getString("productId"));
        assertTrue(gem500.getString("currency_symbol").contains("$"));
    }

    @Test
    public void noProductKnownToThePlatformGivesAnEmptyList() throws Exception {
        initIAP();
        GPBilling.getAllProducts("gem_999");
        // An unknown product yields "products:" with nothing after it, the "" that GPPlatformAPI
        // gives for a refused answer.
        waitToHear("products:");
    }

    @Test
    public void oneStoreGetsThePlatformsProductList() throws Exception {
        // With ONE store the list comes from the platform alone, and each item carries
        // marketProductKey.
        GPConfig.useOneStore = true;
        GPBilling.getAllProducts("gem_100");
        waitFor(() -> !heard.isEmpty());
        assertEquals("gem_100", new JSONArray(heard.get(0).substring("products:".length())).getJSONObject(0).getString("marketProductKey"));
    }

    @Test
    public void oneStorePurchaseIsVerifiedWhenPaidAndCancelledWhenNot() throws Exception {
        GPConfig.useOneStore = true;
        // Calls GPBilling.initIAP directly, because the helper waits for a Play binding that ONE
        // store does not make.
        GPBilling.initIAP();
        GPBilling.purchaseItem("gem_100");
        // The unpaid flow ends in onError with the user-cancel code, which is mapped to -2.
        waitToHear("billing:-2");

        PurchaseClient.setPurchasePaid(true);
        GPBilling.purchaseItem("gem_100");
        waitToHear("billing:0");
        assertEquals("gem_100", new JSONObject(GPBilling.purchaseReceipt).getString("productId"));
    }

    @Test
    public void allStoresStartBothAndFinishClosesOneStore() throws Exception {
        RALVATIX.isSupportAllStores = true;
        GPConfig.useOneStore = true;
        PurchaseClient.setPurchasePaid(true);
        initIAP();
        // After finishIAP terminates the ONE store client, the next purchase reports -1.
        GPBilling.finishIAP();
        GPBilling.purchaseItem("gem_100");
        waitToHear("billing:-1");
    }

    @Test
    public void ownedItemIsConsumedWhenTheStoreRefusesTheBuyIntent() throws Exception {
        initIAP();
        store.setPurchasePaid(true);
        GPBilling.purchaseItem("gem_100");
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        // The store records the purchase but the game never gets the result, so gem_100 stays
        // owned.
        store.answerPurchaseScreen(shadowOf(game).getNextStartedActivity());

        // Buying the item again makes the SDK consume the owned copy; the test waits for the owned
        // list to empty.
        GPBilling.purchaseItem("gem_100");
        waitFor(() -> store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());

        // With nothing owned, the third purchase completes normally.
        GPBilling.purchaseItem("gem_100");
        answerPurchaseScreen();
        waitToHear("billing:0");
    }
}
