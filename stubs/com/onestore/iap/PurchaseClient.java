/*
 * Simulates a purchase. Whether connect was called and what setPurchasePaid last set decide if the
 * callback posted to the main thread reports disconnection, cancellation or a signed success. The
 * paid flag is static, so it holds for every client.
 */
package com.onestore.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for ONE store's purchase client (its SDK is not served from the registries here): it
 * connects to the store and buys a product through the store's purchase screen, whose answer comes on
 * the main thread. The screen answers unpaid (cancelled) unless a test's own call to setPurchasePaid
 * says the purchase is paid; a paid purchase is signed with the store's own key.
 */
public class PurchaseClient {
    public static final String PRODUCT_TYPE_INAPP = "inapp";
    public static final String PRODUCT_TYPE_SUBSCRIPTION = "auto";

    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_SERVICE_DISCONNECTED = 2;
    public static final int RESULT_ERROR = 3;

    public interface PurchaseFlowListener {
        void onSuccess(PurchaseData purchase);
        void onError(int code);
    }

    public static class PurchaseData {
        public final String orderId;
        public final String packageName;
        public final String purchaseToken;
        public final String originalJson;
        public final String signature;

        PurchaseData(JSONObject json, String signature) {
            this.orderId = json.optString("orderId");
            this.packageName = json.optString("packageName");
            this.purchaseToken = json.optString("purchaseToken");
            this.originalJson = json.toString();
            this.signature = signature;
        }
    }

    private static boolean purchasePaid = false;
    private static KeyPair storeKey = null;

    private boolean connected = false;

    public static void setPurchasePaid(boolean paid) {
        purchasePaid = paid;
    }

    /**
     * Only sets a flag here; no store service is bound and no listener is told.
     */
    public void connect() {
        connected = true;
    }

    public void terminate() {
        connected = false;
    }

    public void launchPurchaseFlow(final Activity activity, final String productId, final String productType, final PurchaseFlowListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onError(RESULT_SERVICE_DISCONNECTED);
                } else if (!purchasePaid) {
                    listener.onError(RESULT_USER_CANCELED);
                } else {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("orderId", "ONESTORE" + UUID.randomUUID());
                        json.put("packageName", activity.getPackageName());
                        json.put("productId", productId);
                        json.put("productType", productType);
                        json.put("purchaseTime", System.currentTimeMillis());
                        json.put("purchaseToken", UUID.randomUUID().toString());
                        listener.onSuccess(new PurchaseData(json, sign(json.toString())));
                    } catch (JSONException | GeneralSecurityException e) {
                        listener.onError(RESULT_ERROR);
                    }
                }
            }
        });
    }

    private static String sign(String data) throws GeneralSecurityException {
        if (storeKey == null) {
            // The key pair is made once per process, so these signatures verify only against this
            // stub's own public key, never the store's.
            storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initSign(storeKey.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
