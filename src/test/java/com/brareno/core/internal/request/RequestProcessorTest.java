/*
 * Checks three rules of RequestProcessor.send under Robolectric: where requests go, and how a bad
 * status and an unknown token fail. setUp calls ApiStandIn.shared() and then PPCore.init on the QA
 * server, and computes the QA HTTPS base URL that every test passes to send.
 */
package com.brareno.core.internal.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import com.brareno.core.ErrorCode;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiStandIn;

/**
 * The rules of the request layer that every call rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestProcessorTest {
    /**
     * Base URL of the QA host over HTTPS. It is set in setUp after PPCore.init and passed as the
     * last argument of every send.
     */
    String host;

    @Before
    public void setUp() {
        // The returned instance is discarded; the call runs only for its effect, and it comes
        // before PPCore.init.
        ApiStandIn.shared();
        PPCore.init(RuntimeEnvironment.getApplication(),
                new PPConfig(7102, PPConfig.ApiServer.QA, PPConfig.Country.KOR),
                new Handler(Looper.getMainLooper()), null);
        // Read after init, so the host is taken from the configuration init just set up.
        host = RequestProcessor.ApiHost.QA.getBaseUrl(RequestScheme.HTTPS);
    }

    @Test
    public void everySchemeGoesToTheConfiguredBaseUrl() {
        // The assertions show that getBaseUrl ignores both the scheme and the host: REAL over
        // HTTPS and QA over HTTP both equal this property.
        String base = System.getProperty(RequestProcessor.API_URL_PROPERTY);
        assertEquals(base, RequestProcessor.ApiHost.REAL.getBaseUrl(RequestScheme.HTTPS));
        assertEquals(base, RequestProcessor.ApiHost.QA.getBaseUrl(RequestScheme.HTTP));
        assertTrue(base.endsWith(RequestProcessor.ApiHost.TQ.getHost()));
    }

    @Test
    public void statusOtherThan200FailsWithRequestFailException() throws Exception {
        // NO_AUTH with an empty parameter map, so the request needs no token and only the path
        // decides the answer.
        CustomUrlRequest<String> req = new CustomUrlRequest<String>(RequestScheme.HTTPS, HttpMethod.GET,
                "/no/such/path", com.brareno.core.internal.request.dto.ApiAuthType.NO_AUTH);
        try {
            RequestProcessor.send(req, Util.<String, Object>newMap(), host);
            fail();
        } catch (RequestFailException e) {
            // The exception carries the HTTP status line, so a caller can read the code (404 here)
            // without parsing a body.
            assertEquals(404, e.getStatusLine().getStatusCode());
        }
    }

    @Test
    public void unknownTokenFailsWithTokenExpiredException() throws Exception {
        try {
            // member_id "@self" with an access token the server never issued.
            RequestProcessor.send(RequestFactory.MEMBER_INFO,
                    Util.<String, Object>newMap("member_id", "@self", "access_token", "gone"), host);
            fail();
        } catch (TokenExpiredException e) {
            assertEquals(ErrorCode.API_ERR_AUTH_TOKEN_EXPIRED, e.resultCode);
        }
    }
}
