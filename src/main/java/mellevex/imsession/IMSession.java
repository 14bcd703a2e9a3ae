package mellevex.imsession;

import mellevex.http.IMRequest;

import java.io.PrintWriter;

/** One page request: who is signed in, in which HTTP session, what was asked, and where the page goes. */
public class IMSession {
    public final String regID;
    public final String _sid;
    public final IMRequest request;
    public final PrintWriter out;

    public IMSession(String regID, String sid, IMRequest request, PrintWriter out) {
        this.regID = regID;
        this._sid = sid;
        this.request = request;
        this.out = out;
    }
}
