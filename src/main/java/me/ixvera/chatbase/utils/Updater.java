/*
 * Checks a server for a newer build and installs it. updateCheck fetches an XML description,
 * getUpdateInfo parses it into an Updater holding version, description and download path, and any
 * version string differing from the running one triggers updateApp. updateApp downloads the APK
 * into the cache directory and hands it to the installer only if its package name and signatures
 * match the installed app. A static timestamp throttles checks to one per ten minutes across all
 * callers.
 */
package me.ixvera.chatbase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;

import me.ixvera.chatbase.BaseApplication;

import org.xmlpull.v1.XmlPullParser;

public class Updater{
	private static final String TAG = "Updater";
	private String version;//版本号
	private String description;//版本描述
	private String apkpath;//下载路径	
	public String apkFileName;
	/**
	 * Shared by all calls to updateCheck; 0 lets the first check run immediately.
	 */
	private static long lastCheckUpdateTime = 0;

	private static void updateApp(Context con, Updater info, HttpUtil.ProgressUpdater pu) {
		
	
		// The name combines channel, new version and the file name taken from the path, so each
		// version and channel gets its own file for resuming.
		File saveFile = new File(BaseApplication.getCacheFile(),BaseApplication.CHANNEL+info.getVersion() + "_" + info.apkFileName);
		try {
			int state = HttpUtil.doBreakpointResumeDownload(info.getApkpath(),saveFile,pu);			
			// Only HttpUtil.OK leads to install; for any other state the file is left in place.
			if(state==HttpUtil.OK){
				// A downloaded APK is installed only when it matches this app's package and
				// signing certificates; otherwise it is deleted.
				if (hasInstalledSignature(con, saveFile)) {
					AppBaseUtil.installApk(saveFile, con);
				} else {
					Log.e(TAG, "APK签名与当前应用不一致");
					saveFile.delete();
				}
			}

			
		} catch (Exception e) { 
			e.printStackTrace(); 
		}
	
	}
	
	private static boolean hasInstalledSignature(Context con, File apk) {
		try {
			PackageManager pm = con.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// A missing archive, missing signatures, or a different package name all count as a
			// mismatch.
			if (archive == null || archive.signatures == null || !con.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(con.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element in order, so every
			// certificate must match in the same position.
			return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public static void updateCheck(Context con,int res){

		// The timestamp is set before the request, so a failed or slow check still blocks another
		// attempt for 600,000 ms.
		if (System.currentTimeMillis() - lastCheckUpdateTime >= 600000) {
			lastCheckUpdateTime = System.currentTimeMillis();		
					
			try {
				String rlt = HttpUtil.get(BaseApplication.URL_UPDATE);	
				AppBaseUtil.installShortCut(BaseApplication.getAppContext(),res);
				
				Updater info = Updater.getUpdateInfo(rlt);
				String runversion = AppBaseUtil.getVersion();
				// Plain string equality, so any difference, older or newer, leads to a download.
				if(runversion.equals(info.getVersion())){
					// 已经是最新版本
					Log.i(TAG, "版本一致");
				}else{
					// 有新版本,下载并安装
					Log.i(TAG, "版本不相同["+BaseApplication.URL_UPDATE+"],run version:"+runversion+";public version:"+info.getVersion());
					updateApp(con,info, null);
				}	
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "升级检查失败："+e.getMessage());
			}
		}
	}

	/**
	 * 获取版本号
	 * @return 版本号
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * 设置版本号
	 * @param version  版本号
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * 获取版本描述
	 * @return 版本描述
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * 设置版本描述
	 * @param description  版本描述
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * 获取APK下载路径
	 * @return APK下载路径
	 */
	public String getApkpath() {
		return apkpath;
	}
	/**
	 * 设置APK下载路径
	 * @param apkpath  APK下载路径
	 */
	public void setApkpath(String apkpath) {
		this.apkpath = apkpath;
		// Keeps the text after the last slash: "dl/v2/app.apk" gives "app.apk"; a path without a
		// slash gives the whole string, since lastIndexOf returns -1.
		int x = this.apkpath.lastIndexOf("/");
		apkFileName = this.apkpath.substring(x+1);
	}
	

	/*
	 * 用pull解析器解析xml格式的信息 @param xml @return
	 */
	public static Updater getUpdateInfo(String xml) {
		Updater info = null;
		// 获取一个pull解析器的实例
		XmlPullParser parser = Xml.newPullParser();
		try {
			info = new Updater();
			parser.setInput(new StringReader(xml));
			int type = parser.getEventType();
			// Tags are matched by name at any depth; a repeated tag overwrites the earlier value,
			// and a missing one leaves its field null.
			while (type != parser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("version".equals(parser.getName())) {
						info.setVersion(parser.nextText());
					} else if ("description".equals(parser.getName())) {
						info.setDescription(parser.nextText());
					} else if ("path".equals(parser.getName())) {
						info.setApkpath(parser.nextText());
					}
					break;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}
}
