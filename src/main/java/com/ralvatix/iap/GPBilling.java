/*
 * Front end for in-app purchases that chooses between the Google path (GPGoogleIAP) and the
 * OneStore path (GPOnestoreIAP) from RALVATIX's store flags. It keeps the current purchase's
 * details in static fields that the Google path fills in. A one-time purchase first asks
 * GPPlatformAPI.initPurchase and opens the store only on response 0; a subscription goes to the
 * store directly. Both clear the previous purchase fields and set billingType, 1 for one-time and
 * 2 for subscription, which GPGoogleIAP reads to choose "inapp" or "subs". Results reach the app
 * through the main listener's didFinishedBilling: 0 on verified success and non-zero otherwise.
 */
package com.ralvatix.iap;

import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* 상점 클래스
* - 구글 상점과 원스토어 지원
*/
public class GPBilling {

    /**
     * The string fields up to paymentKey are reset by clearBillingInfo at the start of each
     * purchase or subscription. billingType and the restore lists are not reset there.
     */
    public static String packageName = "";
    /** 구글 플레이 상품 아이디 값 */
    public static String productID = "";
    /** 구글 플레이 상품 가격 값 */
    public static String productPrice = "";
    /** 구글 플레이 상품 화폐 값 */
    public static String productCurrency = "";
    /** 구매 완료된 데이터 */
    public static String purchaseReceipt = "";
    /** 구매 완료된 데이터 서명 */
    public static String purchaseSignature = "";
    /** 구매 토큰 */
    public static String purchaseToken = "";
    /** 구매 아이디 */
    public static String purchaseTransactionID = "";
    /** 결재 키 */
    public static String paymentKey = "";

    /** 인앱 타입 */
    public static int billingType = 1;

    public static ArrayList<String> restorePurchaseIds = null;
    public static ArrayList<String> restoreProductIds = null;

    /**
     * With isSupportAllStores set, both stores are initialised; otherwise only the one that
     * isGoogleStore selects.
     */
    public static void initIAP() {
        if (RALVATIX.isSupportAllStores) {
            GPGoogleIAP.initIAP();
            GPOnestoreIAP.initIAP();
            return;
        }

        if (RALVATIX.isGoogleStore()) {
            GPGoogleIAP.initIAP();
        }
        else {
            GPOnestoreIAP.initIAP();
        }
    }

    /**
     * Only the OneStore path has a teardown step here; for the Google store this does nothing.
     */
    public static void finishIAP() {
        if (RALVATIX.isGoogleStore() == false) {
            GPOnestoreIAP.finishIAP();
        }
    }

    /**
    * 상품 구매하기
    *
    * @param productID
    *            구매할 상품 아이디
    */
    public static void purchaseItem(final String productID) {
        GPPlatformAPI.sendLog("Billing", "[purchaseItem] productID : "+productID, null);
        
        // Clearing first stops receipt, token or price data from an earlier purchase from being
        // sent with this one.
        clearBillingInfo();

        billingType = 1;
        
        GPPlatformAPI.initPurchase(productID, new RALVATIX.GPCommonCodeListener() {
            @Override
            public void didReceivedResponse(int responseCode) {
                // Any non-zero code from initPurchase goes unchanged to didFinishedBilling, and
                // the store is never opened.
                if (responseCode == 0) {
                    if (RALVATIX.isGoogleStore())
                        GPGoogleIAP.purchaseItem(productID);
                    else
                        GPOnestoreIAP.purchaseItem(productID);
                }
                else {
                    RALVATIX.getMainListener().didFinishedBilling(responseCode);
                }
            }
        });
    }

    /**
    * 상품 구독하기
    *
    * @param productID
    *            구독할 상품 아이디
    */
    public static void subscribeItem(String productID) {
        // Unlike purchaseItem, this does not call initPurchase or send a log first.
        clearBillingInfo();
        
        billingType = 2;
        
        if (RALVATIX.isGoogleStore())
            GPGoogleIAP.purchaseItem(productID);
        else
            GPOnestoreIAP.purchaseItem(productID);
    }

    /**
    * 구매완료 검증하기
    *
    * @param productID
    *            구매완료 검증을 위한 상품 아이디
    */
    public static void verifyItem(String productID) {
        GPPlatformAPI.sendLog("Billing", "[verifyItem] productID : "+productID, null);
    
        // The productID parameter is only logged here. Server verification maps success to 0 and
        // failure to -1 for didFinishedBilling.
        GPPlatformAPI.verifyItem(new RALVATIX.GPCommonListener() {
            @Override
            public void didSuccessed() {
                RALVATIX.getMainListener().didFinishedBilling(0);
            }
            @Override
            public void didFailed() {
                RALVATIX.getMainListener().didFinishedBilling(-1);
            }
        });
    }

    private static void clearBillingInfo() {
        packageName = "";
        productID = "";
        productPrice = "";
        productCurrency = "";
        purchaseReceipt = "";
        purchaseSignature = "";
        purchaseToken = "";
        purchaseTransactionID = "";
        paymentKey = "";
    }

    // get data

    /**
    * 모든 상품 정보 가져오기
    * - 상품 가격, 이름, 설명 등 모든 상품 정보를 가져온다.
    *
    * @param products
    *            모든 상품 정보를 가져오기 위한 상품 아이디 정보들
    */
    public static void getAllProducts(String products) {
        // For Google, the server's response is a JSON array whose objects' "marketProductKey"
        // values become the id list for GPGoogleIAP.getAllProducts. Other stores pass the raw
        // product string with a null listener.
        if (RALVATIX.isGoogleStore()) {
            GPPlatformAPI.getAllProductsWithStore(products, new RALVATIX.GPCommonResopnseListener() {
                @Override
                public void didReceivedResponse(String response) {
                    GPLog.pushLog("[getAllProducts] response : "+response);
                    
                    ArrayList<String> productIDList = new ArrayList<String>();
                    JSONArray jsonArray;
                    try {
                        jsonArray = new JSONArray(response);

                        for (int i=0;i<jsonArray.length();i++) {
                            JSONObject object = (JSONObject) jsonArray.get(i);
                            String productKey = object.getString("marketProductKey");
                            
                            GPLog.pushLog("[getAllProducts] productKey : "+productKey);
                            
                            productIDList.add(productKey);
                        }
                        
                        GPGoogleIAP.getAllProducts(productIDList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        else {
            GPPlatformAPI.getAllProducts(products, null);
        }
    }
}
