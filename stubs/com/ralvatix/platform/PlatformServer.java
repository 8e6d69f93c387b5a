/*
 * Every request gets HTTP status 200, so an outcome shows only in the JSON "code". Payment keys
 * and log lines are kept in memory for the server's lifetime and are shared by all callers.
 */
package com.ralvatix.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game platform server that GPPlatformAPI calls: a small HTTP server on a free
 * loopback port of this machine. Each request is a JSON object POSTed to a path; each answer is a
 * JSON object whose "code" is 0 on success. Products, banners and the event banner come from a JSON
 * data file (stubs/platform-data.json is one), read again on every request:
 * {"products": [{"marketProductKey", "title", ...}], "banners": {"<type>": [banner objects]},
 *  "event": {"direction", "linkUrl", "showAuto"}}.
 */
public class PlatformServer {
    private static final int CODE_OK = 0;
    private static final int CODE_BAD_REQUEST = 400;
    private static final int CODE_REFUSED = 401;
    private static final int CODE_NOT_FOUND = 404;

    private final File dataFile;
    private final HttpServer server;
    /** payment key -> the product it was given for, until a verify uses it */
    private final Map<String, String> paymentKeys = new ConcurrentHashMap<String, String>();
    private final List<String> logs = new CopyOnWriteArrayList<String>();

    public PlatformServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        server.start();
    }

    /** The base URL to give GPConfig.serverURL. */
    public String getURL() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The log lines that the SDK sent (sendLog, logIAP), oldest first. */
    public List<String> getLogs() {
        return logs;
    }

    public void stop() {
        server.stop(0);
    }

    private void respond(HttpExchange exchange) throws IOException {
        String answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath(), request, data).toString();
        } catch (JSONException e) {
            answer = "{\"code\":" + CODE_BAD_REQUEST + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject answer(String path, JSONObject request, JSONObject data) throws JSONException {
        switch (path) {
            case "/login":
                if (request.optString("uid").isEmpty()) {
                    return code(CODE_REFUSED);
                }
                return code(CODE_OK).put("token", UUID.randomUUID().toString());
            case "/log":
                logs.add(request.optString("tag") + " " + request.optString("message"));
                return code(CODE_OK);
            case "/purchase/init": {
                String productID = request.optString("productID");
                if (findProducts(data, Arrays.asList(productID)).length() == 0) {
                    return code(CODE_NOT_FOUND);
                }
                String paymentKey = UUID.randomUUID().toString();
                paymentKeys.put(paymentKey, productID);
                return code(CODE_OK).put("paymentKey", paymentKey);
            }
            case "/purchase/verify":
                return code(isValidPurchase(request) ? CODE_OK : CODE_REFUSED);
            case "/products": {
                String products = request.optString("products").trim();
                return code(CODE_OK).put("data", findProducts(data, products.isEmpty() ? null : Arrays.asList(products.split("\\s*,\\s*"))));
            }
            case "/banner": {
                JSONObject banners = data.optJSONObject("banners");
                JSONArray list = banners == null ? null : banners.optJSONArray(request.optString("type"));
                return code(CODE_OK).put("data", list == null ? new JSONArray() : list);
            }
            case "/banner/event": {
                JSONObject event = data.optJSONObject("event");
                return event == null ? code(CODE_NOT_FOUND) : code(CODE_OK).put("data", event);
            }
            default:
                return code(CODE_NOT_FOUND);
        }
    }

    /**
     * A purchase is accepted with a receipt that names its product; a one-time item (billingType 1)
     * also needs the payment key that initPurchase gave for that product, once.
     */
    private boolean isValidPurchase(JSONObject request) {
        String productID = request.optString("productID");
        try {
            JSONObject receipt = new JSONObject(request.optString("purchaseReceipt"));
            if (!receipt.optString("productId").equals(productID)) {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
        if (request.optInt("billingType", 1) != 1) {
            return true;
        }
        return productID.equals(paymentKeys.remove(request.optString("paymentKey")));
    }

    /** The data file's products whose marketProductKey is in keys (all of them when keys is null). */
    private static JSONArray findProducts(JSONObject data, List<String> keys) {
        JSONArray found = new JSONArray();
        JSONArray products = data.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (keys == null || keys.contains(product.optString("marketProductKey"))) {
                found.put(product);
            }
        }
        return found;
    }

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }
}
