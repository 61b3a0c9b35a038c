// Stand-in for the Weibo client's WeiboException.
package b;

public class w extends Exception {
    public w(String message) {
        super(message);
    }
}
