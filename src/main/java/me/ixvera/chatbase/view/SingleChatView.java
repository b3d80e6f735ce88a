/*
 * Binds one chat message into the inflated chat_item layout, which holds both a sent ("me") half
 * and a received ("other") half. buildView shows one half based on the message's send state and
 * picks the matching view ids. It then loads the avatar, makes the avatar open settings or a user
 * profile, and shows text, image or voice content according to msgType. Last, it sets the
 * timestamp and the send-state indicators. The isPrivate, sessionId and mSelectPhotos fields are
 * set on each call, before the click listener or the inherited helpers read them.
 */
package me.ixvera.chatbase.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.FaceIcon;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.utils.TimeUtil;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup
public class SingleChatView extends ChatRelativeLayout {
	static final String TAG = "SingleChatView";
	@ViewById
	TextView tv_msg_time;
	/**
	 * Not read anywhere in this class.
	 */
	MucRoom room;
	String sessionId;
	/**
	 * When true, the avatar is the bundled default_avatar and no remote head image is loaded.
	 */
	boolean isPrivate;
	/**
	 * Inflates chat_item into this view so that both halves exist for the findViewById lookups in
	 * buildView.
	 */
	public SingleChatView(Context context) {
		super(context);
		inflate(getContext(),R.layout.chat_item,this);
	}

	public SingleChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(),R.layout.chat_item,this);
	}
	/**
	 * Read only by the avatar click: any value above zero sends sessionId "0" to the user info
	 * screen instead of the current session.
	 */
	int room_category;
	/**
	 * Rebinds every part of the row from scratch, so a reused view carries nothing over from its
	 * last message. position must be a valid index into datas, because fmtDate reads that entry
	 * and, when position is above zero, the one before it.
	 */
	public void buildView(final Contact contact,final Chat chat,int position,LinkedList<Chat> datas, boolean isPrivate, String inSessionId, ArrayList<String> mSelectPhotos){
		this.mSelectPhotos = mSelectPhotos;
		
		this.isPrivate = isPrivate;
		sessionId = inSessionId;
		// The bound message is stored as the view's tag so code holding only the view can get the
		// Chat back.
		setTag(chat);
		boolean from_me = true;
		int id_txt;

		int id_img;

		int id_voice;
		final String userId;
		
		int id_face;
		int id_voiceTime;
		int hidden_line;
		// The assignment inside the condition sets from_me and picks the branch in one step. Any
		// state other than receive counts as sent by the local user. The unused half is set to
		// GONE so a reused row never shows both bubbles.
		if(from_me = (chat.sendok != Enums.MsgState.receive.val)){
			findViewById(R.id.rl_item_other).setVisibility(View.GONE);
			findViewById(R.id.rl_item_me).setVisibility(View.VISIBLE);
			
			id_txt = R.id.tv_content_char;
			id_img = R.id.tv_content_img;
			id_voice = R.id.tv_content_voice_me;
			
			userId = Globals.userId;
			id_face = R.id.tv_face;
			id_voiceTime= R.id.tv_content_voice_time;
			hidden_line  = R.id.hidden_line;
		}else{
			findViewById(R.id.rl_item_me).setVisibility(View.GONE);
			findViewById(R.id.rl_item_other).setVisibility(View.VISIBLE);
			
			id_txt = R.id.tv_content_char_other;
			id_img = R.id.tv_content_img_other;
			id_voice = R.id.tv_content_voice_other;
			
			// For received messages the avatar and profile link use the sender's jid.
			userId = chat.jid;
			id_face = R.id.tv_face_other;
			id_voiceTime= R.id.tv_content_voice_time_other;
			hidden_line  = R.id.hidden_line;
		}
		final ImageView tv_face = (ImageView) findViewById(id_face);
		// Private mode never requests the server head image, so the sender is not shown.
		if(!isPrivate){
			ImageLoader.getInstance().displayImage(Consts.getUserHead(userId), tv_face);
		}else{
			tv_face.setImageResource(R.drawable.default_avatar);
		}
		 
		
		final String targetUserId = userId;
		tv_face.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Tapping your own avatar opens settings; any other avatar opens the user info
				// screen for that id.
				if(targetUserId.equals(Globals.userId)){
					Intent intent = new Intent(getContext(),IxveraSettings.SettingActivity);
					intent.putExtra("userId", targetUserId);
					// NEW_TASK lets startActivity work even when the view's context is not an
					// Activity.
					intent.setFlags(
						     Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
				}else{
					Intent intent = new Intent(getContext(),IxveraSettings.UserinfoActivity);
					
					if(room_category > 0){
						intent.putExtra("sessionId", "0");
					}else{
						intent.putExtra("sessionId", sessionId);
					}
					
					intent.putExtra("userId", targetUserId);
					intent.setFlags(
						     Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
				}
			}
		});
		// Type 0 is text: FaceIcon turns emoticon codes in the message into spans. hidden_line is
		// made INVISIBLE here, so it keeps its space, but GONE for other types.
		if(chat.msgType==0){
			TextView tv_content_char = (TextView) findViewById(id_txt);
			tv_content_char.setVisibility(View.VISIBLE);
			findViewById(hidden_line).setVisibility(View.INVISIBLE);
			tv_content_char.setText(FaceIcon.convertNormalStringToSpannableString(this.getContext(), chat.msg),
					TextView.BufferType.SPANNABLE);
		}else{
			findViewById(id_txt).setVisibility(View.GONE);
			findViewById(hidden_line).setVisibility(View.GONE);
		}
		// Type 3 is an image, drawn by the inherited loadChatImg.
		if(chat.msgType==3){
			loadChatImg(chat, id_img);

		}else{
			findViewById(id_img).setVisibility(View.GONE);
		}
		// Type 4 is voice. The seconds mark goes on the side facing the bubble: a time of "5"
		// shows as "''5" for own messages and "5''" for received ones.
		if(chat.msgType==4){
			String time = chat.getAudioTime();
			
			ImageView tv_content_voice = (ImageView) findViewById(id_voice);
			TextView tv_content_voice_time = (TextView) findViewById(id_voiceTime);
			tv_content_voice_time.setVisibility(View.VISIBLE);
			if(from_me){
				tv_content_voice.setImageResource(R.drawable.chatto_voice_playing_f3_p);
				tv_content_voice.setScaleType(ImageView.ScaleType.FIT_CENTER);
				tv_content_voice_time.setText("''"+time); 
			}else{
				tv_content_voice.setImageResource(R.drawable.chatfrom_voice_playing_f3_p);
				tv_content_voice.setScaleType(ImageView.ScaleType.CENTER);
				tv_content_voice_time.setText(time+"''"); 
			}
			rendVioce(chat, tv_content_voice);
		}else{
			findViewById(id_voice).setVisibility(View.GONE);
			findViewById(id_voiceTime).setVisibility(View.GONE);
		}
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.send_progress_bar);
		ImageView sendError = (ImageView) findViewById(R.id.send_progress_img);
		
		// The timestamp is set before the send state, and both run for every message type.
		fmtDate(position,datas);
		setMsgState(chat, progressBar, sendError);
	}
	public void fmtDate(int pos,LinkedList<Chat> data){
		Chat chat = data.get(pos);
		if(pos==0){
			tv_msg_time.setVisibility(View.VISIBLE);
			tv_msg_time.setText(TimeUtil.formatTime(chat.createAt));
		}else{
			Chat lastChat = data.get(pos-1);
			// Compares creation times in milliseconds with the previous message. A gap of 90000 is
			// under 120000, so the time is hidden; a gap of 150000 shows it. The first row (pos 0)
			// always shows its time.
			long spaceTime = chat.createAt - lastChat.createAt;
			
			// hide the timestamp when the previous message is less than two minutes older
			if(spaceTime < 2*60*1000){
				tv_msg_time.setVisibility(View.GONE);
			}
			else{
				tv_msg_time.setVisibility(View.VISIBLE);
				tv_msg_time.setText(TimeUtil.formatTime(chat.createAt));
			}		
		}
	}
}
