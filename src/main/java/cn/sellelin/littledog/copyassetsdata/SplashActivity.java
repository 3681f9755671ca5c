package cn.sellelin.littledog.copyassetsdata;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.adkiller.AdKillerBootstrap;
import com.was.m.RewardManager;

/**
 * On start this activity gets write access to external storage, copies data on first run, then
 * starts the game activity named by SUtils and finishes itself.
 */
public class SplashActivity extends Activity {

    private boolean m_bDataIsCopy = false;
    /**
     * Message codes: 0 starts the game once the copy is flagged done, 1 runs the copy, 2 asks for
     * permission. The handler belongs to the thread that builds the activity, so these cases run
     * on the main thread.
     */
    private Handler m_SplashActivityHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A message 0 that arrives before the copy is flagged done does nothing.
                    if (true == m_bDataIsCopy) {
                        String strActivityName = SUtils.getGameStartActivityName(SplashActivity.this);

                        Intent intent = new Intent();

                        intent.setClassName(getPackageName(), strActivityName);

                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);

                        finish();
                    }
                    break;
                case 1:
                    copyData();
                    break;
                case 2:
                    SUtils.PermissionWriteExternal(SplashActivity.this);
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AdKillerBootstrap.initialize(this);

        RewardManager.onCreate(this);
        super.onCreate(savedInstanceState);
        // 判断是否获得了写存储卡权限
        if (true == SUtils.HasWriteExternalPermission(SplashActivity.this))
        {
            m_SplashActivityHandler.sendEmptyMessage(1);
        } else {
            m_SplashActivityHandler.sendEmptyMessage(2);
        }
    }

    private void copyData() {
        if (true == SUtils.isFirstRun(SplashActivity.this)) {
            // The first-run copy runs on a worker thread, and the launch message is posted only
            // after it ends.
            new Thread() {
                public void run() {

                    super.run();

                    try {
                        SUtils.copy_data(SplashActivity.this);
                        m_bDataIsCopy = true;
                        // The game starts one second after the copy ends.
                        m_SplashActivityHandler.sendEmptyMessageDelayed(0, 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed copy still marks the data done and starts the game, so an error
                        // never leaves the splash screen stuck.
                        m_bDataIsCopy = true;
                        m_SplashActivityHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            }.start();

        } else {
            m_bDataIsCopy = true;
            m_SplashActivityHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int RequestCode, String[] Permissions, int[] GrantResults) {
        super.onRequestPermissionsResult(RequestCode, Permissions, GrantResults);

        switch(RequestCode) {
            case 1:
                // One message is sent for each returned permission entry. A denial asks again
                // while the system still offers the prompt, and otherwise goes on to the copy.
                for (int i = 0; i < Permissions.length; i++) {
                    String strPermissions = Permissions[i];
                    int iGrantResults = GrantResults[i];
                    if (strPermissions.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && iGrantResults == PackageManager.PERMISSION_GRANTED) {
                        // 申请权限成功
                        m_SplashActivityHandler.sendEmptyMessage(1);
                    } else {
                        // 申请权限失败：系统仍会询问时再次申请，否则(不再询问)继续
                        m_SplashActivityHandler.sendEmptyMessage(shouldShowRequestPermissionRationale(strPermissions) ? 2 : 1);
                    }
                }
                break;
        }
    }

}
