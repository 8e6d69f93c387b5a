/*
 * Each public method builds a JSON body and hands it to request, and its callback judges the
 * reply. answerOf accepts only a JSON object whose code is 0, and report turns that into
 * didSuccessed or didFailed. State is shared through static fields. login writes the token into
 * RALVATIX's GPUser, and initPurchase writes GPBilling.paymentKey. verifyItem sends that key with
 * the other GPBilling purchase fields as they stand at call time.
 */
package com.ralvatix.interfaces;

import android.os.Handler;
import android.os.Looper;

import com.ralvatix.core.GPConfig;
import com.ralvatix.core.GPUser;
import com.ralvatix.iap.GPBilling;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
* 게임 플랫폼 서버 API
* - GPConfig.serverURL 로 JSON 을 POST 하고, 응답은 메인 스레드에서 리스너로 전달한다.
* - 실패한 요청은 빈 응답("")으로 전달된다.
*/
public class GPPlatformAPI {
    /** 배너 타입(1..7)별 위치 이름 */
    private static final String[] POSITION_NAMES = {"", "login", "main", "shop", "end", "ingame", "eventauto", "eventmanual"};

    public static void login(final RALVATIX.GPCommonListener listener) {
        // Captured before the request, so the token is written to this GPUser even if
        // RALVATIX.init replaces the user meanwhile.
        final GPUser user = RALVATIX.getUser();
        JSONObject body = body("provider", user.provider, "email", user.email, "uid", user.uid,
                "name", user.name, "pictureURL", user.pictureURL);
        request("/login", body, new RALVATIX.GPCommonResopnseListener() {
            @Override
            public void didReceivedResponse(String response) {
                JSONObject answer = answerOf(response);
                if (answer != null) {
                    // On a refused or failed answer the previous token is kept.
                    user.updateToken(answer.optString("token"));
                }
                report(listener, answer);
            }
        });
    }

    public static void sendLog(String tag, String message, final RALVATIX.GPCommonListener listener) {
        request("/log", body("tag", tag, "message", message), new RALVATIX.GPCommonResopnseListener() {
            @Override
            public void didReceivedResponse(String response) {
                report(listener, answerOf(response));
            }
        });
    }

    public static void logIAP(String code, String message, RALVATIX.GPCommonListener listener) {
        // Code and message join with a space: code "1" with message "User canceled" sends tag
        // "IAP" and message "1 User canceled".
        sendLog("IAP", code + " " + message, listener);
    }

    /**
    * 결제 시작: 서버 코드(0 이면 진행)를 전달하고, 결제 키를 GPBilling.paymentKey 에 저장한다.
    */
    public static void initPurchase(String productID, final RALVATIX.GPCommonCodeListener listener) {
        request("/purchase/init", body("productID", productID), new RALVATIX.GPCommonResopnseListener() {
            @Override
            public void didReceivedResponse(String response) {
                // Stays -1 when the response is "", is not JSON or lacks an integer code, because
                // getInt throws JSONException. The listener is called in every case, so it must
                // not be null.
                int code = -1;
                try {
                    JSONObject answer = new JSONObject(response);
                    code = answer.getInt("code");
                    // Stored for any parsed code, non-zero ones included. A missing key stores "".
                    GPBilling.paymentKey = answer.optString("paymentKey");
                } catch (JSONException e) {
                    GPLog.pushLog("[initPurchase] no answer : " + response);
                }
                listener.didReceivedResponse(code);
            }
        });
    }

    public static void verifyItem(final RALVATIX.GPCommonListener listener) {
        // Sends whatever the GPBilling fields hold right now. GPOnestoreIAP's onSuccess fills the
        // receipt fields just before its GPBilling.verifyItem call.
        JSONObject body = body("productID", GPBilling.productID, "paymentKey", GPBilling.paymentKey,
                "billingType", GPBilling.billingType, "packageName", GPBilling.packageName,
                "purchaseReceipt", GPBilling.purchaseReceipt, "purchaseSignature", GPBilling.purchaseSignature,
                "purchaseToken", GPBilling.purchaseToken, "purchaseTransactionID", GPBilling.purchaseTransactionID,
                "productPrice", GPBilling.productPrice, "productCurrency", GPBilling.productCurrency);
        request("/purchase/verify", body, new RALVATIX.GPCommonResopnseListener() {
            @Override
            public void didReceivedResponse(String response) {
                report(listener, answerOf(response));
            }
        });
    }

    /**
    * 상품 목록 (각 상품에 marketProductKey), JSON 배열 문자열. 실패하면 "".
    */
    public static void getAllProductsWithStore(String products, final RALVATIX.GPCommonResopnseListener listener) {
        request("/products", body("products", products), new RALVATIX.GPCommonResopnseListener() {
            @Override
            public void didReceivedResponse(String response) {
                JSONObject answer = answerOf(response);
                // A "data" value that is not a string, such as an array, is passed on in its
                // string form.
                listener.didReceivedResponse(answer == null ? "" : answer.optString("data"));
            }
        });
    }

    /**
    * 다른 스토어용 상품 목록: 리스너가 없으면 게임의 didFinishedGetAllProducts 로 전달한다.
    */
    public static void getAllProducts(String products, final RALVATIX.GPCommonResopnseListener listener) {
        getAllProductsWithStore(products, new RALVATIX.GPCommonResopnseListener() {
            @Override
            public void didReceivedResponse(String response) {
                // A null listener falls back to the main listener, which RALVATIX.init must have
                // set.
                if (listener != null) {
                    listener.didReceivedResponse(response);
                } else {
                    RALVATIX.getMainListener().didFinishedGetAllProducts(response);
                }
            }
        });
    }

    public static void requestBanner(int type, RALVATIX.GPCommonResopnseMessageListener listener) {
        requestBanner("/banner", type, listener);
    }

    public static void requestEventBanner(int type, RALVATIX.GPCommonResopnseMessageListener listener) {
        requestBanner("/banner/event", type, listener);
    }

    private static void requestBanner(String path, final int type, final RALVATIX.GPCommonResopnseMessageListener listener) {
        request(path, body("type", type), new RALVATIX.GPCommonResopnseListener() {
            @Override
            public void didReceivedResponse(String response) {
                // type indexes POSITION_NAMES directly, so it must be 0..7: type 3 gives "shop"
                // and type 0 gives "".
                String msg = POSITION_NAMES[type];
                // On success the whole JSON response is passed on, not just one field. A failure
                // passes "" with the same position name.
                listener.didReceivedResponse(answerOf(response) == null ? "" : response, msg);
            }
        });
    }

    private static JSONObject body(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            // Arguments alternate key then value, and every key must be a String. The test i + 1 <
            // length drops an unpaired last argument, so five arguments make two pairs and the
            // fifth is ignored.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // A failed put keeps the pairs added so far, and the partly filled object is still
            // sent.
            e.printStackTrace();
        }
        return object;
    }

    /** code 가 0 인 응답이면 그 객체, 아니면 null */
    private static JSONObject answerOf(String response) {
        try {
            JSONObject answer = new JSONObject(response);
            // A missing code reads as -1. So {"code":0} returns the object, while {"code":3}, {}
            // and "" all give null.
            return answer.optInt("code", -1) == 0 ? answer : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static void report(RALVATIX.GPCommonListener listener, JSONObject answer) {
        if (listener == null) {
            return;
        }
        if (answer != null) {
            listener.didSuccessed();
        } else {
            listener.didFailed();
        }
    }

    /**
    * 백그라운드 스레드에서 POST 하고, 응답 본문(실패 시 "")을 메인 스레드에서 전달한다.
    */
    private static void request(final String path, final JSONObject body, final RALVATIX.GPCommonResopnseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays "" for a non-200 status or an IOException; this is how every failure
                // reaches the listener.
                String response = "";
                try {
                    // The URL is serverURL with path appended, so serverURL must be set before any
                    // call. A malformed result throws MalformedURLException, an IOException, and
                    // so also ends as "".
                    HttpURLConnection connection = (HttpURLConnection) new URL(GPConfig.serverURL + path).openConnection();
                    // Each timeout is 10000 ms, so a dead server can hold this thread about 10 s
                    // to connect and 10 s per read.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();

                    // readLine strips line breaks, so a multi-line body arrives joined into one
                    // line, which JSON parsing tolerates.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        StringBuilder builder = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        reader.close();
                        response = builder.toString();
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    GPLog.pushLog("[GPPlatformAPI] " + path + " failed : " + e);
                }

                final String result = response;
                // The listener is called without a null check, so every caller must pass one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.didReceivedResponse(result);
                    }
                });
            }
        }).start();
    }
}
