package melsavan.mobiletrafficcontrol;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric. The app reads the date from the JVM's clock, which libfaketime (set
 * up in the pom) moves to what setDate writes. The app's Timers are stopped after each test, so a
 * screen or service of one test never runs in the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's phone reports -1 (unsupported) for sent bytes until told otherwise.
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(0);
    }

    @After
    @SuppressWarnings("removal")
    public void stopTimersAndClock() throws IOException {
        for (Thread thread : timerThreads()) {
            thread.stop();
        }
        Files.deleteIfExists(clockFile());
    }

    /**
     * Sets the clock to a date such as "2026-12-20 12:00:00", from where it runs on, and waits till
     * libfaketime has read it (it reads the file once a second).
     */
    static void setDate(String date) throws Exception {
        Path next = clockFile().resolveSibling("faketime.next");
        Files.write(next, ("@" + date + "\n").getBytes(StandardCharsets.UTF_8));
        Files.move(next, clockFile(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        long wanted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
        for (int i = 0; Math.abs(System.currentTimeMillis() - wanted) > 60000; i++) {
            if (i == 500) {
                fail("the clock did not move to " + date + ": is libfaketime installed?");
            }
            Thread.sleep(10);
        }
    }

    private static Path clockFile() {
        return Paths.get(System.getenv("FAKETIME_TIMESTAMP_FILE"));
    }

    /** The threads of the app's java.util.Timers. */
    static List<Thread> timerThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Waits until each Timer has run what was due and sleeps till its next turn, then runs what it posted. */
    static void awaitTimers() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            boolean busy = false;
            for (Thread thread : timerThreads()) {
                busy |= thread.getState() != Thread.State.TIMED_WAITING;
            }
            if (!busy) {
                shadowOf(getMainLooper()).idle();
                return;
            }
            Thread.sleep(20);
        }
        fail("a Timer did not finish its task");
    }

    /** Sets a plan the way the settings screen stores it. */
    SettingFields plan(int period, long limitMb, long usedMb) {
        SettingFields settingFields = new SettingFields(app);
        settingFields.setPeriod(period);
        settingFields.setMbValue(limitMb);
        settingFields.setMbUsed(usedMb);
        return settingFields;
    }
}
