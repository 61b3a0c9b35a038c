/*
 * Sets up every UI test. start resets the shared ApiStandIn, registers the game under APP_ID, and
 * initialises the SDK with a main-looper Handler, so answers arrive only when a test idles that
 * looper. await is the one pump: it alternates idling with checking a condition, up to a
 * fifteen-second wall-clock limit. call and callFailing give an asynchronous job a Result as its
 * ApiCallback, wait until onSuccess or onError has filled it, and then return the value or the
 * error.
 */
package com.brareno.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.ApiCallback;
import com.brareno.core.PPConfig;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.ApiStandIn;

/**
 * Starts the SDK as a game does (PPImpl.initialize against the API stand-in) and waits for the
 * answers that come back on the main looper.
 */
public final class SdkTestSupport {
    /**
     * The game id every test registers, which other tests use to attach achievements, banners,
     * counties and cover views to this game.
     */
    public static final long APP_ID = 7001;

    private SdkTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh stand-in with the game registered, and the SDK initialised on it. */
    public static PP start(PPDelegate delegate, PPConfig.OptionalConfig options) {
        ApiStandIn api = ApiStandIn.shared();
        // Reset first so that data from an earlier test never reaches this one.
        api.reset();
        api.addApp(APP_ID, "Ray", context().getPackageName());
        PPConfig config = new PPConfig(APP_ID, PPConfig.ApiServer.REAL, PPConfig.Country.KOR, false, options);
        // Callbacks are posted to this main-looper Handler and run only while a test idles the
        // looper, which await does.
        return PPImpl.initialize(config, delegate, context(), new Handler(Looper.getMainLooper()));
    }

    /** Initialises the SDK and logs in as the device's member (auto-login). */
    public static PP startLoggedIn(PPDelegate delegate, PPConfig.OptionalConfig options) {
        PP pp = start(delegate, options);
        pp.autoLogin();
        // Returns only once logged in; otherwise await throws after its timeout.
        await(pp::isLoggedIn2);
        return pp;
    }

    public static void await(BooleanSupplier done) {
        // The limit is fifteen seconds of real time, not looper time, because the work being
        // waited on may run on other threads.
        long end = System.currentTimeMillis() + 15000;
        while (!holds(done)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle() runs the main-looper tasks that are already due. The short sleep that follows
            // gives worker threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle, so tasks posted alongside the event that made the condition true also run
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A condition on a screen that is still being built (a list with no adapter yet) does not hold yet. */
    private static boolean holds(BooleanSupplier done) {
        try {
            return done.getAsBoolean();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** Runs a job with a callback and returns what reached onSuccess; an onError is thrown. */
    public static <T> T call(Consumer<ApiCallback<T>> job) {
        Result<T> r = start(job);
        await(r::done);
        if (r.error != null) {
            // An unchecked error is rethrown as it is; a checked one is wrapped, since call
            // declares no exceptions.
            throw r.error instanceof RuntimeException ? (RuntimeException) r.error : new RuntimeException(r.error);
        }
        return r.value;
    }

    /** Runs a job and returns what reached onError. */
    public static <T> Throwable callFailing(Consumer<ApiCallback<T>> job) {
        Result<T> r = start(job);
        await(r::done);
        if (r.error == null) {
            // A job that succeeds when a failure was expected fails the test and shows the value
            // it got.
            throw new AssertionError("expected an error, got " + r.value);
        }
        return r.error;
    }

    /**
     * Nothing waits here; the caller must await r.done before reading value or error.
     */
    public static <T> Result<T> start(Consumer<ApiCallback<T>> job) {
        Result<T> r = new Result<T>();
        job.accept(r);
        return r;
    }

    public static class Result<T> implements ApiCallback<T> {
        public T value;
        public Throwable error;
        public boolean succeeded;
        public int alreadyRunning;

        boolean done() {
            // onAlreadyRunning only counts and never ends a wait, so a job that only reports
            // "already running" makes await time out.
            return succeeded || error != null;
        }

        @Override
        public void onPrepare() {
        }

        @Override
        public void onSuccess(T result) {
            value = result;
            succeeded = true;
        }

        @Override
        public void onError(Throwable t) {
            error = t;
        }

        @Override
        public void onAlreadyRunning() {
            alreadyRunning++;
        }
    }
}
