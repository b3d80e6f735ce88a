/*
 * Application subclass whose statics hold process-wide settings: context, screen size, thumbnail
 * bounds, manifest meta-data, cache directory and the image loader setup. initApplication fills
 * them once, and onCreate calls it first, then reads the XMPP address, installs the crash handler
 * and may start the chat service. ApiImpl and Consts read these statics, so their values are only
 * meaningful after initApplication has run.
 */
package me.ixvera.chatbase;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import me.ixvera.chatbase.data.DataHelper;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.NetUtil;

public class BaseApplication extends Application {
    public static Context context;
    public static DataHelper dataHelper;
    /**
     * Filled by splitting the IP_API meta-data value on ';'.
     */
    public static String[] IP_API;
    /**
     * screenWidth always holds the shorter side and screenHight the longer, whatever the
     * orientation at start.
     */
    public static int screenWidth;
    public static int screenHight;
    /**
     * Derived from screen height in initApplication.
     */
    public static int thumbnailMinVal;
    public static int thumbnailMaxVal;
    public static String URL_UPDATE;
    public static String PROVIDER_PREFIX;
    public static String CHANNEL;
    public static int max_sound_time = 120;
    public static int min_sound_time = 5;
    public static final String TAG = "BaseApplication";
    public static String APP_PACKAGE_NAME;

    public static int maxDisplaySize;
    private static File cacheDir;
    public static String APP_ID;

    /**
     * Null until initApplication has run.
     */
    public synchronized static Context getAppContext() {
        return context;
    }

    public static File getCacheFile() {
        return cacheDir;
    }

    /**
     * The argument is used as a file name inside the cache directory, created if absent; nothing
     * is downloaded. Needs initApplication to have set cacheDir first.
     */
    public static File getCacheFile(String url) {
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        return new File(cacheDir, url);
    }

    public static void initApplication(Context cont) {
        // Only the first call has any effect; later calls, whatever context they pass, return
        // here.
        if (context != null) return;
        context = cont;
        DisplayMetrics dm = cont.getResources().getDisplayMetrics();
        // A landscape reading of 1920x1080 stores width 1080 and height 1920.
        if (dm.widthPixels > dm.heightPixels) {
            screenWidth = dm.heightPixels;
            screenHight = dm.widthPixels;
        } else {
            screenWidth = dm.widthPixels;
            screenHight = dm.heightPixels;
        }
        if (screenHight < 1280) {
            thumbnailMaxVal = 150;
        } else if (screenHight >= 1280 && screenHight < 1920) {
            thumbnailMaxVal = 200;
        } else {
            thumbnailMaxVal = 300;
        }
        // Integer math keeps the screen ratio: at 1080x1920 the max is 300 and the min is
        // 300*1080/1920 = 168.
        thumbnailMinVal = thumbnailMaxVal * screenWidth / screenHight;

        APP_PACKAGE_NAME = context.getPackageName();
        PROVIDER_PREFIX = "content://" + APP_PACKAGE_NAME + ".data.DataProvider/";
        try {
            // All keys are read in one try; a missing key throws and leaves the later ones null,
            // since IP_API is split and APP_ID is converted without null checks, and setup then
            // continues.
            ApplicationInfo ai = cont.getPackageManager().getApplicationInfo(APP_PACKAGE_NAME, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            IP_API = bundle.getString("IP_API").split(";");
            CHANNEL = bundle.getString("UMENG_CHANNEL");
            URL_UPDATE = bundle.getString("URL_UPDATE");
            APP_ID = bundle.get("APP_ID").toString();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The same directory backs the image disc cache and getCacheFile.
        cacheDir = StorageUtils.getCacheDirectory(cont);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.io_fail).cacheInMemory(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // One loader thread below normal priority, a weak memory cache of 5,242,880 bytes, and an
        // unlimited disc cache in cacheDir.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(cont)
                .threadPoolSize(1).threadPriority(Thread.NORM_PRIORITY - 1)
                .memoryCache(new WeakMemoryCache()).memoryCacheSize(1024 * 1024 * 5)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(defaultOptions)
                .writeDebugLogs()
                .build();
        // 默认高清图按3倍于屏幕宽度排列
        maxDisplaySize = screenWidth * 3;
        Log.i(TAG,
                APP_PACKAGE_NAME + "cacheDir =" + maxDisplaySize + ";;"
                        + StorageUtils.getCacheDirectory(cont).getAbsolutePath());
        // Must run before anything calls ImageLoader.getInstance() to load images, such as
        // ApiImpl.syncDownUserHead.
        ImageLoader.getInstance().init(config);
    }

    public static void updateVersion() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initApplication(getApplicationContext());
        // The manifest's IP_OPENFIRE names the XMPP server; it wins over an address the app set before this.
        try {
            // The current value is the default for getString, so a manifest without the key keeps
            // it.
            IxveraSettings.IP_OPENFIRE = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("IP_OPENFIRE", IxveraSettings.IP_OPENFIRE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        // XMPP starts only with both a network and a saved userId; either failure logs the same
        // message.
        if (NetUtil.networkCheck()) {
            if (Globals.userId != null && Globals.userId.length() > 0) {
                Log.i(TAG, "已经保存用户信息，自动登录XMPP");
                SingleChatService.intent().initXMPP().start();
            } else {
                Log.e(TAG, "应用启动时检查网络不可用");
            }
        } else {
            Log.e(TAG, "应用启动时检查网络不可用");
        }
    }

    public static int getMaxDisplaySize() {
        return maxDisplaySize;
    }

    public static boolean isTopActivity() {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        // True only when the top task's top activity belongs to this package; needs
        // initApplication to have set context.
        return tasksInfo.size() > 0 && APP_PACKAGE_NAME.equals(tasksInfo.get(0).topActivity.getPackageName());
    }

    public static ComponentName getTopActivity() {
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
        // Null when no task is reported.
        return tasksInfo.size() > 0 ? tasksInfo.get(0).topActivity : null;
    }

    public static File urlToFile(String url) throws IOException {
        // Passes true, as ApiImpl.getAreadatas does.
        return HttpUtil.urlToFile(url, true);
    }

    @Override
    public void onTerminate() {
        Log.e(TAG, "出错了，应用程序将要关闭");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.e(TAG, "出错了，onLowMemory 内存占用太大。");
        super.onLowMemory();
    }
}
