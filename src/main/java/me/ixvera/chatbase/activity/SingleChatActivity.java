/*
 * The one-to-one chat screen for the user in the "userId" extra within a session. After injection
 * it sets a missing or empty sessionId to "0", decides whether the chat is private, loads the
 * Contact and registers on Consts.BUS; onDestroy unregisters it. After the views exist it clears
 * the cached avatar, sets up the message list and editor with the key "userId;sessionId", clears
 * unread counts and the notification, and uploads any photos still waiting in
 * Datas.selectUploadPics. It also points the picture-picker broadcast action at the chat.
 */
package me.ixvera.chatbase.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.MsgDAO;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.utils.SpeexPlay;
import me.ixvera.chatbase.view.ChatEditor;
import me.ixvera.chatbase.view.SingleChatListView;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SingleChatActivity extends BaseActivity {
    private static final String TAG = "SingleChatActivity";

    @Extra
    String userId;
    @Extra(value = "sessionId")
    String sessionId;
    @ViewById
    SingleChatListView singleChatListView;
    @ViewById
    ChatEditor rl_edit;
    @ViewById
    TextView title_center;

    @ViewById
    ImageView tv_set_msg;
    Contact contact;
    public boolean isPrivate;// a session id longer than one character marks a private chat

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_single_chat);

    }

    @AfterInject
    void updateData() {
        // null or "" become "0", while "12" stays "12". initView repeats this step.
        sessionId = sessionId != null && sessionId.length() >= 1 ? sessionId : "0";
        // "0" is not private and "12" is. A private chat shows no title and skips the contact info
        // sync.
        isPrivate = sessionId != null && sessionId.length() > 1;
        // This is read from the intent directly and kept in a static field, which the notification
        // cancel and unread clearing also use.
        Datas.CurrentChatUserId = getIntent().getStringExtra("userId");
        contact = Contact.findByUserId(Datas.CurrentChatUserId);
        updateUserNickName();
        Log.v(TAG, contact.getNickname().toString());
        Consts.BUS.register(this);
        if (!isPrivate) {
            contact.syncGetInfo();
            updateUserNickName();
        }

    }

    @UiThread
    public void updateUserNickName() {
        if (isPrivate)
            title_center.setText("");
        else
            title_center.setText(contact.getNickname());
    }

    @SuppressLint("NewApi")
    @AfterViews
    void initView() {
        // Only when online, the avatar URL is dropped from the memory and disk caches so the next
        // display downloads it again. Offline, only a warning toast appears.
        if (NetUtil.networkCheck()) {
            String hurl = Consts.getUserHead(userId);
            MemoryCacheUtil.removeFromCache(hurl, ImageLoader.getInstance().getMemoryCache());
            DiscCacheUtil.removeFromCache(hurl, ImageLoader.getInstance().getDiscCache());
        } else {
            Toast.makeText(getBaseContext(), "亲！私聊前，请确保网络畅通", Toast.LENGTH_SHORT).show();
        }
        sessionId = sessionId != null && sessionId.length() >= 1 ? sessionId : "0";
        singleChatListView.init(contact, sessionId, rl_edit);
        title_center.setCompoundDrawables(null, null, null, null);
        title_center.setVisibility(View.VISIBLE);
        NotificationManager mNotificationManager = (NotificationManager) BaseApplication.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id used here is the hash of the user id, so only the notification
        // posted under that hash is removed.
        mNotificationManager.cancel(Datas.CurrentChatUserId.hashCode());

        // This overwrites the static action that PhotoBigViewActivity broadcasts its selection
        // under, so a selection made now is sent with the chat's action.
        Consts.BROARDCAST_SELECT_PICS_TYPE = "com.ixvera.selectmore.pic.chat";

        // The editor key joins the contact id and session, for example "u1;0".
        rl_edit.initParam(false, contact.userId + ";" + (sessionId == null ? "0" : sessionId), this);

        MsgDAO.clearUnread(Datas.CurrentChatUserId, Enums.ChatType.chat.val, sessionId);

        // Photos still waiting in the shared list are uploaded once. The list is then set to null
        // so a later screen does not send them again.
        if (Datas.selectUploadPics != null) {
            Log.w(TAG, "--小米BUG@@AfterViews--" + Datas.selectUploadPics.size());
            rl_edit.uploadSelectImage(Datas.selectUploadPics);
            Datas.selectUploadPics = null;
        }

        // The extra button is visible only for APP_ID "4" or "5".
        if (BaseApplication.APP_ID.equals("4") || BaseApplication.APP_ID.equals("5"))
            tv_set_msg.setVisibility(View.VISIBLE);
        else
            tv_set_msg.setVisibility(View.GONE);
    }

    @Click
    void btn_back() {
        SpeexPlay.stop();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same exit path as the back button. Other keys go to the default handling.
            SpeexPlay.stop();
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

    }

    @Click
    void tv_set_msg() {
        // 跳转到相应页面
        if (BaseApplication.APP_ID.equals("4") && IxveraSettings.TabsMainActivity != null) {
            Intent intent = new Intent(this, IxveraSettings.TabsMainActivity);
            intent.putExtra("userId", userId);
            intent.putExtra("sessionId", sessionId);
            startActivity(intent);
        }
        if (BaseApplication.APP_ID.equals("5") && IxveraSettings.UserinfoActivity != null) {
            Intent intent = new Intent(this, IxveraSettings.UserinfoActivity);
            intent.putExtra("userId", userId);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Leaves the event bus before the list and editor are released.
        Consts.BUS.unregister(this);
        singleChatListView.onDestroy();
        rl_edit.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:// photo taken with the camera
                if (RESULT_OK == resultCode) {
                    // The editor handles the photo; any other result code is ignored.
                    rl_edit.doSELECT_PIC_BY_TAKE_PHOTO();
                }
                break;
        }
    }
}
