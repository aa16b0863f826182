/*
 * Polls a condition every 20 ms until it holds or the timeout passes. Between polls it runs the
 * main looper's due tasks, so work posted to the UI thread can make the condition true. The two
 * variants differ only in whether the paused looper clock is moved on by the real time elapsed.
 * Both default to a timeout of 20000 ms.
 */
package testsupport;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Waits for work that runs on other threads, running the main looper's tasks meanwhile. */
public final class Await {
    private Await() {}

    public static void until(String what, BooleanSupplier condition) {
        until(what, condition, 20000);
    }

    /** Waits with the main looper's paused clock standing still: only the tasks already due run. */
    public static void until(String what, BooleanSupplier condition, long timeoutMs) {
        await(what, condition, timeoutMs, false);
    }

    public static void untilInRealTime(String what, BooleanSupplier condition) {
        untilInRealTime(what, condition, 20000);
    }

    /**
     * Waits while letting the main looper's paused clock follow the real one, so that the messages posted with a delay
     * (the download manager's deletions, saves and progress, the player view's updates) come due meanwhile.
     */
    public static void untilInRealTime(String what, BooleanSupplier condition, long timeoutMs) {
        await(what, condition, timeoutMs, true);
    }

    private static void await(String what, BooleanSupplier condition, long timeoutMs, boolean clockFollows) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            if (clockFollows) {
                long now = System.currentTimeMillis();
                // Moves the looper clock by the real time since the previous poll, e.g. about 20
                // ms each round, so a message posted 100 ms ahead comes due after roughly five
                // rounds.
                ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
                last = now;
            } else {
                ShadowLooper.idleMainLooper();
            }
            sleep(20);
        }
        // One more idle after success runs whatever was posted as the condition turned true, so
        // callers see its follow-up work.
        ShadowLooper.idleMainLooper();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so the caller's thread still sees that
            // it was interrupted.
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
