// Stands for the platform server's carrier-billing checkout (/mop/{type}/{id}/checkout): it accepts a payment only when the carrier-billing stand-in completed it.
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

import kr.co.sysavex.MopLib.CarrierBillingStandIn;

/**
 * Hung on the API stand-in under "/mop/". The member must be logged in (its token is checked with the
 * API stand-in), the carrier's auth key (mop_tid) must be a completed carrier payment, and each auth
 * key checks out once.
 */
public final class CarrierCheckout implements HttpHandler {
    private final Set<String> checkedOut = new HashSet<String>();

    private static boolean installed;

    /** Hangs the checkout on the shared API stand-in (once). */
    public static synchronized void install() {
        if (!installed) {
            ApiStandIn.shared().route("/mop/", new CarrierCheckout());
            installed = true;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        ApiStandIn.parseForm(new String(ApiStandIn.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        ApiStandIn.parseForm(ex.getRequestURI().getRawQuery(), p);
        String token = p.containsKey("access_token") ? p.get("access_token") : ex.getRequestHeaders().getFirst("access_token");
        String reply;
        String mopTid = p.get("mop_tid") == null ? "" : p.get("mop_tid").trim();
        if (!ex.getRequestURI().getPath().endsWith("/checkout")) {
            reply = envelope(ErrorCode.API_ERR_REQ_WRONG, null);
        } else if (!loggedIn(token)) {
            reply = envelope(ErrorCode.API_ERR_AUTH_TOKEN_EXPIRED, null);
        } else if (!CarrierBillingStandIn.shared().isPaid(mopTid)) {
            reply = envelope(ErrorCode.API_ERR_NOT_EXIST_MEMBER_PAY_INFO, null);
        } else {
            synchronized (checkedOut) {
                reply = checkedOut.add(mopTid) ? envelope(ErrorCode.API_OK, "true")
                        : envelope(ErrorCode.API_ERR_ALREADY_HAVE_PRODUCT, null);
            }
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static String envelope(ErrorCode code, String value) {
        return "{\"result_code\":\"" + code.code + "\",\"result_msg\":\"" + code.code + "\""
                + (value == null ? "" : ",\"value\":" + value) + "}";
    }

    /** Whether the API stand-in knows the token (it answers the caller's own member info). */
    private static boolean loggedIn(String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        try {
            URL url = new URL(ApiStandIn.shared().baseUrl() + "/members/@self?access_token=" + URLEncoder.encode(token, "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            String body = new String(ApiStandIn.readAll(c.getInputStream()), StandardCharsets.UTF_8);
            return body.contains("\"result_code\":\"" + ErrorCode.API_OK.code + "\"");
        } catch (IOException e) {
            return false;
        }
    }
}
