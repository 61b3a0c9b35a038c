// Stand-in for the Weibo OAuth1 client (Weibo): request tokens are issued locally from the consumer key and callback.
package b;

import b.a.j;

public class v {
    public static String a = "YOUR_WEIBO_CONSUMER_KEY";
    public static String b_4 = "YOUR_WEIBO_CONSUMER_SECRET";

    public j a(String callbackUrl) throws w {
        String key = System.getProperty("weibo4j.oauth.consumerKey", a);
        if (callbackUrl == null || callbackUrl.length() == 0) {
            throw new w("callback url required");
        }
        return new j(key, callbackUrl);
    }
}
