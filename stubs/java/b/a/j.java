// Stand-in for the Weibo client's OAuth1 RequestToken: its authorize URL and the exchange of a verifier.
package b.a;

import android.net.Uri;

import b.w;

public class j {
    private final String token;
    private final String callbackUrl;

    public j(String consumerKey, String callbackUrl) {
        this.callbackUrl = callbackUrl;
        this.token = "rt" + Integer.toHexString((consumerKey + "|" + callbackUrl).hashCode());
    }

    /** Authorize page URL; the page returns to the callback with oauth_token and oauth_verifier. */
    public String d() {
        return "https://api.t.weibo.example/oauth/authorize?oauth_token=" + token
                + "&oauth_callback=" + Uri.encode(callbackUrl);
    }

    public a_2 b(String verifier) throws w {
        if (verifier == null || verifier.length() == 0) {
            throw new w("oauth_verifier missing");
        }
        return new a_2("at." + verifier, Integer.toHexString((token + "|" + verifier).hashCode()));
    }
}
