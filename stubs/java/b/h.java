// Stand-in for the Weibo client's token holder: keeps the request token and access token of the sign-in.
package b;

import b.a.a_2;
import b.a.j;

public class h {
    private static final h instance = new h();

    private j requestToken;
    private a_2 accessToken;

    public static h a() {
        return instance;
    }

    public void a(j token) {
        requestToken = token;
    }

    public j b() {
        return requestToken;
    }

    public void a(a_2 token) {
        accessToken = token;
    }
}
