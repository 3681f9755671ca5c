/*
 * Robolectric tests of the splash activity's flow. With write permission granted, it copies the
 * bundled data on the first run only, then starts the Unity activity and finishes. Without
 * permission, it asks with request code 1 and asks again after a denial while the rationale is
 * still shown. Once no rationale is offered, it starts the game without copying. The splash.txt
 * file on external storage shows whether the copy ran.
 */
package cn.sellelin.littledog.copyassetsdata;

import static com.Jaldanex.cardFall.Start.PACKAGE;
import static com.Jaldanex.cardFall.Start.awaitStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    private File copied;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The file the copy is expected to produce from the assets' Android folder. The tests
        // check for it to tell whether copying happened.
        copied = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/splash.txt");
    }

    private static void assertGameStartedBy(SplashActivity splash) throws InterruptedException {
        Intent next = awaitStartedActivity(splash);
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void copiesDataOnFirstRunOnlyThenStartsTheGame() throws Exception {
        shadowOf(app).grantPermissions(WRITE);

        assertGameStartedBy(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertTrue(copied.exists());

        // Removing the file lets the second launch show that it copies nothing, because the first
        // launch recorded the copy in the app's preferences, which persist within the test.
        copied.delete();
        assertGameStartedBy(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertFalse(copied.exists());
    }

    @Test
    public void asksForWritePermissionAgainUntilGranted() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(WRITE[0], asked.requestedPermissions[0]);

        // A rationale set to true makes the denial one the user may still reverse, which the
        // splash answers with a fresh request. Idling the main looper lets any posted work run
        // before the check.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE[0], true);
        splash.onRequestPermissionsResult(1, WRITE, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(splash).getLastRequestedPermission());
        assertFalse(copied.exists());

        shadowOf(app).grantPermissions(WRITE);
        splash.onRequestPermissionsResult(1, WRITE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertGameStartedBy(splash);
        assertTrue(copied.exists());
    }

    @Test
    public void startsTheGameWhenWritePermissionIsNoLongerAskedFor() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();

        // With no rationale set, the denial counts as final: the game starts and no second request
        // is made, as the assertSame check confirms.
        splash.onRequestPermissionsResult(1, WRITE, new int[]{PackageManager.PERMISSION_DENIED});

        assertGameStartedBy(splash);
        assertSame(asked, shadowOf(splash).getLastRequestedPermission());
    }
}
