/*
 * Robolectric tests that drive PPCore against the shared ApiStandIn instance. setUp resets it,
 * registers the app under APP_ID with the test package name, and initialises PPCore with a
 * main-Looper Handler. Answers are posted on the main Looper, so each call is wrapped in a Result,
 * and await idles that Looper until onSuccess or onError marks it done. The tests check that
 * answers come back parsed into the models, and that failures arrive in onError as
 * ApiFailException with the expected codes.
 */
package com.brareno.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.model.AutologinCallback;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.RegisterResult;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.ApiStandIn;

/**
 * PPCore's calls go over HTTP through the RequestProcessor to the API stand-in and come back
 * parsed into the models.
 */
@RunWith(RobolectricTestRunner.class)
public class PPCoreTest {
    /**
     * The same id goes to addApp, PPConfig and the storage requests, so the app the requests name
     * is the one registered.
     */
    static final long APP_ID = 7101;

    PPCore core;

    @Before
    public void setUp() {
        ApiStandIn api = ApiStandIn.shared();
        // The instance is shared, so reset clears members and stored values left by earlier tests.
        api.reset();
        api.addApp(APP_ID, "Core", RuntimeEnvironment.getApplication().getPackageName());
        PPCore.init(RuntimeEnvironment.getApplication(),
                new PPConfig(APP_ID, PPConfig.ApiServer.REAL, PPConfig.Country.KOR),
                new Handler(Looper.getMainLooper()), null);
        core = PPCore.getInstance();
    }

    /** Runs the main looper until done holds (the answers are posted on it). */
    static void waitFor(BooleanSupplier done) {
        // There is a 15-second wall-clock limit. Each pass runs all queued main-Looper tasks, then
        // sleeps 5 ms so that work on other threads can progress before the next check.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T> Result<T> await(Result<T> r) {
        waitFor(() -> r.done);
        return r;
    }

    /**
     * Records the outcome of one callback. done is volatile, so the polling loop sees a write made
     * on any thread, and value and error are read only after done is true.
     */
    static class Result<T> extends ApiCallbackAdapter<T> {
        volatile boolean done;
        T value;
        Throwable error;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(Throwable t) {
            error = t;
            done = true;
        }
    }

    private RegisterResult register(String email, String nickname) {
        // The instance initializer of the anonymous Result makes the call with this as the
        // callback. The request starts as the object is built, and await then waits on it.
        Result<RegisterResult> reg = await(new Result<RegisterResult>() {
            {
                core.register(this, email, nickname, "secret1");
            }
        });
        // The error text is the assertion message, so a failed registration shows the server's
        // failure.
        assertNull(String.valueOf(reg.error), reg.error);
        return reg.value;
    }

    @Test
    public void registerThenStoredValueReadsBack() {
        RegisterResult reg = register("ann@mail.example", "Ann");
        assertEquals("Ann", reg.getMember().getNickname());
        // After registration the new member is also the logged-in member, with no separate login.
        assertEquals("ann@mail.example", core.getLoginMember().getEmail());
        assertTrue(core.isLoggedIn());

        Result<Boolean> saved = await(new Result<Boolean>() {
            {
                core.saveValueToStorage("stage", "12", Storage.StorageType.PRIVATE, this);
            }
        });
        assertEquals(Boolean.TRUE, saved.value);

        Result<Storage> read = await(new Result<Storage>() {
            {
                core.getValueFromStorage(Storage.StorageType.PRIVATE, 0L, "stage", this);
            }
        });
        assertEquals("12", read.value.getValue());
        // The stored value carries its owner, which must be the member just registered.
        assertEquals(reg.getMember().getMemberId(), read.value.getMemberId());
    }

    @Test
    public void compositeBatchAnswersEachItem() {
        RegisterResult reg = register("bo@mail.example", "Bo");
        await(new Result<Boolean>() {
            {
                core.saveValueToStorage("color", "red", Storage.StorageType.PRIVATE, this);
            }
        });

        CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);
        // Each item has a key, me or color, and its answer comes back under that key in the result
        // map.
        req.addReqItem(new CompositeReqItem("me", RequestFactory.MEMBER_INFO, Util.newMap("member_id", "@self")));
        req.addReqItem(new CompositeReqItem("color", RequestFactory.VALUE_FROM_STORAGE,
                Util.newMap("app_id", APP_ID, "key", "color", "storage_type", "PRIVATE")));
        // callers pass no outer params
        Result<Map<String, CompositeRespItem>> batch = await(new Result<Map<String, CompositeRespItem>>() {
            {
                core.executeCompositeReq(this, req, null);
            }
        });
        assertNull(String.valueOf(batch.error), batch.error);
        // getResultObject is already parsed into the model that matches the item's request type.
        MemberInfo me = (MemberInfo) batch.value.get("me").getResultObject();
        assertEquals(reg.getMember().getMemberId(), me.getMemberId());
        assertEquals("Bo", me.getNickname());
        Storage color = (Storage) batch.value.get("color").getResultObject();
        assertEquals("red", color.getValue());
    }

    @Test
    public void wrongPasswordReachesOnErrorAsApiFailException() {
        register("cy@mail.example", "Cy");
        Result<Object> login = await(new Result<Object>() {
            {
                // login returns a non-null value right away, even though the failure arrives later
                // through onError.
                assertNotNull(core.login(this, "cy@mail.example", "not-it", false, ""));
            }
        });
        assertTrue(String.valueOf(login.error), login.error instanceof ApiFailException);
        assertEquals(ErrorCode.API_ERR_AUTH_MEMBER, ((ApiFailException) login.error).resultCode);
    }

    @Test
    public void aFailedItemFailsTheWholeBatch() {
        register("di@mail.example", "Di");
        CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);
        req.addReqItem(new CompositeReqItem("me", RequestFactory.MEMBER_INFO, Util.newMap("member_id", "@self")));
        // This item asks for a key that was never saved and gives no storage_type. Its failure
        // must fail the whole batch with API_ERR_REQ_WRONG instead of returning the other item
        // alone.
        req.addReqItem(new CompositeReqItem("none", RequestFactory.VALUE_FROM_STORAGE,
                Util.newMap("app_id", APP_ID, "key", "never-saved")));
        Result<Object> batch = await(new Result<Object>() {
            {
                core.executeCompositeReq(this, req, null);
            }
        });
        assertTrue(String.valueOf(batch.error), batch.error instanceof ApiFailException);
        assertEquals(ErrorCode.API_ERR_REQ_WRONG, ((ApiFailException) batch.error).resultCode);
    }

    @Test
    public void autoLoginAfterLogoutAsksForThePasswordOfTheDevicesMember() {
        // The member id is kept before logout so it can be compared with what auto-login reports.
        long id = register("ed@mail.example", "Ed").getMember().getMemberId();
        await(new Result<Object>() {
            {
                core.logout(this);
            }
        });
        AtomicReference<String[]> asked = new AtomicReference<String[]>();
        // Each callback records a distinct marker, so a failed assert shows which path was taken.
        // Only onPasswdNeeded records the values the asserts expect.
        core.autoLogin(new AutologinCallback() {
            public void onLoginSuccess(com.brareno.core.model.Member member) {
                asked.set(new String[]{"logged in"});
            }

            public void onAdultAuthRequired(com.brareno.core.model.Member member) {
                asked.set(new String[]{"adult"});
            }

            public void onPasswdNeeded(String uuid, String minMemberSrl, String maxMemberSrl) {
                asked.set(new String[]{uuid, minMemberSrl, maxMemberSrl});
            }

            public void onFail(Throwable throwable) {
                asked.set(new String[]{String.valueOf(throwable)});
            }

            public void onFailedToCertifyAdultPmang() {
            }

            public void onMemberMergeNeeded(String uuid, String encMemberSrl, String pushToken) {
                asked.set(new String[]{"merge"});
            }
        }, "");
        // autoLogin takes no Result, so the wait polls the reference that whichever callback fires
        // sets.
        waitFor(() -> asked.get() != null);
        // Expected: the uuid is the core's UDID, minMemberSrl is the id registered above, and the
        // member stays logged out.
        assertEquals(core.getUdid(), asked.get()[0]);
        assertEquals(String.valueOf(id), asked.get()[1]);
        assertTrue(!core.isLoggedIn());
    }
}
