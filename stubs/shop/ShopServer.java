/*
 * Stand-in for the shop's server, which can't be had here: a small working replacement that
 * answers the app's form posts on https://<host>/api/*.php at 127.0.0.1:443. The run points the
 * app's host names here (stubs/hosts) and trusts the certificate that tools/resources.sh makes.
 * It serves the menu and the settings from the data folder (stubs/data, or the property
 * shop.data, or what a test sets), keeps a cart per order_id in memory with totals from the
 * menu's prices, and takes or refuses orders.
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {

    /** The folder that menu.json and settings.json are read from, on every request. */
    public static File data = new File(System.getProperty("shop.data", "stubs/data"));

    private static HttpsServer server;
    private static final Map<String, Map<String, Integer>> carts = new HashMap<>();

    /** Starts the one server of this JVM, once; its key is the JVM's javax.net.ssl.keyStore. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/", ShopServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (!parts[0].isEmpty())
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), form);
        } catch (JSONException e) {
            reply = null;
        }
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON reply to a form posted to path, or null for a path that isn't served. */
    public static synchronized String answer(String path, Map<String, String> form) throws IOException, JSONException {
        String order_id = form.getOrDefault("order_id", "");
        String product_id = form.get("product_id");
        Map<String, Integer> cart = carts.getOrDefault(order_id, new LinkedHashMap<>());
        switch (path) {
            case "/api/menu.php":
                return read("menu.json");
            case "/api/settings.php":
                return read("settings.json");
            case "/api/add-to-cart.php": {
                JSONObject product = menu().get(product_id);
                boolean added = !order_id.isEmpty() && product != null && product.has("price");
                if (added) {
                    cart.merge(product_id, 1, Integer::sum);
                    carts.put(order_id, cart);
                }
                return new JSONObject().put("added_to_cart", added).toString();
            }
            case "/api/minus-from-cart.php": {
                Integer qty = cart.get(product_id);
                if (qty != null && qty > 1)
                    cart.put(product_id, qty - 1);
                else
                    cart.remove(product_id);
                return new JSONObject().put("cart_updated", qty != null).toString();
            }
            case "/api/delete-from-cart.php":
                return new JSONObject().put("cart_updated", cart.remove(product_id) != null).toString();
            case "/api/get-cart.php":
                return cart(cart).toString();
            case "/api/submit-order.php": {
                int error_code = !new JSONObject(read("settings.json")).getBoolean("is_open") ? 2
                        : cart.isEmpty() ? 1
                        : form.getOrDefault("c_name", "").isBlank() || form.getOrDefault("c_phone", "").isBlank() ? 3
                        : 0;
                if (error_code == 0)
                    carts.remove(order_id);
                return new JSONObject().put("order_submitted", error_code == 0).put("error_code", error_code).toString();
            }
            default:
                return null;
        }
    }

    /** The cart's lines (price: the line's amount) and totals, the discount by settings' discount_percent. */
    private static JSONObject cart(Map<String, Integer> cart) throws IOException, JSONException {
        Map<String, JSONObject> menu = menu();
        JSONArray cart_items = new JSONArray();
        BigDecimal subtotal = BigDecimal.ZERO;
        for (Map.Entry<String, Integer> line : cart.entrySet()) {
            JSONObject product = menu.get(line.getKey());
            BigDecimal amount = new BigDecimal(product.getString("price")).multiply(BigDecimal.valueOf(line.getValue()));
            subtotal = subtotal.add(amount);
            cart_items.put(new JSONObject().put("product_id", line.getKey()).put("name", product.getString("name"))
                    .put("qty", String.valueOf(line.getValue())).put("price", money(amount)));
        }
        BigDecimal percent = BigDecimal.valueOf(new JSONObject(read("settings.json")).optDouble("discount_percent", 0));
        BigDecimal discount = subtotal.multiply(percent).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        return new JSONObject().put("cart_items", cart_items).put("cart_subtotal", money(subtotal))
                .put("discount", money(discount)).put("cart_total", money(subtotal.subtract(discount)));
    }

    /** The menu's products by id; only those with a price can be put in a cart. */
    private static Map<String, JSONObject> menu() throws IOException, JSONException {
        Map<String, JSONObject> menu = new HashMap<>();
        JSONArray categories = new JSONObject(read("menu.json")).getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray products = categories.getJSONObject(i).getJSONArray("products");
            for (int j = 0; j < products.length(); j++)
                menu.put(products.getJSONObject(j).getString("id"), products.getJSONObject(j));
        }
        return menu;
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }
}
