/*
 * Helpers for the splash screen's first-run flow. They read the game's start activity name from
 * the splash entry's manifest meta-data, check and request write-external-storage permission, and
 * copy the bundled Android asset folder to external storage. isFirstRun and copy_data share the
 * "notfirst" flag in the private "splash" preferences, so a run stops counting as first only after
 * a copy call returns.
 */
package cn.sellelin.littledog.copyassetsdata;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.renvodex.MainActivity;
import com.renvodex.v4_minify.a.CompatPermissions;

public class SUtils {

    /**
     * 从清单中SplashActivity的meta-data读取游戏启动Activity的类名
     */
    public static String getGameStartActivityName(Context context) {
        // A missing activity entry, or an entry with no meta-data (metaData is then null), ends in
        // the catch and yields null. A missing key also yields null, so callers must handle null.
        try {
            ComponentName splash = new ComponentName(context, SplashActivity.class);
            return context.getPackageManager().getActivityInfo(splash, PackageManager.GET_META_DATA)
                    .metaData.getString("game_start_activity");
        } catch (Exception e) {
            Log.e(MainActivity.TAG, e.toString());
            return null;
        }
    }

    public static boolean HasWriteExternalPermission(Context context) {
        return CompatPermissions.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请写存储卡权限，结果由SplashActivity.onRequestPermissionsResult的请求码1处理
     */
    public static void PermissionWriteExternal(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    /**
     * copy_data完成前返回true
     */
    public static boolean isFirstRun(Context context) {
        return !context.getSharedPreferences("splash", Context.MODE_PRIVATE).getBoolean("notfirst", false);
    }

    /**
     * assets/Android => ${SD}/Android，覆盖已有文件，完成后记下不再是第一次运行
     */
    public static void copy_data(Context context) {
        MainActivity.copyAssetsRecursively(context, "Android",
                Environment.getExternalStorageDirectory().getPath(), true);
        // commit writes synchronously, so the flag is stored before the next launch checks it.
        // Because it is set after the copy, a copy that throws leaves the next run counted as
        // first.
        context.getSharedPreferences("splash", Context.MODE_PRIVATE).edit().putBoolean("notfirst", true).commit();
    }
}
