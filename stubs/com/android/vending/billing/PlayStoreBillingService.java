package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, bound through IInAppBillingService: product details
 * from its own catalogue, buy intents that open its purchase screen, owned purchases and consume.
 * The purchase screen answers unpaid (cancelled) unless a test's own call to setPurchasePaid says
 * the purchase is paid; a paid purchase is owned, signed with the store's own key, until consumed.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /**
     * A fresh key pair per instance; the real store signs with the app's key from the Play
     * Console, so a check against that public key fails here.
     */
    private final KeyPair storeKey;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private boolean purchasePaid = false;

    public PlayStoreBillingService(Context context) throws GeneralSecurityException {
        this.context = context;
        this.storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** Adds a product to the catalogue; type is "inapp" or "subs". */
    public void addProduct(String productId, String type, String title, String description, long priceMicros, String currencyCode) throws JSONException {
        JSONObject product = new JSONObject();
        product.put("productId", productId);
        product.put("type", type);
        product.put("title", title);
        product.put("description", description);
        product.put("price_amount_micros", priceMicros);
        product.put("price_currency_code", currencyCode);
        catalogue.put(productId, product);
    }

    public void setPurchasePaid(boolean paid) {
        purchasePaid = paid;
    }

    /**
     * apiVersion and packageName go unchecked in every call here, while the real service answers
     * an unsupported version with RESULT_BILLING_UNAVAILABLE.
     */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = catalogue.get(sku);
            if (product != null && product.optString("type").equals(type)) {
                // Details lack the formatted price field that real SKU details carry beside
                // price_amount_micros.
                details.add(product.toString());
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject product = catalogue.get(sku);
        if (product == null || !product.optString("type").equals(type)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        if (isOwned(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }

        Intent screen = new Intent(ACTION_PURCHASE_SCREEN);
        screen.setPackage("com.android.vending");
        screen.putExtra("packageName", packageName);
        screen.putExtra("sku", sku);
        screen.putExtra("developerPayload", developerPayload);

        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored and no INAPP_CONTINUATION_TOKEN is returned, so all
        // purchases come at once, whereas the real service may page them.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> purchases = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            String sku = purchase.optString("productId");
            if (catalogue.get(sku).optString("type").equals(type)) {
                skus.add(sku);
                purchases.add(purchase.toString());
                signatures.add(sign(purchase.toString()));
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    /**
     * What the purchase screen, opened from a buy intent's Intent, gives back to the Activity that
     * started it: paid, the owned purchase's data and signature; unpaid, cancelled.
     */
    public Instrumentation.ActivityResult answerPurchaseScreen(Intent screen) throws JSONException {
        Intent data = new Intent();
        if (!purchasePaid) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }

        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "GPA." + UUID.randomUUID());
        purchase.put("packageName", screen.getStringExtra("packageName"));
        purchase.put("productId", screen.getStringExtra("sku"));
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", screen.getStringExtra("developerPayload"));
        purchase.put("purchaseToken", token);
        owned.put(token, purchase);

        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    private boolean isOwned(String sku) {
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("productId").equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(storeKey.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
