/*
 * Base list view for a chat screen; subclasses supply the content URI of their messages and what a
 * pull to the top loads. After views are bound it registers on the event bus and installs
 * long-click, click and scroll handlers; onDestroy must be called to unregister. A long click
 * opens a dialog to resend failed messages, copy text or delete the row. Audio events drive a
 * voice-playing animation on the image tagged for that url, stepped every 300 ms on the UI thread
 * until the playing source changes.
 */
package me.ixvera.chatbase.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.HashSet;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.data.BaseChat;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.ChatDAO;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucDAO;
import me.ixvera.chatbase.event.AudioEvent;
import me.ixvera.chatbase.event.DelChatEvent;
import me.ixvera.chatbase.event.DelMucEvent;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.utils.SpeexPlay;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EViewGroup
public abstract class ChatAbstractListView extends RelativeLayout {
	static final String TAG = "ChatAbstractListView";

	@ViewById
	public SwipeRefreshLayout refreshableView;

	@ViewById
	public ListView listView;

	public ChatEditor editor;
	public Dialog longClickdialog;

	public ChatAbstractListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatAbstractListView(Context context) {
		super(context);
	}

	abstract public Uri getDataURI();

	abstract public void onRefresh();

	@AfterViews
	public void initListView() {
		Consts.BUS.register(this);

		// The dialog is built on every long click, but it is only shown when the row view carries
		// its BaseChat tag.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				longClickdialog = new Dialog(getContext(), R.style.Theme_CustomDialog);
				View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_msg_longclick, null);
				Object tag = arg1.getTag();
				if (tag == null) {
					Log.e("ChatRelativeLayout", "未设置TAG");
				} else {
					final BaseChat muc = (BaseChat) tag;
					// Resend appears only for messages neither sent nor received; it only marks
					// the row toSend in its DAO and warns when offline.
					if (muc.sendok != Enums.MsgState.sendOk.val && muc.sendok != Enums.MsgState.receive.val) {
						// 重发
						TextView btn_resend = (TextView) view.findViewById(R.id.tv_resend);
						btn_resend.setTag(arg1.getTag());

						btn_resend.setVisibility(View.VISIBLE);
						btn_resend.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								if (muc instanceof Muc) {
									MucDAO.updateSendOK(muc.pid, Enums.MsgState.toSend.val);
								}
								if (muc instanceof Chat) {
									ChatDAO.updateSendOK(muc.pid, Enums.MsgState.toSend.val);
								}
								longClickdialog.dismiss();

								if (!NetUtil.networkCheck()) {
									Toast.makeText(getContext(), "网络不给力，联网后自动发送!", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					// 复制
					TextView btn_copy = (TextView) view.findViewById(R.id.tv_copy);
					// Copy is offered only for msgType 0; other types hide the button.
					if (muc.msgType == 0) {
						btn_copy.setVisibility(View.VISIBLE);
						btn_copy.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ClipboardManager clip = (ClipboardManager) getContext()
										.getSystemService(Context.CLIPBOARD_SERVICE);
								clip.setText(muc.msg); // 复制
								Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
								longClickdialog.dismiss();
							}
						});
					} else {
						btn_copy.setVisibility(View.GONE);
					}
					// 删除
					TextView btn_delete = (TextView) view.findViewById(R.id.tv_delete);
					TextView cancel = (TextView) view.findViewById(R.id.cancel);

					btn_delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
							// Rows are deleted by _id from the subclass's URI, and then a Muc or
							// Chat delete event is posted so listeners can update.
							cr.delete(getDataURI(), "_id=?", new String[] { String.valueOf(muc._id) });

							longClickdialog.dismiss();
							Consts.BUS.post(muc instanceof Muc ? new DelMucEvent((Muc) muc)
									: new DelChatEvent((Chat) muc));
						}
					});
					btn_delete.setTag(arg1.getTag());
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							longClickdialog.dismiss();
						}
					});
					longClickdialog.setContentView(view);
					longClickdialog.show();
				}
				// Returning true consumes the long click only when the dialog was shown.
				return tag != null;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// Tapping any row or starting a touch scroll collapses the editor, so editor must
				// be set before the user interacts.
				editor.onSetEditorDownEvent();
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			/**
			 * 当前上滚是否到达顶部
			 */
			private boolean isTop = false;
			private boolean isSetScroll;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Reaching the top and letting the scroll settle triggers the subclass's refresh.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isTop) {
					onRefresh();
				}
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
					editor.onSetEditorDownEvent();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// On the first callback both checks run and the list ends up stacking from the
				// bottom; after that, a list whose items all fit stops stacking from the bottom.
				if (totalItemCount <= visibleItemCount) {
					listView.setStackFromBottom(false);
				}

				if (!isSetScroll) {
					listView.setStackFromBottom(true);
					listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					isSetScroll = true;
				}

				if (firstVisibleItem == 0)
					isTop = true;
				else
					isTop = false;
			}
		});
	}

	public void onDestroy() {
		Consts.BUS.unregister(this);
	}

	/**
	 * Voice images are found by the tag "imau" plus the url, so the adapter must tag them that
	 * way; a null url or no match gives null.
	 */
	public ImageView getVoidImage(String url) {
		ImageView iv;
		if (url == null)
			return null;

		String tag = "imau" + url;
		Log.i(TAG, "findtag=" + tag);
		iv = (ImageView) findViewWithTag(tag);
		if (iv == null) {
			return null;
		}
		return iv;
	}
	
	/**
	 * Urls whose animation is running; it keeps a second start event for the same url from
	 * launching a second animation loop.
	 */
	HashSet<String> plays = new HashSet<String>();
	
	@Subscribe
	public void registAudioEvent(AudioEvent event) {
		ComponentName top = BaseApplication.getTopActivity();
		if (top == null)
			return;
		// Events are ignored unless the top activity's class name contains "Chat".
		if (top.getClassName().indexOf("Chat") < 0)
			return;
		// State 1 with seconds 0 starts the animation once per url; plays blocks repeats until stop
		// removes the url.
		if (event.state == 1 && event.seconds == 0) {		
			if (!plays.contains(event.url)) {
				plays.add(event.url);
				playStep(event);
			}
		}
		if (event.state == 2) {
			stop(event.url);
		}

	}
	
	@UiThread
	public void stop(String url) {
		plays.remove(url);
		ImageView imageView = getVoidImage(url);
		if (imageView != null) {
			boolean isLeft = true;
			// The side is chosen by view id: tv_content_voice_me uses the outgoing drawables, any
			// other id the incoming ones.
			if (imageView.getId() != R.id.tv_content_voice_me)
				isLeft = true;
			else
				isLeft = false;

			imageView.setImageResource(isLeft ? R.drawable.chatfrom_voice_playing_f3
					: R.drawable.chatto_voice_playing_f3);
		}
	}

	/**
	 * Frame counter shared by all animations; it is reset to 0 whenever node % 3 is 0 so it stays
	 * small.
	 */
	int node;

	@UiThread(delay = 300)
	public void playStep(AudioEvent event) {
		// 1 表示正在播放
		if (SpeexPlay.play_state == 1) {
			ImageView imageView = getVoidImage(event.url);
			if (imageView != null) {
				boolean isLeft = true;
				if (imageView.getId() != R.id.tv_content_voice_me)
					isLeft = true;
				else
					isLeft = false;
				// Example: node 0 shows f1, 1 shows f2, 2 shows f3_p, and 3 becomes 0 again, so
				// the frames cycle every three steps.
				switch (node % 3) {
				case 0:
					node = 0;
					imageView.setImageResource(isLeft ? R.drawable.chatfrom_voice_playing_f1
							: R.drawable.chatto_voice_playing_f1);
					break;
				case 1:
					imageView.setImageResource(isLeft ? R.drawable.chatfrom_voice_playing_f2
							: R.drawable.chatto_voice_playing_f2);
					break;
				case 2:
					imageView.setImageResource(isLeft ? R.drawable.chatfrom_voice_playing_f3_p
							: R.drawable.chatto_voice_playing_f3_p);
					break;
				}
			}
		}
		// While the player's current source is this url, the step is scheduled again about 300 ms
		// later; once the source changes, the image is reset and the url released.
		if (SpeexPlay.cacheSrcPath != null && SpeexPlay.cacheSrcPath.equals(event.url)) {
			node++;
			playStep(event);
		} else {
			stop(event.url);
		}
	}

}
