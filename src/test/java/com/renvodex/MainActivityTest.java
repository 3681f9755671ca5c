/*
 * Robolectric tests of the launcher activity. On a first run it unpacks app data, writes files
 * under external Android/data and the obb folder, deletes a stale obb file and starts the splash
 * activity. Later runs skip the unpack, and a failed unpack is repeated on the next run. Other
 * tests cover the all-files-access settings request with code 512, a permission check task
 * reporting granted permissions, and the Android/data document tree: finding the package folder,
 * opening the picker with code 1024, and creating the folder in a picked tree. TreeProvider plays
 * the system documents provider in those tests.
 */
package com.renvodex;

import static com.Jaldanex.cardFall.Start.PACKAGE;
import static com.Jaldanex.cardFall.Start.awaitStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;

import cn.sellelin.littledog.copyassetsdata.SplashActivity;
import com.renvodex.v4_minify.a.PermissionCheckTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tree URI for primary:Android/data as the external storage documents provider names it; %3A
     * and %2F are the encoded colon and slash.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";

    private final File data = new File("/data/data/" + PACKAGE + "/data.txt");
    private final File obb = new File("/sdcard/Android/obb/" + PACKAGE + "/main.1." + PACKAGE + ".obb");
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Adds an external storage directory so the activity's writes to external paths have
        // somewhere to land.
        ShadowEnvironment.addExternalDir("sdcard");
        // The expected outputs are removed before each test so an earlier test's files cannot
        // satisfy the existence checks. The obb folder is deleted after its file because
        // File.delete removes a directory only when it is empty.
        data.delete();
        obb.delete();
        obb.getParentFile().delete();
    }

    private void setAllFilesAccess(int mode) {
        // In these tests, MODE_ERRORED makes the activity treat all-files access as withheld and
        // ask for it, while MODE_ALLOWED lets it go on.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), PACKAGE, mode);
    }

    private static void assertSplashStartedBy(MainActivity activity) throws InterruptedException {
        Intent next = awaitStartedActivity(activity);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunUnpacksDataChecksObbAndStartsSplash() throws Exception {
        // A leftover file in the obb directory under another name, which the first run is expected
        // to remove.
        File oldObb = new File(app.getObbDir(), "old.obb");
        Files.write(oldObb.toPath(), new byte[]{1});

        assertSplashStartedBy(Robolectric.buildActivity(MainActivity.class).setup().get());

        assertTrue(data.exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/extdata.txt").exists());
        assertTrue(obb.exists());
        assertFalse(oldObb.exists());
    }

    @Test
    public void laterRunUnzipsNothing() throws Exception {
        // Setting notfirst in the "savegame" preferences marks the unpack as done, so no data file
        // should appear.
        app.getSharedPreferences("savegame", Context.MODE_PRIVATE).edit().putBoolean("notfirst", true).commit();

        assertSplashStartedBy(Robolectric.buildActivity(MainActivity.class).setup().get());

        assertFalse(data.exists());
    }

    @Test
    public void unzipIsRepeatedOnTheNextRunWhenItFailed() throws Exception {
        assertTrue(data.mkdirs()); // a folder stands where data.txt is to be written

        // The first launch cannot write data.txt because a folder is in the way. Deleting that
        // folder lets the second launch, which still counts as first, unpack it as a regular file.
        assertSplashStartedBy(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(data.delete());
        assertSplashStartedBy(Robolectric.buildActivity(MainActivity.class).setup().get());

        assertTrue(data.isFile());
    }

    @Test
    public void allFilesAccessIsAskedForAndItsResultLaunches() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.intent.getAction());
        // While the settings screen has sent no result, the activity starts nothing, so the wait
        // returns null.
        assertEquals(512, asked.requestCode);
        assertNull(awaitStartedActivity(activity));

        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // The mode is switched to allowed before the result is delivered, matching the state the
        // settings screen would leave behind.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertSplashStartedBy(activity);
    }

    @Test
    public void grantedPermissionsReportedByCheckTaskLaunch() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(permissions);

        // The task is posted to the main looper with the activity and code 512.
        // awaitStartedActivity idles that looper, which runs the task before the check.
        new Handler(Looper.getMainLooper()).post(new PermissionCheckTask(permissions, activity, 512));

        assertSplashStartedBy(activity);
    }

    @Test
    public void dataTreeAccessLooksForThePackageFolderElseOpensThePicker() throws Exception {
        Robolectric.setupContentProvider(TreeProvider.class, "com.android.externalstorage.documents");
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivityForResult(); // the all-files settings screen

        // A tree holding only another package's folder makes the lookup fail, so the method
        // returns false and opens the tree picker with the given request code.
        TreeProvider.child = "other.package";
        assertFalse(MainActivity.requestDocumentTreeAccess(activity, 1024, 0));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(1024, picker.requestCode);

        TreeProvider.child = PACKAGE;
        // With the package folder present, the method returns true and starts no picker.
        assertTrue(MainActivity.requestDocumentTreeAccess(activity, 1024, 0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickedDataTreeGetsThePackageFolderAndLaunches() throws Exception {
        Robolectric.setupContentProvider(TreeProvider.class, "com.android.externalstorage.documents");
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TreeProvider.created = null;

        // The picked result carries read and write grant flags, as a picker result would.
        Intent picked = new Intent().setData(Uri.parse(TREE))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.onActivityResult(1024, Activity.RESULT_OK, picked);

        // The activity asked the provider, through call, to create a folder named after the
        // package in the picked tree.
        assertEquals(PACKAGE, TreeProvider.created);
        assertSplashStartedBy(activity);
    }

    /** The Android/data tree of the system's documents provider, holding one child folder. */
    public static class TreeProvider extends ContentProvider {
        /**
         * Name of the single child returned for a children listing; static so tests can set it
         * before the provider is queried.
         */
        static String child;
        /**
         * Display name from the last call. It is static and outlives a test, so tests reset it
         * before use.
         */
        static String created;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each row holds one value for the first projected column: a document ID for a
            // children listing, otherwise a display name.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().endsWith("/children")) {
                // Child document IDs take the primary:path form, so this child sits directly under
                // Android/data.
                cursor.addRow(new Object[]{"primary:Android/data/" + child});
            } else {
                String id = DocumentsContract.getDocumentId(uri);
                // The display name is the text after the last slash of the document ID; for
                // example, primary:Android/data/x gives x.
                cursor.addRow(new Object[]{id.substring(id.lastIndexOf('/') + 1)});
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only the display name is read from the extras. Method and argument are ignored, so
            // every call is handled as a folder creation.
            created = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            // The returned URI is the new folder's document URI inside the tree, with the name
            // appended to the encoded Android/data ID.
            out.putParcelable(DocumentsContract.EXTRA_URI, Uri.parse(TREE + "/document/primary%3AAndroid%2Fdata%2F" + created));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
