/*
 * Drives Google Play in-app billing through the IInAppBillingService binder, always at API version
 * 3. initIAP binds the service and stores the binder in mService once it connects, and the other
 * methods all call through it. purchaseItem requests a buy intent and launches it with request
 * code 1001. The result comes back through onActivityResult, which records price, receipt,
 * signature, token and package in GPBilling's fields. consumeItem then consumes the token and
 * hands off to GPBilling.verifyItem. getAllProducts queries SKU details and reports a simplified
 * JSON product list to the main listener. GPBilling.billingType picks "inapp" or "subs" for every
 * query.
 */
package com.ralvatix.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ralvatix.core.GPConfig;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;

import java.util.ArrayList;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPGoogleIAP {
    /**
     * Null until onServiceConnected runs, so initIAP must have been called and the binding
     * completed before any purchase or query.
     */
    private static IInAppBillingService mService;
    private static ServiceConnection mServiceConn;

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public static void initIAP() {
        GPLog.pushLog("[GPGoogleIAP] initIAP");

        Context context = RALVATIX.getContext();
        if (context == null) {
            return;
        }

        // onServiceDisconnected only logs; mService keeps the old binder.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                GPLog.pushLog("onServiceDisconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                GPLog.pushLog("onServiceConnected");

                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        // add subscription and in-app-billing
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage limits the bind to the Play Store package, so only that app's billing service
        // can answer this intent.
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public static void purchaseItem(final String productID) {
        GPLog.pushLog("[GPGoogleIAP] purchaseItem : "+ productID);

        // An empty id is logged and dropped; no billing result is reported to the main listener.
        if (productID.length() <= 0) {
            GPLog.pushLog("[purchaseItem] productID is none.");
            return;
        }

        Context context = RALVATIX.getContext();
        if (context == null) {
            return;
        }

        // Stored in GPBilling so that onActivityResult can later look up this product's price and
        // consumeItem can pass it on.
        GPBilling.productID = productID;

        // The cast requires RALVATIX's context to be an Activity. The binder calls and the launch
        // then run on its UI thread.
        final Activity activity = (Activity)context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Bundle buyIntentBundle;

                    // The final argument goes to getBuyIntent as the developer payload string;
                    // billingType 1 asks for an "inapp" item and any other value for "subs".
                    if (GPBilling.billingType == 1)
                        buyIntentBundle = mService.getBuyIntent(3, RALVATIX.getContext().getPackageName(), GPBilling.productID, "inapp", "etdez+V7g/yqDXvKRqq+JTFn4uQZbgezezepf9RzJ");
                    else
                        buyIntentBundle = mService.getBuyIntent(3, RALVATIX.getContext().getPackageName(), GPBilling.productID, "subs", "etdez+V7g/yqDXvKRqq+JTFn4uQZbgezezepf9RzJ");

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    GPLog.pushLog("[purchaseItem] (play) purchase : " + pendingIntent);

                    // With no BUY_INTENT, every owned "inapp" purchase is consumed whatever the
                    // billingType, then the method returns without reporting a billing result. Any
                    // exception stops the loop at that item.
                    if (pendingIntent == null) {
                        GPLog.pushLog("[purchaseItem] pendingIntent is null.");

                        // 펜딩이 남아있을 수 있으니 지워줌 (구글 플레이 처리)
                        try {
                            Bundle items = mService.getPurchases(3, RALVATIX.getContext().getPackageName(), "inapp", null);
                            ArrayList<String> purchaseDataList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            for (String purchaseData : purchaseDataList) {
                                JSONObject jsonObj = new JSONObject(purchaseData);
                                String purchaseToken = jsonObj.getString("purchaseToken");
                                mService.consumePurchase(3, RALVATIX.getContext().getPackageName(), purchaseToken);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    // Request code 1001 is the value onActivityResult accepts. The fill-in intent
                    // is empty and no flags are passed.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Consumes the purchase by its token. Only a zero response leads to server verification; other
     * responses report -1. A RemoteException reports nothing.
     */
    private static void consumeItem(String purchaseToken) {
        GPLog.pushLog("[GPGoogleIAP] consumeItem : "+ purchaseToken);

        try {
            int response = mService.consumePurchase(3, RALVATIX.getContext().getPackageName(), purchaseToken);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // GPBilling.productID is the id that purchaseItem stored; verification reports the
                // final 0 or -1.
                GPBilling.verifyItem(GPBilling.productID);
                GPLog.pushLog("[consumeItem] consume is finished : " + purchaseToken);
            } else {
                RALVATIX.getMainListener().didFinishedBilling(-1);
                GPLog.pushLog("[consumeItem] consume is failed.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "[]" for an empty or null id list, a null SKU bundle or a binder failure. On success
     * it returns the raw DETAILS_LIST text, while the listener receives the simplified JSON array
     * built below.
     */
    public static String getAllProducts(ArrayList<String> productIds) {
        GPLog.pushLog("[getAllProducts] products : "+ productIds);
        if (productIds == null || productIds.size() <= 0) {
            RALVATIX.getMainListener().didFinishedGetAllProducts("");
            return "[]";
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", productIds);

        Bundle skuDetails = null;

        //V3
        try {
            // The product type follows the last billingType, so a list request made after a
            // subscription queries "subs".
            if (GPBilling.billingType == 1)
                skuDetails = mService.getSkuDetails(3, RALVATIX.getContext().getPackageName(), "inapp", querySkus);
            else
                skuDetails = mService.getSkuDetails(3, RALVATIX.getContext().getPackageName(), "subs", querySkus);

            if (skuDetails != null) {
                ArrayList<String>responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                GPLog.pushLog("[getAllProducts] responseList : "+responseList);

                JSONArray jLst = new JSONArray();
                for (String thisResponse : responseList) {
                    try {
                        JSONObject object = new JSONObject(thisResponse);

                        GPLog.pushLog("[getAllProducts] object : "+object.toString());

                        String title = object.getString("title");
                        String description = object.getString("description");
                        String productId = object.getString("productId");
                        String priceMicros = object.getString("price_amount_micros");
                        String currencyCode = object.getString("price_currency_code");

                        Currency currency = Currency.getInstance(currencyCode);
                        String currencySymbol = currency.getSymbol();
                        // Integer division of micros drops the fraction. For example, "1200000000"
                        // gives "1200" and "990000" gives "0".
                        String price = String.valueOf(Long.parseLong(priceMicros)/1000000);

                        // Each reported product has exactly these keys: price, currency,
                        // currency_symbol, title, description and productId.
                        JSONObject productObject = new JSONObject();
                        productObject.put("price", price);
                        productObject.put("currency", currencyCode);
                        productObject.put("currency_symbol", currencySymbol);
                        productObject.put("title", title);
                        productObject.put("description", description);
                        productObject.put("productId", productId);

                        jLst.put(productObject);

                        GPLog.pushLog("[getAllProducts] price : "+price+" currency : "+currencyCode+" symbol : "+currencySymbol);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                RALVATIX.getMainListener().didFinishedGetAllProducts(jLst.toString());
                return responseList.toString();
            } else {
                RALVATIX.getMainListener().didFinishedGetAllProducts("");
            }
        } catch (RemoteException e) {
            e.printStackTrace();

            RALVATIX.getMainListener().didFinishedGetAllProducts("");
            return "[]";
        }

        RALVATIX.getMainListener().didFinishedGetAllProducts("");
        return "[]";
    }

    /**
     * Returns false only when the request code is not 1001. Every other path returns true, so the
     * caller can tell that this class handled the result.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        GPLog.pushLog("[GPGoogleIAP] onActivityResult - requestCode : "+requestCode+" resultCode : "+resultCode+" data : "+data);

        if (requestCode != 1001) { // 결재창에서 오지 않은 경우
            return false;
        }

        Bundle skuDetails = null;

        ArrayList<String> productIds = new ArrayList<String>();
        productIds.add(GPBilling.productID);

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", productIds);

        // The price lookup runs before data is checked. A RemoteException leaves skuDetails null,
        // so productPrice and productCurrency stay empty.
        try {
            if (GPBilling.billingType == 1)
                skuDetails = mService.getSkuDetails(3, RALVATIX.getContext().getPackageName(), "inapp", querySkus);
            else
                skuDetails = mService.getSkuDetails(3, RALVATIX.getContext().getPackageName(), "subs", querySkus);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

        if (data == null) {
            GPLog.pushLog("[onActivityResult] data is null.");
            RALVATIX.getMainListener().didFinishedBilling(-1);
            return true;
        }

        // A missing RESPONSE_CODE extra counts as 0, the same as success.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

        GPLog.pushLog("[onActivityResult] responseCode : "+responseCode);

        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            // Each non-OK code is sent through logIAP with the message stored at that index in
            // GPConfig.EIAPResponseMessage.
            String message = String.format("%d", responseCode);
            String responseMessage = GPConfig.EIAPResponseMessage[responseCode];
            GPPlatformAPI.logIAP(message, responseMessage, null);
        }

        if (responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (skuDetails != null) {
                //V3
                ArrayList<String>responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                GPLog.pushLog("[onActivityResult] responseList : "+responseList);

                // Each entry overwrites productPrice and productCurrency, so if several come back
                // the last one wins.
                for (String thisResponse : responseList) {
                    try {
                        JSONObject object = new JSONObject(thisResponse);

                        String priceMicros = object.getString("price_amount_micros");
                        String currencyCode = object.getString("price_currency_code");

                        // 결재에서 떨어지는 가격 정보는 1백만원 곱해서 떨어진다. 따라서 1백만원으로 나눠주자!
                        String price = String.valueOf(Long.parseLong(priceMicros)/1000000);

                        GPBilling.productPrice = price;
                        GPBilling.productCurrency = currencyCode;

                        GPLog.pushLog("[onActivityResult] price : "+price+" currency : "+currencyCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            String purchaseData, purchaseSignature;
            purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            GPLog.pushLog("[onActivityResultForIAB] PURCHASE DATA: "+ purchaseData);

            // Within an OK response, the activity result decides the outcome. RESULT_OK continues
            // to consumption, RESULT_CANCELED reports -2, and any other result code reports
            // nothing.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The receipt and signature are copied only when non-empty; otherwise the
                    // cleared values from GPBilling stay in place.
                    if (purchaseData.length() > 0)
                        GPBilling.purchaseReceipt = purchaseData;
                    if (purchaseSignature.length() > 0)
                        GPBilling.purchaseSignature = purchaseSignature;

                    JSONObject jsonObj = new JSONObject(purchaseData);
                    // The value is discarded; reading it only makes a purchase without productId
                    // fail as a JSONException and report -1.
                    jsonObj.getString("productId");
                    String purchaseToken = jsonObj.getString("purchaseToken");
                    String packageName = jsonObj.getString("packageName");

                    GPBilling.packageName = packageName;
                    GPBilling.purchaseToken = purchaseToken;

                    // consumeItem reports the outcome from here: verification on a successful
                    // consume, or -1.
                    consumeItem(purchaseToken);

                    return true;
                } catch (JSONException e) {
                    GPLog.pushLog("[onActivityResult] Failed to verify to purchase.");
                    RALVATIX.getMainListener().didFinishedBilling(-1);
                    e.printStackTrace();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                GPLog.pushLog("[onActivityResult] canceled to purchase.");
                RALVATIX.getMainListener().didFinishedBilling(-2);
            }
        } else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            GPLog.pushLog("[onActivityResult] canceled to purchase.(BILLING_RESPONSE_RESULT_USER_CANCELED)");
            RALVATIX.getMainListener().didFinishedBilling(-2);
        } else {
            RALVATIX.getMainListener().didFinishedBilling(-1);
        }

        return true;
    }
}
