package com.renvodex;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.renvodex.v4_minify.a.CompatPermissions;
import com.renvodex.v4_minify.a.PermissionCallback;
import com.renvodex.v4_minify.a.PermissionCheckTask;
import com.renvodex.v4_minify.c.TreeDocumentFile;
import com.renvodex.v4_minify.d.DialogHandler;
import com.renvodex.v4_minify.d.StorageScanTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Gets storage access in a way that depends on the API level, then initGame unpacks the bundled
 * archives on first run, reads the enter_name meta-data and starts a StorageScanTask on a
 * background thread.
 */
public class MainActivity extends Activity {


	/**
	 * These static fields stay null until initGame fills them.
	 */
	public  static ActivityInfo mInfo = null;
	public  static String  entername = null;
    public  static String packageName = null;
    public  static String TAG = "by_DEV";
    public  Handler  handler = new DialogHandler(this);
    
    /**
     * 申请存储权限
     */
	public void requestStoragePermissions() {
		// Android 11(API 30) 及以上
		if(Build.VERSION.SDK_INT >= 30){
			// On API 30 and above, without all-files access the settings screen opens with request
			// code 512, and onActivityResult carries on from there.
			if (!Environment.isExternalStorageManager()){
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				Uri uri = Uri.parse("package:" + getPackageName());
				intent.setData(uri);
				startActivityForResult(intent,512);
                Toast.makeText(MainActivity.this,"安卓11及以上系统需授权所有文件的管理权限", Toast.LENGTH_LONG).show();
                return;
			}else {
				//data目录
				if (!requestDocumentTreeAccess(this, 1024,1)) {
					return;
				}
			}
		}
		// Android 6.0(API 23) - Android 10(API 29)
		else if(Build.VERSION.SDK_INT >= 23){
			if(CompatPermissions.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					|| CompatPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				String[] str = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE };
				if (Build.VERSION.SDK_INT >= 23) {
					if (this instanceof PermissionCallback) {
						((PermissionCallback) this).onResult(512);
					}
					// The result arrives in onRequestPermissionsResult under 512. There a denial
					// ends the process.
					requestPermissions(str,512);
				} else if (this instanceof CompatPermissions.OnPermissionsResultCallback) {
					new Handler(Looper.getMainLooper()).post(new PermissionCheckTask(str, this, 512));
				}
				// Returning here makes initGame wait for the permission result.
				return;
			}
		}
		// This is reached below API 23, or when access is already granted.
		initGame();
	}
	
    
    public static ProgressDialog progressDialog = null;

	/**
	 * 检查apk中的.obb是否已存在于外部存储，不存在时删除obb目录中的旧文件
	 * @return obb已存在时为true
	 */
	public boolean prepareObb(){
		//获取obb路径
		String obb_fullpath = null;
		// Only the first .obb entry in the APK is used. Its "assets/sdcard/" prefix is dropped and
		// the rest is put under the external storage root. For example,
		// "assets/sdcard/Android/obb/x/a.obb" becomes "<root>/Android/obb/x/a.obb".
		String apkPath = getPackageResourcePath();
		try{
			ZipFile zf = new ZipFile(apkPath);  
			Enumeration<? extends ZipEntry> e = zf.entries();
			while(e.hasMoreElements()) {
				ZipEntry ze = e.nextElement();
				if(ze.isDirectory())continue;
				String fname = ze.getName();
				if(fname.endsWith(".obb")){
					obb_fullpath = ze.getName().replaceFirst("assets/sdcard/", "");
					break;
				}
			}
			zf.close();
			if(obb_fullpath != null){
				//obb全路径
				if(!Environment.getExternalStorageDirectory().getPath().endsWith(File.separator)){
					obb_fullpath = Environment.getExternalStorageDirectory().getPath() + File.separator + obb_fullpath;
				}else{
					obb_fullpath = Environment.getExternalStorageDirectory().getPath() + obb_fullpath;
				}
				Log.i(TAG, "obb_fullpath=" + obb_fullpath);
			}
		}catch(Exception e){
			// Any error while reading the APK counts as "no obb", so the method returns false.
			Log.e(TAG, e.toString());
			obb_fullpath = null;
		}
		
		if(obb_fullpath==null|| "".equals(obb_fullpath)){
			return false;
		}else{
			File obb = new File(obb_fullpath);
			if(obb.exists()){
				Log.i(TAG, "obb already exists");
				return true;
			}else{
				// When the target obb is missing, every file already in getObbDir is deleted
				// first.
				File obb_dir = getObbDir();
				File files[]=obb_dir.listFiles();
				for(File file: files){
					Log.i(TAG, "delete old obb =》" + file);
					file.delete();
				}
				Log.i(TAG, "obb no exists, and unzip obb");
				return false;
			}
		}
	}

	public void initGame() {
		Context context = getApplicationContext();
		// The "notfirst" flag in the "savegame" preferences marks that the archives were unpacked.
		if (!context.getSharedPreferences("savegame", Context.MODE_PRIVATE).getBoolean("notfirst", false)) {
			//ty.save data.save  => /data/data/${package_name}
			String dataPath = "/data/data/" + context.getPackageName();
			// Because &= always evaluates its right side, all five archives are tried even after
			// one fails. An archive missing from assets counts as success.
			boolean unzipped = unzipAssetObb(context, "ty.save", dataPath, true);
			unzipped &= unzipAssetObb(context, "data.save", dataPath, true);
			unzipped &= unzipAssetObb(context, "data.zip", dataPath, true);
			//extdata.save => ${SD}/Android/data/${package_name}
			String extDataPath = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName();
			unzipped &= unzipAssetObb(context, "extdata.save", extDataPath, true);
			unzipped &= unzipAssetObb(context, "extdata.zip", extDataPath, true);
			//全部解压成功后才记下，失败或中途被杀时下次启动重新解压
			if (unzipped) {
				// commit writes the flag to disk synchronously, before the scan thread starts.
				context.getSharedPreferences("savegame", Context.MODE_PRIVATE).edit().putBoolean("notfirst", true).commit();
			}
		}
		try{
			packageName = getPackageName();
			// If the activity has no meta-data or lookup fails, the error is only logged and
			// entername is left as it was.
			mInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			Bundle bundle = mInfo.metaData;
			entername = bundle.getString("enter_name");
		}catch(Exception e){
			Log.e(TAG, e.toString());
		}
		new Thread(new StorageScanTask(MainActivity.this)).start();
	}

	/**
	 * This is the document tree URI for Android/data on primary storage. %3A and %2F are the
	 * URL-encoded ':' and '/'.
	 */
	public static String android_data_treeuri="content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
	/**
	 * 申请  data/android目录  存储权限
	 * @param activity 	主Activity
	 * @param requestCode 请求码
	 * @param direction 为1时仅申请扩展目录
	 */
	public static boolean requestDocumentTreeAccess(Activity activity, int requestCode,int direction) {
		if(direction==1){
			//仅申请扩展目录(1/2)存储权限
			activity.getExternalFilesDir(null);
			return true;
		}
        // Lists the children of Android/data through the tree URI and looks for one whose display
        // name equals this package name.
        TreeDocumentFile dataTree = TreeDocumentFile.fromTreeUri(activity, Uri.parse(android_data_treeuri));
        final String targetName = activity.getPackageName();
        TreeDocumentFile target = null;
        String name = null;
        Uri childUri;

        ContentResolver resolver = dataTree.context.getContentResolver();
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(dataTree.documentUri,
                DocumentsContract.getDocumentId(dataTree.documentUri));
        Cursor c = null;
        Uri[] result;
        final ArrayList<Uri> doc_uris = new ArrayList<>();

        try {
            c = resolver.query(uri, new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID
            }, null, null, null);
            // If the query fails, including when the cursor is null, the list stays empty and the
            // folder picker is shown.
            while (c.moveToNext()) {
                doc_uris.add(DocumentsContract.buildDocumentUriUsingTree(dataTree.documentUri, c.getString(0)));
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            CompatPermissions.closeQuietly(c);
        }
        result = new Uri[doc_uris.size()];
        doc_uris.toArray(result);
        final int length = result.length;
        final TreeDocumentFile[] files = new TreeDocumentFile[length];
        for (int i = 0; i < length; i++) {
            files[i] = new TreeDocumentFile(dataTree, dataTree.context, result[i]);
        }
        
        for (TreeDocumentFile file : files) {
        	childUri = file.documentUri;
            ContentResolver childResolver = file.context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = childResolver.query(childUri, new String[]{
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME
                }, null, null, null);
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                	name = cursor.getString(0);
                }
                else{
                	// name is reset on every pass, so a name from an earlier child can never
                	// match.
                	name=null;
                } 
            } catch (Exception e) {
                Log.w("DocumentFile", "Failed query: " + e);
                name=null;
            }finally {
                CompatPermissions.closeQuietly(cursor);
            }
        	if(targetName.equals(name)){
        		target = file;
            	break;
        	}
        }
        if (target != null){
            return true;
        }else{
        	// When the package folder is not visible, the tree picker opens at Android/data with
        	// persistable read and write grants. It returns false so the caller waits for
        	// onActivityResult.
        	final Intent data = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        	data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            data.putExtra(DocumentsContract.EXTRA_INITIAL_URI, dataTree.documentUri);
            activity.startActivityForResult(data,requestCode);
            Toast.makeText(activity, "安卓11及以上系统需授权使用这个文件夹", Toast.LENGTH_LONG).show();
            return false;
        }
	}

	/**
	 * 递归拷贝assets资源到目标目录
	 * @param context  主Activity
	 * @param assets_filename assets资源
	 * @param target_path     安装目标路径
	 * @param update          遇到相同文件是否执行覆盖
	 */
    public static void copyAssetsRecursively(Context context, String assets_filename, String target_path, boolean update){
        if(!target_path.endsWith(File.separator)){
        	target_path = target_path + File.separator;
        }
        try {
            // A non-empty listing means a directory. An empty listing is treated as a file.
            String[] names = context.getAssets().list(assets_filename);
            if(names.length>0){
              //{ 当前为目录
            	new File(target_path + assets_filename).mkdirs();
                for(String name: names){
                    copyAssetsRecursively(context, assets_filename + "/" + name,target_path, update);
                }
            }else{
              //} 当前为文件
            	File outFile = new File(target_path+assets_filename);
                // When update is false, an existing file is kept as it is.
                if(!update && outFile.exists()){
                    return;
                }else{
                	//获取目标父目录
                	File dirs = outFile.getParentFile();
                	//不存在族目录则新建目录
                	dirs.mkdirs();
                }
                InputStream is = null;
                try{
                	is = context.getAssets().open(assets_filename);
                } catch (Exception e){
                	is =  context.getClass().getClassLoader().getResourceAsStream("assets/" + assets_filename);
                }
                // An asset that cannot be opened either way is skipped with only a log line.
                if(is==null){
					Log.i(TAG, "is=null(" + assets_filename + ")");
                	return;
                }
                BufferedInputStream bis = new BufferedInputStream(is);
                FileOutputStream fo = new FileOutputStream(outFile);
                BufferedOutputStream bo = new BufferedOutputStream(fo);
                // The buffer is 1 MiB, which is 1,048,576 bytes.
                byte data[] = new byte[1*1024*1024];
                int nLen = 0;
                while((nLen = bis.read(data))>0){
                	bo.write(data,0,nLen);
                }
                //flush writer and close
                bo.flush();
                bo.close();
                fo.flush();
                fo.close();
                bis.close();
                is.close();
                //解压/data/目录下的文件，权限配置为仅本应用可用(700)
                if(target_path.startsWith("/data/")||
                   target_path.startsWith("data/")){
                	// Files unpacked under /data/ and their parent folder get mode 700.
                	Runtime.getRuntime().exec(new String[]{"chmod", "700", outFile.getParent()});
                	Runtime.getRuntime().exec(new String[]{"chmod", "700", outFile.getAbsolutePath()});
                }
            }
        }catch (Exception e){
            // Errors are only logged, and the method gives the caller no result.
            e.printStackTrace();
        }
    }
	/**
	 * 解压assets中的zip文件
	 * @param context 主Activity
	 * @param assets_filename assets中的文件
	 * @param target_path 安装目标路径
	 * @param update 遇到相同文件时是否执行覆盖
	 * @return 解压成功或assets中没有该文件时为true
	 */
	public static boolean unzipAssetObb(Context context, String assets_filename, String target_path, boolean update){
		if(!target_path.endsWith(File.separator)){
			target_path = target_path + File.separator;
		}
		File target_dir = new File(target_path);
		if(!target_dir.exists()){
			target_dir.mkdirs();
		}
		InputStream is = null;
		try{
            is = context.getAssets().open(assets_filename);
         } catch (Exception e){
        	 	try {
					is =  context.getClass().getClassLoader().getResourceAsStream("assets/" + assets_filename);
				} catch (Exception e1) {
					e1.printStackTrace();
					return false;
				}
         }
		try{
        // An archive that is not in assets counts as success.
        if(is==null){
			Log.i(TAG, "is=null(" + assets_filename + ")");
        	return true;
        }
        ZipInputStream zis = new ZipInputStream(is);
        BufferedInputStream bis = new BufferedInputStream(zis);
        ZipEntry zipEntry;
        int nLen;
        // Entries are read in order. Reads through bis stop at the end of the current entry,
        // because ZipInputStream reports end of stream per entry.
        zipEntry = zis.getNextEntry();
        byte[] buffer = new byte[1*1024*1024];
        while(zipEntry!=null){
        	if(zipEntry.isDirectory()){
        		File dirs = new File(target_path + zipEntry.getName());
        		
        		if(dirs.exists() && !update){
        			//不覆盖
        		}else{
        			//覆盖或不存在
        			dirs.mkdir();
        		}
        	}else{
        		File outFile = new File(target_path + zipEntry.getName());
        		// A skipped entry's bytes are never read. getNextEntry moves past them.
        		if(outFile.exists() && !update){
        			//不覆盖
        		}else{
                    // With update set, files that already exist under this package's lib folder
                    // are left in place.
                    if(update&&outFile.exists()&&outFile.getPath().startsWith("/data/data/"+context.getPackageName()+"/lib/")){
                        //更新so不需要进行覆盖安装
                    }else{
                        //覆盖或不存在
                        new File(outFile.getParent()).mkdirs();
                        FileOutputStream fo = new FileOutputStream(outFile);
                        BufferedOutputStream bo = new BufferedOutputStream(fo);
                        while((nLen = bis.read(buffer))>0){
                            bo.write(buffer,0,nLen);
                        }
                        //flush writer and close
                        bo.flush();
                        bo.close();
                        fo.flush();
                        fo.close();
                    }
        			
        		}
        	}
			zipEntry = zis.getNextEntry();
        }
        bis.close();
        zis.close();
        is.close();
       } catch (Exception e){
	        e.printStackTrace();
	        // Returning false keeps the "notfirst" flag unset, so initGame unpacks again on the
	        // next launch.
	        return false;
       }
		return true;
	}
	/**
	 * 
	 * @param args = {"packagename","mainclassname"} 两个元素组成的字符串数组
	 */
	public void launchComponent(String[] args){
		Intent intent = new  Intent();
		// args[0] is the package name and args[1] is the class name. This activity finishes after
		// the launch.
		ComponentName cn = new ComponentName(args[0], args[1]);
		intent.setComponent(cn);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 创建解压提示框
	 */
	public void createUnzipDialog(){
		progressDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		progressDialog.setTitle("解压数据包中，请耐心等待...");
		progressDialog.setMessage("1、智能删除旧版数据包，减少空间占用\n" +
								  "2、智能检查新版数据包是否被手机管家或玩家误删除\n" +
								  "3、高速解压算法，每秒几百MB解压速度\n" +
								  "4、直装版形式，一步到位，无需安装器再次安装，我的百倍用心，愿您10分满意");
		// The dialog cannot be cancelled, so unpacking cannot be dismissed midway.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	/**
    	 * 开启全屏显示
    	 */
    	super.onCreate(savedInstanceState);
        // requestWindowFeature must stay before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	//全屏沉浸模式
    	WindowManager.LayoutParams params = getWindow().getAttributes();
    	params.systemUiVisibility=View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    			| View.SYSTEM_UI_FLAG_FULLSCREEN
    			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().setAttributes(params);
        // Keeps the screen on during long unpacking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//申请存储权限
		requestStoragePermissions();

		// requestStoragePermissions may already have run initGame and started the scan thread
		// before this dialog is built.
		createUnzipDialog();

	}
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 512){
			if(CompatPermissions.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& CompatPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
			//data目录
			initGame();
			}else{
					Toast.makeText(this, "没有获得权限(6.0-10.0)", Toast.LENGTH_LONG).show();
					// A denial of either permission ends the process.
					System.exit(0);
			}
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String str;
        // Below API 30 this method does nothing.
        if(Build.VERSION.SDK_INT >= 30) {
            // Android 11(API 30) 及以上系统需授权所有文件的管理权限
            if(requestCode == 512){
                // The result code is not used. All-files access is checked again directly.
                if (Environment.isExternalStorageManager())
                {
                    if (requestDocumentTreeAccess(this, 1024,1)) {
                        initGame();
                    }
                    return;
                }
                str ="没有获得权限(11.0+)";
            }else if(requestCode == 1024){
            	//data目录
                    try {
                        // A cancelled picker gives null data. The exception that follows leads to
                        // the message and exit below.
                        Uri uri=data.getData();
                        if (uri!=null)
                        {
                            // Only the read and write bits actually granted are made persistent.
                            final int takeFlags = data.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(uri,takeFlags);
                            //可读写
                            TreeDocumentFile pickedTree = TreeDocumentFile.fromTreeUri(this, uri);
                            final String target = getPackageName();
                            // Tries to create the package folder in the picked tree. initGame runs
                            // whether or not this succeeds.
                            if (DocumentsContract.createDocument(pickedTree.context.getContentResolver(), pickedTree.documentUri,
                                    "vnd.android.document/directory", target) != null) {
                            	//有data权限
                            }
                            //已授权
                            initGame();
                        }
                        // A null URI returns without starting the game and without exiting.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        str = "没有获得data权限(11.0+)";
                     }
                }else{
                	return;
                }
                Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG).show();
                System.exit(0);
        }
    }
}
