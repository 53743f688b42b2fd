package com.renratia.blocks.n9.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * On first run, unpacks the bundled archives, then opens WelcomeActivity and finishes.
 */
public class StartActivity extends Activity{

	/**
	 * 写入参数文件定义
	 */
	private String fileName = "ccdata";
	private String key = "state";
	private String noticeTitle = "游戏提示";
	private String noticeMsg = "第一次进入需要解压数据，请稍后...";
	private ProgressDialog localProgressDialog;
	private boolean once = false;
	private String da = "$$Da";
	private String sd = "$$Sd";
	private String pack = "$$pack";
	private String assetsData = "data.cfbe";
	private String assetsObb = "obb.cfbe";
    /**
     * Built with the activity on the UI thread, so handleMessage runs there once the worker has
     * called unpackAssets.
     */
    Handler mHandler = new Handler()  
    {  
        public void handleMessage(android.os.Message msg)  
        {  
        	super.handleMessage(msg);  
        	// The flag is set only when both archives were unpacked whole, so a failed unpack is
        	// tried again on the next start.
        	if (msg.arg1 == 1) {
        		SharedPreferences sp = getSharedPreferences(fileName, MODE_PRIVATE);
        		Editor ed = sp.edit();
        		ed.putBoolean(key, true);// 设置true 表示第一次运行过
        		ed.commit();
        	}
			
			startWelcome();
    	}
	};
	
	private void startWelcome() {
		Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
	        String[] files = getAssets().list("");  
	        List<String> fileNamelist = Arrays.asList(files);  
	        // Extraction is skipped only when both archives are absent; if list throws, the
	        // first-run check below still runs.
	        if(!fileNamelist.contains(assetsData) && !fileNamelist.contains(assetsObb)){  
	        	startWelcome();
	            return;
	        }
	        
	      } catch (IOException e) {
	            e.printStackTrace();
	      }

		SharedPreferences sp = getSharedPreferences(fileName, MODE_PRIVATE);
		once = sp.getBoolean(key, false);// 默认返回为false
		if (once) {
			startWelcome();
		} else {
			localProgressDialog = new ProgressDialog(this); 
			localProgressDialog.setProgress(ProgressDialog.STYLE_SPINNER); 
			localProgressDialog.setProgress(ProgressDialog.STYLE_HORIZONTAL); 
			localProgressDialog.setTitle(noticeTitle);
			localProgressDialog.setMessage(noticeMsg); 
			localProgressDialog.setCancelable(false); 
			localProgressDialog.show();
			
			// Run the thread and update the UI
	        new Thread(){  
	            // Unzipping runs off the UI thread while the non-cancelable dialog stays up.
	            public void run()  
	            {  
	            	super.run();  	
	            	Message msg = new Message();  
	            	msg.arg1 = unpackAssets() ? 1 : 0;
	            	mHandler.sendMessage(msg);
	            }  
	        }.start();
		}
	}
	
	/**
	 * Expands the path tokens, e.g. "$$Da/$$pack/" becomes "/data/data/" followed by the package
	 * name and "/".
	 */
	public String getPath(String path){
		path = path.replace(da, "/data/data");
		path = path.replace(sd, Environment.getExternalStorageDirectory().toString());
		path = path.replace(pack, this.getPackageName());
		
		return path;
	}
	
	private boolean unpackAssets() {
		// data.cfbe goes under the app's data folder, obb.cfbe at the external storage root.
		boolean dataUnpacked = unzipAsset(this.da + "/" + this.pack + "/", assetsData);
		return unzipAsset(this.sd + "/", assetsObb) && dataUnpacked;
	}

		
	/**
	 * Returns false when the archive could not be unpacked whole. An archive that is not bundled
	 * cannot be opened and has nothing to unpack.
	 */
	private boolean unzipAsset(String outPath, String inName) {
		AssetManager assets = this.getAssets();

		outPath = getPath(outPath);
		File firstFolderCheck = new File(outPath);
		if (!firstFolderCheck.exists()) {
			firstFolderCheck.mkdirs();
		}

		boolean unpacked = true;
		try {
			InputStream is = assets.open(inName);
			ZipInputStream zis = new ZipInputStream(is);
			try {
				while (true) {
					ZipEntry ze = zis.getNextEntry();
					if (ze == null) {
						break;
					}
					// outPath always ends with "/", so the entry name is appended directly.
					File outputFile = new File(outPath + ze.getName());
					// Entries that already exist on disk are skipped, not overwritten. A file is
					// written under a ".part" name and renamed once whole, so one that was cut off
					// never stands under its own name.
					if (!outputFile.exists()) {
						if (ze.isDirectory()) {
							outputFile.mkdirs();
						} else {
							int size;
							byte[] buffer = new byte[2048];

							// Parent folders are created because a file entry may come without its
							// directory entry.
							String path = outputFile.getParent();
							File d = new File(path);
							if (!d.exists()) {
								d.mkdirs();
							}

							File partFile = new File(outputFile.getPath() + ".part");
							BufferedOutputStream bufferOut = new BufferedOutputStream(
									new FileOutputStream(partFile), buffer.length);
							try {
								while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
									bufferOut.write(buffer, 0, size);
								}
								
								bufferOut.flush();
							} finally {
								bufferOut.close();
							}
							if (!partFile.renameTo(outputFile)) {
								throw new IOException("Cannot rename " + partFile);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				unpacked = false;
			} finally {
				zis.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return unpacked;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so the dialog window does not outlive the activity.
		if (localProgressDialog != null) {
			localProgressDialog.dismiss();
			localProgressDialog = null;
		}
	}
}
