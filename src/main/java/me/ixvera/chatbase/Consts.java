/*
 * Shared constants and static helpers: timing values, request codes, broadcast action names, image
 * options, avatar layout sizes, an event bus that ignores repeated registration and a chat
 * ordering comparator. The avatar and wall-head sizes read BaseApplication.screenWidth.
 * wallUserHeadWidth is fixed when the class loads, so Consts should first load after
 * BaseApplication.initApplication.
 */
package me.ixvera.chatbase;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;

import me.ixvera.chatbase.data.BaseChat;
import me.ixvera.chatbase.utils.HttpUtil;

/**
 * 常量设置
 * */
@SuppressLint("SimpleDateFormat")
public class Consts {
	// 创生房间时间
	public final static long CreateRoomTime = 60 * 60 * 3;
	// 上下拖动时间
	public final static long UpDowTime = 30 * 60 * 1000;
	/**
	 * 3*60*1000 = 180,000 ms.
	 */
	public final static long TIME_SPACE = 3 * 60 * 1000;
	public final static int ZipImageWidth = 800;
	public final static int CREATE_ROOM_AUDIO_PATH = 0x10;//创建房间时调起录音
	public final static int MAX_ACCEPT_MUCROOM_NUM = 5;//房间接收上限
	public final static int SELECT_PIC_BY_TAKE_PHOTO = 0x02;
	public final static int SELECT_PIC_BY_PICK_PHOTO = 0x03;
	public final static int RECORD_SUCCESS = 0x0b;
	public final static int UPLOAD_FAILULE = 0x0a;
	public final static int PUSH_DOWN_RECORD = 0x0c;// 上滑取消录音
	public final static int RECORD_STOP_FLAG = 0x0d; // 录音小于最短时长
	public final static int RECORD_START = 0x0e; // 开始录音
	public final static int LOAT_CHAT_NUM = 15;
	public final static int MAX_MSG_LENGTH = 200;
	public final static String BROARDCAST_SELECT_CITY = "com.ixvera.setting.city";
	public final static String  BROARDCAST_SELECT_PICS_CHAT = "com.ixvera.selectmore.pic.chat";
	public final static String  BROARDCAST_SELECT_PICS_MUC =  "com.ixvera.selectmore.pic.muc";
	public static String BROARDCAST_SELECT_PICS_TYPE;
	/**
	 * The builder keeps the later imageScaleType call, EXACTLY.
	 */
	public static DisplayImageOptions BigDefaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY)
			.build();
	
	/**
	 * Empty until ApiImpl.getAreadatas replaces it with a parsed map.
	 */
	public static LinkedHashMap<String, String[]> AreaMap = new LinkedHashMap<String, String[]>();
	public final static String default_bg = "assets://pics/p912499016.jpg";
	public static int[] res = { R.drawable.mic_2, R.drawable.mic_3,
			R.drawable.mic_4, R.drawable.mic_5 };
	public static String DEFAULT_NICKNAME = "无名";
	public static String getUserHead(String userId) {
		// Same URL that ApiImpl.syncDownUserHead caches, so lookups by this URL hit that file.
		return HttpUtil.getApiURL("userimage/" + userId + "_80x80");
	}

	public static final UpProgressUpdater UpProgress = new UpProgressUpdater();

	public static RelativeLayout.LayoutParams getAvatarLayoutParams() {
		// Square side of one eighth of screen width: 1080 gives 135 px, with a 20 px left margin.
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
				BaseApplication.screenWidth / 8,
				BaseApplication.screenWidth / 8);
		parms.leftMargin = 20;
		return parms;
	}

	public static RelativeLayout.LayoutParams getRightAvatarLayoutParams() {
		// Mirror of getAvatarLayoutParams with the margin on the right.
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
				BaseApplication.screenWidth / 8,
				BaseApplication.screenWidth / 8);
		parms.rightMargin = 20;
		return parms;
	}

	/**
	 * Tracks registered objects by equals and hashCode so BUS can detect repeats.
	 */
	private static HashSet<Object> busObjects = new HashSet<Object>();
	public static final Bus BUS =new Bus(ThreadEnforcer.ANY){
		@Override
		public void register(Object object) {
			// A repeated register is logged and ignored instead of being passed to Otto again.
			if(!busObjects.contains(object)){
				super.register(object);
				busObjects.add(object);
			}else{
				Log.e("BUS ERROR", "重复注册BUS"+object.getClass());
			}
		}
		@Override
		public void unregister(Object object){
			// Null is ignored quietly; an object never registered is logged and not passed to
			// Otto.
			if(object==null)return;
			if(busObjects.contains(object)){
				busObjects.remove(object);
				super.unregister(object);
			}else{
				Log.e("BUS ERROR", "未注册BUS"+object.getClass());
			}
		}
	};

	/**
	 * Orders by createAt when both are positive, and rows without a createAt after those; equal
	 * times and rows without one go by _id. It returns 0 only for equal _id values.
	 */
	public static final Comparator<BaseChat> ChaListOrder = new Comparator<BaseChat>() {
		@Override
		public int compare(BaseChat t1, BaseChat t2) {
			if (t1.createAt > 0 && t2.createAt > 0 && t1.createAt != t2.createAt) {
				return t1.createAt < t2.createAt ? -1 : 1;
			} else if ((t1.createAt > 0) != (t2.createAt > 0)) {
				return t1.createAt > 0 ? -1 : 1;
			} else {
				// Two rows without createAt, _id 3 and _id 7, compare as -1.
				return t1._id < t2._id ? -1 : (t1._id == t2._id ? 0 : 1);
			}
		}
	};
	/**
	 * Computed once at class load; it stays 0 if screenWidth was not yet set.
	 */
	public static final int wallUserHeadWidth = getWallUserHeadWidth();

	private static int getWallUserHeadWidth() {
		int w = BaseApplication.screenWidth / 3;
		// 1080 wide gives 360, then 360*99/100 = 356.
		return w * 99 / 100;
	}

}
