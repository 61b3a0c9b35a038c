// Stands for the platform server's stored-payment (card on file) service: /pay/payinfo and the password payment /pay/{app|vcash}/{product_id}.
package standin;

import com.brareno.core.ErrorCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hung on the API stand-in. A member has a payment method on file once the operator (a test) put
 * one there with cardOnFile; then /pay/payinfo answers "EXIST" and the password payment charges it
 * after the API stand-in confirmed the member's password, unless the member's monthly quota is used.
 * Everything else is looked up from the API stand-in itself (member, product, app).
 */
public final class StoredPayment implements HttpHandler {
    private static StoredPayment installed;
    private final Set<Long> cards = new HashSet<Long>();
    private final Set<Long> overMemberQuota = new HashSet<Long>();

    /** Hangs the service on the shared API stand-in (once) and forgets earlier cards. */
    public static synchronized StoredPayment install() {
        if (installed == null) {
            installed = new StoredPayment();
            ApiStandIn api = ApiStandIn.shared();
            api.route("/pay/payinfo", installed);
            api.route("/pay/app/", installed);
            api.route("/pay/vcash/", installed);
        }
        synchronized (installed) {
            installed.cards.clear();
            installed.overMemberQuota.clear();
        }
        return installed;
    }

    public synchronized void cardOnFile(long memberId) {
        cards.add(memberId);
    }

    /** The member has used up the monthly amount. */
    public synchronized void memberQuotaUsed(long memberId) {
        overMemberQuota.add(memberId);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        ApiStandIn.parseForm(new String(ApiStandIn.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        ApiStandIn.parseForm(ex.getRequestURI().getRawQuery(), p);
        if (!p.containsKey("access_token") && ex.getRequestHeaders().getFirst("access_token") != null) {
            p.put("access_token", ex.getRequestHeaders().getFirst("access_token"));
        }
        String path = ex.getRequestURI().getPath();
        String reply;
        String me = get("/members/@self", p.get("access_token"));
        Matcher id = Pattern.compile("\"member_id\":(\\d+)").matcher(me);
        if (!id.find()) {
            reply = envelope(ErrorCode.API_ERR_AUTH_TOKEN_EXPIRED, null);
        } else if (path.equals("/pay/payinfo")) {
            reply = payinfo(Long.parseLong(id.group(1)), p);
        } else {
            reply = pay(Long.parseLong(id.group(1)), p);
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private synchronized String payinfo(long member, Map<String, String> p) throws IOException {
        String app = p.get("app_id");
        String product = value(get("/product/" + ("vcash".equals(p.get("product_type")) ? "vcash/" : "app/") + app + "/"
                + p.get("product_id"), p.get("access_token")));
        Matcher title = Pattern.compile("\"app_title\":(\"[^\"]*\")").matcher(get("/apps/" + app, p.get("access_token")));
        String value = "{\"result\":\"" + (cards.contains(member) ? "EXIST" : "NONE") + "\",\"app_name\":"
                + (title.find() ? title.group(1) : "null") + ",\"product\":" + product + ",\"product_id\":"
                + p.get("product_id") + ",\"quota_app\":\"N\",\"quota_member\":\""
                + (overMemberQuota.contains(member) ? "Y" : "N") + "\"}";
        return envelope(ErrorCode.API_OK, value);
    }

    private synchronized String pay(long member, Map<String, String> p) throws IOException {
        if (!cards.contains(member)) {
            return envelope(ErrorCode.API_ERR_NOT_EXIST_MEMBER_PAY_INFO, null);
        }
        String check = post("/accounts/passwd/check", "access_token=" + enc(p.get("access_token")) + "&passwd="
                + enc(p.get("passwd")));
        if (!check.contains("\"value\":true")) {
            return envelope(ErrorCode.API_ERR_AUTH_MEMBER, null);
        }
        if (overMemberQuota.contains(member)) {
            return envelope(ErrorCode.API_ERR_EXCEED_PAY_AMOUNT_MEMBER, null);
        }
        return envelope(ErrorCode.API_OK, "true");
    }

    private static String envelope(ErrorCode code, String value) {
        return "{\"result_code\":\"" + code.code + "\",\"result_msg\":\"" + code.code + "\""
                + (value == null ? "" : ",\"value\":" + value) + "}";
    }

    /** The "value" of an API stand-in reply, or null. */
    private static String value(String reply) {
        int i = reply.indexOf("\"value\":");
        return (i < 0 || !reply.contains("\"result_code\":\"API_OK\"")) ? "null"
                : reply.substring(i + "\"value\":".length(), reply.lastIndexOf('}'));
    }

    private static String get(String path, String token) throws IOException {
        URL url = new URL(ApiStandIn.shared().baseUrl() + path + "?access_token=" + enc(token));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        return new String(ApiStandIn.readAll(c.getInputStream()), StandardCharsets.UTF_8);
    }

    private static String post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiStandIn.shared().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(ApiStandIn.readAll(c.getInputStream()), StandardCharsets.UTF_8);
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
