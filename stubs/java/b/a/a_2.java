// Stand-in for the Weibo client's OAuth1 AccessToken (b() token, a() secret).
package b.a;

public class a_2 {
    private final String token;
    private final String secret;

    public a_2(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public String b() {
        return token;
    }

    public String a() {
        return secret;
    }
}
