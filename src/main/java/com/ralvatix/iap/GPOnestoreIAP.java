/*
 * Runs ONE store purchases. initIAP creates and connects the PurchaseClient, purchaseItem launches
 * the purchase flow on the game Activity, and finishIAP terminates the client. A successful
 * purchase copies its receipt data into GPBilling's static fields and then calls
 * GPBilling.verifyItem. An error goes straight to the game's main listener as a billing code.
 */
package com.ralvatix.iap;

import android.app.Activity;

import com.onestore.iap.PurchaseClient;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.RALVATIX;

/**
* 원스토어 결제 클래스
*/
public class GPOnestoreIAP {
    private static PurchaseClient mPurchaseClient;

    public static void initIAP() {
        GPLog.pushLog("[GPOnestoreIAP] initIAP");

        mPurchaseClient = new PurchaseClient();
        mPurchaseClient.connect();
    }

    public static void finishIAP() {
        GPLog.pushLog("[GPOnestoreIAP] finishIAP");

        if (mPurchaseClient != null) {
            mPurchaseClient.terminate();
        }
    }

    public static void purchaseItem(final String productID) {
        GPLog.pushLog("[GPOnestoreIAP] purchaseItem : " + productID);

        // The context must be an Activity or this cast throws. initIAP must also have run, because
        // mPurchaseClient is used without a check.
        Activity activity = (Activity) RALVATIX.getContext();
        if (activity == null) {
            return;
        }

        // Stored before launch so that GPPlatformAPI.verifyItem later sends this same product ID.
        GPBilling.productID = productID;

        // billingType 1 은 소모성 상품, 그 외는 구독.
        String productType = GPBilling.billingType == 1 ? PurchaseClient.PRODUCT_TYPE_INAPP : PurchaseClient.PRODUCT_TYPE_SUBSCRIPTION;
        mPurchaseClient.launchPurchaseFlow(activity, productID, productType, new PurchaseClient.PurchaseFlowListener() {
            @Override
            public void onSuccess(PurchaseClient.PurchaseData purchase) {
                GPBilling.packageName = purchase.packageName;
                GPBilling.purchaseReceipt = purchase.originalJson;
                GPBilling.purchaseSignature = purchase.signature;
                GPBilling.purchaseToken = purchase.purchaseToken;
                GPBilling.purchaseTransactionID = purchase.orderId;

                GPBilling.verifyItem(productID);
            }

            @Override
            public void onError(int code) {
                GPLog.pushLog("[GPOnestoreIAP] purchase failed : " + code);
                // A user cancel becomes -2 for the game, and any other error code becomes -1.
                RALVATIX.getMainListener().didFinishedBilling(code == PurchaseClient.RESULT_USER_CANCELED ? -2 : -1);
            }
        });
    }
}
