/*
 * A chat input bar that lets the user send text, emoji, photos and voice clips as chat or group
 * messages, switching between a text mode and a hold-to-talk voice mode. Every send ends in
 * saveChatMessage, which builds a pending message on a background thread and posts it on
 * Consts.BUS, so list screens react through bus events rather than direct calls. initParam must
 * run after the views are bound and before any send, because it supplies the jid, the hosting
 * activity, the emoji pager and the picture broadcast receiver. The view registers on the bus when
 * it is built, so onDestroy must be called to unregister it and the receiver.
 */
package me.ixvera.chatbase.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gauss.recorder.SpeexPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.FaceIcon;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.activity.LocalCameraPhotos_;
import me.ixvera.chatbase.activity.PhotoBigViewActivity_;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.event.ListViewGoToEndEvent;
import me.ixvera.chatbase.event.RecieveMuc;
import me.ixvera.chatbase.utils.DialogFactory;
import me.ixvera.chatbase.utils.NetUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.jivesoftware.smack.packet.Message;

@SuppressLint("NewApi")
@EViewGroup 
public class ChatEditor extends LinearLayout{
	
	private static final String TAG = "ChatEditor";
	
	public ChatEditor(Context context) {
		super(context);
		// Registering here pairs with the unregister in onDestroy; an editor never destroyed stays
		// subscribed on the shared bus.
		Consts.BUS.register(this);
		 inflate(getContext(), R.layout.editor, this);
	}

	public ChatEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		Consts.BUS.register(this);
		 inflate(getContext(), R.layout.editor, this);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ChatEditor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Consts.BUS.register(this);
	}
	
	@ViewById
	public LinearLayout ll_bg;
	@ViewById
	public TextView tv_voice;
	@ViewById
	public ImageView tv_face;
	@ViewById
	public TextView sendButton;
	@ViewById
	public EditText chat_UserInput;
	@ViewById
	public LinearLayout rl_face;
	@ViewById
	public ViewPager vp_face;
	@ViewById
	public Button btn_speak;
	@ViewById
	public ImageView Chat_take_pic;
	@ViewById
	public ImageView input_btm_line;
	
	/**
	 * Created in init once the views are bound; the voice handler and the touch listener both rely
	 * on it being non-null.
	 */
	public RecordHelper mRecordHelper;
	
	Activity activity;
	String jid;
	String mucid;
	private boolean isMuc;
	
	public String[] funcNames ;
	public int[] funcIcons ;
	public String[] voiceTexts;
	/**
	 * The timer and its task are replaced on every press of the speak button, so only the latest
	 * recording has a pending time limit.
	 */
	private LimitTimeTask mLimitTimeTask;
	private Timer timer;
	protected float tempo;
	protected float rate;
	protected int pith;
	protected InputMethodManager imm;
	protected boolean isPicView;
	/**
	 * Mirrored into FaceIcon.currentPage so a rebuilt emoji pager reopens on the page last viewed.
	 */
	protected int currentPage = 0;
	/**
	 * Pairs with option 0 of selectListener, which deletes the old temp file and asks the camera
	 * to write there. Renaming to a timestamped name (e.g. 1700000000000.jpg) keeps the next
	 * capture from overwriting this one, and the preview activity gets a one-item list with that
	 * path as the current image.
	 */
	public void doSELECT_PIC_BY_TAKE_PHOTO(){
		File fTake = BaseApplication.getCacheFile("SELECT_PIC_BY_TAKE_PHOTO.jpg");
		if(fTake.exists()){
			File toimg = BaseApplication.getCacheFile(System.currentTimeMillis()+".jpg");
			fTake.renameTo(toimg);
			ArrayList<String> mSelectPhotos = new ArrayList<String>();
			mSelectPhotos.add(toimg.getAbsolutePath());
			Intent intent = new Intent();
			intent.putStringArrayListExtra("mSelectPhotos", mSelectPhotos);
			intent.putExtra("currentUrl", toimg.getAbsolutePath());
			intent.setClass(activity, PhotoBigViewActivity_.class);
			activity.startActivity(intent);
		}else{
			Log.e(TAG, "拍照失败，文件不存在"+fTake.getAbsolutePath());
		}
	}
	

	/**
	 * Each path is sent on its own, so a failure on one picture is logged and the rest still go
	 * out.
	 */
	public void uploadSelectImage(ArrayList<String> getPics){
		for (int i = 0; i < getPics.size(); i++) {
			try{
				upLoadPicTask(getPics.get(i));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Undoes the bus registration from the constructor and the receiver registration from
	 * initParam; the receiver is only unregistered when an activity was set.
	 */
	public void onDestroy(){
		Consts.BUS.unregister(this);
		try{
			if(picReceiver!=null && activity!=null){
				activity.unregisterReceiver(picReceiver);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void toastStr(String str){
		// Null or empty text shows no toast.
		if(str==null||"".equals(str)){
			return;
		}
		Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
	}
	
	@AfterViews
	public void init(){
		// 录音初始化
		mRecordHelper  = new RecordHelper(getContext());
		imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		btn_speak.setOnTouchListener(btnSpeakTouchListener); 
		chat_UserInput.addTextChangedListener(textWatcher);
		// Touching the editor background hides the keyboard and the emoji panel; returning false
		// lets the touch continue to child views.
		setOnTouchListener(new View.OnTouchListener(){
			@Override
			@SuppressLint("NewApi")
			public boolean onTouch(View v, MotionEvent event) {
				imm.hideSoftInputFromWindow(chat_UserInput.getWindowToken(), 0);
				ll_bg.setVisibility(ViewGroup.GONE);
				return false;
			}
		});
		
	}

	public ViewPager.OnPageChangeListener onpageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			currentPage = position;
			FaceIcon.currentPage = position;
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {				
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {								
		}
	};
	
	/**
	 * isMuc also decides which broadcast action picReceiver accepts and how saveChatMessage reads
	 * the jid.
	 */
	public void initParam(boolean isMuc,String jid,Activity activity){
		this.isMuc = isMuc ;
 		this.jid = jid;
 		this.activity = activity;
		vp_face.setOnPageChangeListener(onpageChangeListener);
		FaceIcon.initFacePage(activity, vp_face, currentPage, chat_UserInput);
		// Registered on the activity, not on this view, so onDestroy must unregister it through
		// the same activity.
		activity.registerReceiver(picReceiver, new IntentFilter(Consts.BROARDCAST_SELECT_PICS_TYPE));
	}
	
	private BroadcastReceiver picReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action  = intent.getAction();
			if(action!=null && action.length()>0){
				// Only the action for this editor's mode triggers uploads, so a chat screen
				// ignores picks made for a group, and the reverse.
				if((isMuc && "com.ixvera.selectmore.pic.muc".equals(action)) || (!isMuc && "com.ixvera.selectmore.pic.chat".equals(action)) ){
					ArrayList<String> getPics = intent.getStringArrayListExtra("selectPics");
					uploadSelectImage(getPics);
				}
				// Cleared for any non-empty action, including ones this editor did not accept.
				Datas.selectUploadPics = null;
			}
		}
	};
	
	@Background
	public void saveChatMessage(String msg,int type){
		if(isMuc){
			Muc muc = new Muc();
			muc.msgType = type;
			muc.jid = jid;
			muc.nickName = Globals.nickname;
			muc.sendok = Enums.MsgState.toSend.val;
			muc.msg = msg;
			muc.createAt = 0;
			muc.userId = Globals.userId;
			muc.pid = Message.nextID();
			// Group messages are only posted as a RecieveMuc event here; nothing in this method
			// stores them.
			Consts.BUS.post(new RecieveMuc(muc));
		}else{
			Chat chat = new Chat();
			chat.msgType = type;
			chat.sendok = Enums.MsgState.toSend.val;
			chat.msg = msg;
			// A chat jid must have the form "<address>;<number>": for "a;42" the message gets jid
			// "a" and sessionId 42. A value without ';' or with a non-number after it throws here
			// on the background thread.
			String[] ps = jid.split(";");
			chat.jid = ps[0];
			chat.sessionId = Long.parseLong(ps[1]);
			chat.createAt = 0;
			chat.pid = Message.nextID();
			// Stored before posting, so listeners receiving the Chat can rely on the insert having
			// run.
			chat.insert();
			Consts.BUS.post(chat);
		}
	}
	
	/**
	 *  发送图片
	 * @param url
	 */
	public void upLoadPicTask(String url){
		saveChatMessage(url,3);
	}

	/**
	 * 表情图标
	 */
	@Click
	void tv_face(){
		// The emoji button toggles the panel; its icon switches between face_icon and face_icon_p
		// to show the state.
		if (ll_bg.isShown()) {
			ll_bg.setVisibility(ViewGroup.GONE);
			tv_face.setImageResource(R.drawable.face_icon);
		}else {
			// The keyboard is hidden first so it does not cover the panel that is about to open.
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			ll_bg.setVisibility(ViewGroup.VISIBLE);
			rl_face.setVisibility(ViewGroup.VISIBLE);
			tv_face.setImageResource(R.drawable.face_icon_p);
		}
	}

	/**
	 * 语音图标
	 */
	@Click
	void tv_voice(){
		try {
			// The visibility of the text field tells which mode is active: visible means switch to
			// voice, hidden means switch back to text.
			if (chat_UserInput.isShown()) {
				tv_voice.setBackgroundResource(R.drawable.input_keyboard_icon);
				chat_UserInput.setVisibility(View.GONE);				
				input_btm_line.setVisibility(View.GONE);
				tv_face.setVisibility(View.GONE);	
				btn_speak.setVisibility(ViewGroup.VISIBLE);
				btn_speak.setText(getContext().getString(R.string.record_press));
				sendButton.setVisibility(View.GONE);
				Chat_take_pic.setVisibility(View.GONE);				
			}else {
				tv_voice.setBackgroundResource(R.drawable.voice_icon);
				chat_UserInput.setVisibility(ViewGroup.VISIBLE);
				input_btm_line.setVisibility(ViewGroup.VISIBLE);
				tv_face.setVisibility(ViewGroup.VISIBLE);
				tv_face.setImageResource(R.drawable.face_icon);
				btn_speak.setVisibility(View.GONE);
				Chat_take_pic.setVisibility(ViewGroup.VISIBLE);
			}
			if(ll_bg.isShown()){
				ll_bg.setVisibility(ViewGroup.GONE);
			}
			// Whichever way the mode switches, the emoji panel is closed and the keyboard hidden.
			rl_face.setVisibility(ViewGroup.GONE);
			tv_face.setImageResource(R.drawable.face_icon);
			isPicView = false;
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	/**
	 * 输入文字
	 */
	@Click
	void chat_UserInput(){
		ll_bg.setVisibility(ViewGroup.GONE);
		rl_face.setVisibility(ViewGroup.GONE);
	}
	
	@AfterViews
	public void initEvent(){
		// Any layout change of the input, such as the keyboard resizing the screen, asks the
		// message list to scroll to the end.
		chat_UserInput.addOnLayoutChangeListener(new OnLayoutChangeListener(){
			@Override
			public void onLayoutChange(View v, int left, int top,
					int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				setListViewToEnd();
			}
		});
	}
	
	public void setListViewToEnd(){
		// The event carries jid so only the list of this conversation needs to react.
		Consts.BUS.post(new ListViewGoToEndEvent(jid));
	}
	
	/**
	 * 发送文本消息
	 */
	@Click
	void sendButton() {
		try {
			// The check only warns; the text is still saved and queued when the network is down.
			if(!NetUtil.networkCheck()){
				Toast.makeText(getContext(), "亲！网络连接异常，请确保网络畅通", Toast.LENGTH_SHORT).show();
			}
			if(ll_bg.isShown()){
				ll_bg.setVisibility(ViewGroup.GONE);
			}
			String str = chat_UserInput.getText().toString();
			if(str!=null && str.length()>0){
				saveChatMessage(str ,0);
				// 设置滚动到最后一行
				setListViewToEnd();
				// Clearing the text fires textWatcher, which would swap the buttons back too;
				// setting them here keeps the bar right straight away.
				chat_UserInput.setText("");
				Chat_take_pic.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.GONE);
				tv_face.setImageResource(R.drawable.face_icon);
			}else{
				toastStr(getContext().getString(R.string.tv_null_tips));				
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 图片
	 */
	
	DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				switch (which) {
				case 0: // 拍照 
					// The camera writes to a cache file, so a capture is only started when
					// external storage is mounted.
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						File tempFile = BaseApplication.getCacheFile("SELECT_PIC_BY_TAKE_PHOTO.jpg");
						if(tempFile.exists()){
							tempFile.delete();
						}
						Uri mOutPutFileUri = Uri.fromFile(tempFile);
						Log.i("MeM","upload image:"+tempFile.getAbsolutePath() +"==>" +mOutPutFileUri.toString());
						Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
						// Request codes 2 (camera) and 3 (gallery) are returned to the hosting
						// activity's result handling, not to this view.
						activity.startActivityForResult(intentTakePhoto, 2);
					}else{
						Toast.makeText(getContext(), "内存卡不存在", Toast.LENGTH_LONG).show();
					}
					break;
				case 1:
					Intent intent = new Intent(getContext(), LocalCameraPhotos_.class);
					activity.startActivityForResult(intent, 3);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}; 
	
	@Click
	@UiThread
	void Chat_take_pic(){
		 
		Dialog mDialog = DialogFactory.createDialog(getContext(), R.array.select_pic, selectListener);
		if(mDialog!=null){
			mDialog.show();
		}
	}
	
	/**
	 * 录音状态与音量图处理
	 */
	@SuppressLint("HandlerLeak")
	Handler handlerImpl = getHandlerImpl();

	private Handler getHandlerImpl() {
		return isMuc?null:new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				// RecordHelper sends the codes 11 to 14 for state changes and LimitTimeTask sends
				// 13; any other value indexes Consts.res to choose the level image on the
				// recording view.
				switch (msg.what) {
				case 11: // 录音完成，发送
					upLoadAudioTask();
					break;
				case 12: // 取消
					btn_speak.setText(getContext().getString(R.string.record_press));
					break;
				case 13: // 超过最长录音时间
					// Passing true stops and keeps the recording, so reaching the time limit sends
					// the clip.
					mRecordHelper.stopRecord(true, handlerImpl);
					btn_speak.setText(getContext().getString(R.string.record_press));
					Toast.makeText(getContext(), "录音时间不要超过十五秒哦~", Toast.LENGTH_SHORT).show();
					break;
				case 14:// 开始说话了
					btn_speak.setText(R.string.record_cancle);
					SpeexPlayer.stopPlay();
					break;
				default:
					mRecordHelper.mPic.setImageResource(Consts.res[msg.what]);
					break;
				}
			};
		
		};
	}
	
	/**
	 * 根据手指是否在录音按钮内更新按钮文字
	 * @param ev  触摸事件
	 */
	public void checkPosition(MotionEvent ev) {
		try {
			// While the finger is over the button it reads "release to send", otherwise "release
			// to cancel", matching how ACTION_UP decides.
			if (inRageOfView(btn_speak, ev)) {
				btn_speak.setText(getContext().getString(R.string.record_end));
			} else {
				btn_speak.setText(getContext().getString(R.string.record_cancle));		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Bounds come from btn_speak's own size and the raw screen coordinates, with strict
	 * comparisons. For a button at (100, 500) of size 200 by 80, a touch counts inside only if x
	 * is between 100 and 300 and y between 500 and 580, edges excluded.
	 */
	private boolean inRageOfView(View v, MotionEvent ev) {
		int loc[] = new int[2];
		v.getLocationOnScreen(loc);
		int x = loc[0];
		int y = loc[1];
		return ev.getRawX() > x && ev.getRawY() > y
				&& ev.getRawX() < x + btn_speak.getWidth()
				&& ev.getRawY() < y + btn_speak.getHeight();
	}
	
	/**
	 *  发送录音
	 */
	public void upLoadAudioTask() {
		try {
			// RecordHelper writes every clip to output1.spx; renaming it to a timestamped name
			// lets the next recording start fresh.
			File faudio = new File(	BaseApplication.getCacheFile().getAbsoluteFile() + "/output1.spx");  
			File audioFile = new File(BaseApplication.getCacheFile().getAbsoluteFile() + "/"	+ System.currentTimeMillis() + ".spx");
			boolean result = faudio.renameTo(audioFile);
			if(result){
				Log.i(TAG, audioFile.length()+"size");
			}
			// If the rename failed the new file does not exist and its length is 0, so nothing is
			// sent in that case either.
			if(audioFile.length()==0) {
				Log.i(TAG, "error file size is 0");
				return;
			}else{				
				// Duration travels in the message text as a query string after the path, with type
				// 4 marking a voice message.
				saveChatMessage(audioFile.getAbsolutePath() +"?type=0&time="+mRecordHelper.voiceTimeLen,4);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the timer thread, so it only posts code 13 and leaves the UI work to handlerImpl on
	 * the main thread.
	 */
	private class LimitTimeTask extends TimerTask {
		@Override
		public void run() {
			try {
				android.os.Message msg = new android.os.Message();
				msg.what = 13;
				handlerImpl.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private OnTouchListener btnSpeakTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try{
				// Any touch on the speak button stops playback first, so a clip being played never
				// overlaps a new recording.
				SpeexPlayer.stopPlay();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Offline, no recording starts and no timer is scheduled.
					if(!NetUtil.networkCheck()){
						Toast.makeText(getContext(), "亲！网络连接异常", Toast.LENGTH_SHORT).show();
						break;
					}
					mRecordHelper.startRecord(handlerImpl);
					if (mLimitTimeTask != null) {
						// 若Task已经在运行则取消它
						mLimitTimeTask.cancel();
						timer.cancel();
					}
					mLimitTimeTask = new LimitTimeTask();
					timer = new Timer(true);
					// The delay is max_sound_time in seconds times 1000; with a value of 15 the
					// task fires after 15000 ms unless ACTION_UP cancels it first.
					timer.schedule(mLimitTimeTask,BaseApplication.max_sound_time * 1000);
					break;
				case MotionEvent.ACTION_UP:
					mLimitTimeTask.cancel();
					timer.cancel();
					// Releasing inside the button keeps the clip (true); releasing outside drops
					// it (false).
					if (inRageOfView(btn_speak, event)) {
						mRecordHelper.stopRecord(true, handlerImpl);
					} else {
						mRecordHelper.stopRecord(false, handlerImpl);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					checkPosition(event);
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Returning true keeps the gesture on this button so the move and up events arrive
			// here.
			return true;
		}
	};
	
	TextWatcher textWatcher = new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any text swaps the picture button for the send button; afterTextChanged swaps them
			// back once the field is empty again.
			if(s.length()>0){
				Chat_take_pic.setVisibility(ViewGroup.GONE);
				sendButton.setVisibility(ViewGroup.VISIBLE);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			if(s.length()==0) {
				Chat_take_pic.setVisibility(ViewGroup.VISIBLE);
				sendButton.setVisibility(ViewGroup.GONE);
			}
		}
	};

	@UiThread
	public void onSetEditorDownEvent() {
		ll_bg.setVisibility(ViewGroup.GONE);
		rl_face.setVisibility(ViewGroup.GONE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}	
}
