package com.Jaldanex.cardFall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * The app's start: plays the host's part in Robolectric, starting the manifest's launcher activity,
 * allowing each storage prompt and following each started activity to the game's start activity.
 * Run with {@code mvn -B test -Dtest=Start}; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Also the folder name the tests expect under /data/data, Android/data and Android/obb.
     */
    public static final String PACKAGE = "com.Jaldanex.cardFall";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives Robolectric an external storage directory so paths under it can be written.
        ShadowEnvironment.addExternalDir("sdcard");
        // Null when the manifest has no launcher activity, which skips the loop.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        while (intent != null) {
            String name = intent.getComponent().getClassName();
            System.out.println("started " + name);
            // Passing the intent lets each activity read the extras of the one that started it.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                // Granted in the shadow first, so a recheck inside the callback also sees it
                // granted.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // One GRANTED per requested name; for example, two names give {GRANTED, GRANTED}.
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            intent = awaitStartedActivity(activity);
        }
        for (File root : new File[]{new File("/data/data/" + PACKAGE), Environment.getExternalStorageDirectory(),
                new File("/sdcard/Android/obb/" + PACKAGE)}) {
            // Files.walk throws if a root was never created. try-with-resources closes the stream.
            try (Stream<Path> files = Files.walk(root.toPath())) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("wrote " + file));
            }
        }
    }

    /**
     * Lets the activity's threads and delayed messages run until it starts another activity; returns
     * that activity's intent, or null when none is started within 10 s.
     * The permission prompt's own intent, which names no activity, is passed over.
     */
    public static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        // 100 rounds of 100 ms looper time give 10 s of virtual time but only about 1 s of real
        // sleep.
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                return started;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real pause lets background threads post their work before the next idle.
            Thread.sleep(10);
        }
        return null;
    }
}
