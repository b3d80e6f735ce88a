/*
 * Base row view for chat messages. It shows send state through a progress bar and an error icon,
 * and renders voice and image bubbles. setMsgState tags both indicators with the message pid ("p"
 * + pid, "e" + pid) so that check3 and check7 can find them again later with findViewWithTag. For
 * a message still to send, it saves the message in the background. If the device is offline it
 * shows the error at once. Otherwise, after 3 s it shows the spinner unless the stored state is
 * sent, and after 7 s it stores state 4 and shows the error. Image bubbles add their full-size
 * path to mSelectPhotos, which the detail screen receives as its list.
 */
package me.ixvera.chatbase.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.activity.ChatImgDetail_;
import me.ixvera.chatbase.data.BaseChat;
import me.ixvera.chatbase.data.ChatDAO;
import me.ixvera.chatbase.data.ChatImage;
import me.ixvera.chatbase.data.MucDAO;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.NetUtil;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;

@SuppressLint("NewApi")
@EViewGroup
public abstract class ChatRelativeLayout extends LinearLayout {

    static final String TAG = "ChatRelativeLayout";
    /**
     * Full-size image paths shown so far, in the order each was last rendered, passed whole to the
     * detail screen. Nothing in this class creates the list. If it is null, loadChatImg's outer
     * catch swallows the exception after the thumbnail is shown.
     */
    public ArrayList<String> mSelectPhotos;

    public ChatRelativeLayout(Context context) {
        super(context);
    }

    public ChatRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tags are set before the state is read, so the delayed checks can find these exact views
     * whatever branch runs. Any state not matched below leaves visibility as it was.
     */
    public void setMsgState(final BaseChat muc, ProgressBar progressBar, ImageView sendError) {

        progressBar.setTag("p" + muc.pid);
        sendError.setTag("e" + muc.pid);

        // A confirmed send and a received message both hide both indicators.
        if (muc.sendok == Enums.MsgState.sendOk.val || muc.sendok == Enums.MsgState.receive.val) {// 发送成功
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (sendError != null)
                sendError.setVisibility(View.GONE);

        } else if (muc.sendok == 4) {
            // 4 is the state check7 stores when a send did not confirm, so the row shows as
            // failed.
            progressBar.clearAnimation();
            progressBar.setVisibility(View.GONE);
            sendError.setVisibility(View.VISIBLE);

        } else if (muc.sendok == Enums.MsgState.toSend.val || muc.sendok == 3) {
            // States toSend and 3 both start with indicators hidden, but only toSend triggers a
            // send and the timed checks below.
            Log.i(TAG, "--render veiew:" + muc.msg + ";" + "sendok=" + muc.sendok);

            progressBar.setVisibility(View.GONE);
            sendError.setVisibility(View.GONE);

            if (muc.sendok == Enums.MsgState.toSend.val) {
                // 判断是否联网
                sendChatMsg(muc);
                // sendChatMsg runs off the UI thread, so this network check runs while the save
                // may still be in progress. When offline, no timed checks are scheduled and the
                // error stays visible.
                if (!NetUtil.networkCheck()) {
                    sendError.setVisibility(View.VISIBLE);
                } else {
                    check3(muc);
                    check7(muc);
                }
            }

        }
    }

    /**
     * The tag is built from the audio file path. A click plays the clip through play, which runs
     * in the background.
     */
    public void rendVioce(final BaseChat chat, ImageView tv_content_voice) {
        tv_content_voice.setVisibility(View.VISIBLE);
        final String tag = "imau" + chat.getAudioFile();
        tv_content_voice.setTag(tag);
        Log.i(TAG, "tag=" + tag);
        tv_content_voice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                forceLayout();
                play(chat);
            }
        });

    }

    @Background
    public void play(BaseChat chat) {
        chat.play();
    }

    /**
     * Runs off the UI thread. setMsgState calls it only for messages in state toSend.
     */
    @Background
    public void sendChatMsg(BaseChat chat) {
        chat.intentSave(true);
    }

    /**
     * Runs on the UI thread 3 s after scheduling. The views are looked up again by tag, and if no
     * descendant carries them any more, the check does nothing.
     */
    @UiThread(delay = 3000)
    public void check3(BaseChat chat) {
        ProgressBar progressBar = (ProgressBar) findViewWithTag("p" + chat.pid);
        ImageView sendError = (ImageView) findViewWithTag("e" + chat.pid);

        Log.i(TAG, "--render veiew delay 3:" + chat.msg + ";" + chat.sendok + ";" + chat.jid);

        if (progressBar != null && sendError != null) {
            BaseChat qchat;
            // Single chats read the stored row from ChatDAO; any other subclass reads from MucDAO.
            if (this instanceof SingleChatView) {
                qchat = ChatDAO.findByPid(chat.pid);
            } else {
                qchat = MucDAO.findByPid(chat.pid);
            }
            // Only a stored sendOk hides the spinner. A missing row or any other state shows it as
            // still sending.
            if (qchat != null && qchat.sendok == Enums.MsgState.sendOk.val) {// 发送成功
                progressBar.setVisibility(View.GONE);
                sendError.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                sendError.setVisibility(View.GONE);
            }
        }
    }

    /**
     * After 7 s, a message whose stored state is not 1 is written as 4 through the DAO it was read
     * from and shown as failed. Only 1 counts as sent here, not 2.
     */
    @UiThread(delay = 7000)
    public void check7(BaseChat chat) {
        // Same tag lookup as check3. When the tagged views are gone, the state is neither checked
        // nor updated.
        ProgressBar progressBar = (ProgressBar) findViewWithTag("p" + chat.pid);
        ImageView sendError = (ImageView) findViewWithTag("e" + chat.pid);

        if (progressBar != null && sendError != null) {

            BaseChat qchat;
            if (this instanceof SingleChatView) {
                qchat = ChatDAO.findByPid(chat.pid);
            } else {
                qchat = MucDAO.findByPid(chat.pid);
            }
            Log.i(TAG, "--render veiew delay 7:" + chat.msg + ";" + chat.sendok + ";" + chat.jid);
            // At 7 s the spinner is always cleared, whatever the stored state.
            progressBar.clearAnimation();
            progressBar.setVisibility(View.GONE);

            if (qchat != null && qchat.sendok == Enums.MsgState.sendOk.val) {// 发送成功
                sendError.setVisibility(View.GONE);
            } else {
                if (this instanceof SingleChatView)
                    ChatDAO.updateSendOK(chat.pid, 4);
                else
                    MucDAO.updateSendOK(chat.pid, 4);
                // Reached when the row is missing or not sendOk. State 4 has just been written for
                // that pid in the matching DAO.
                sendError.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * content_img is the id of the ImageView inside this row. In state toSend, msg is the local
     * image and is handed to SingleChatService for sending. Otherwise msg holds a thumbnail path,
     * optionally followed by a newline and the full-size path.
     */
    public void loadChatImg(BaseChat chat, final int content_img) {
        try {
            final ImageView tv_content_img = (ImageView) findViewById(content_img);
            tv_content_img.setMaxWidth(BaseApplication.thumbnailMaxVal);
            tv_content_img.setMaxHeight(BaseApplication.thumbnailMaxVal);
            String big;
            if (chat.sendok == Enums.MsgState.toSend.val) { // 待发送
                try {
                    big = chat.msg;
                    ChatImage img = new ChatImage(chat, tv_content_img);
                    SingleChatService.intent().sendChatImage(img).start();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                String [] paths = chat.msg.split("\n");
                if (paths.length > 1) {
                    big = paths[1];
                } else {
                    // Without a second line, the full-size path comes from the thumbnail name. For
                    // example, "a/pic_small_100x80.jpg" loses "_small" to give "a/pic_100x80.jpg",
                    // then the regex strips "_100x80" to give "a/pic.jpg".
                    big = paths[0].replace("_small", "").replaceAll("_\\d+x\\d+[.]", ".");
                }
                if (paths[0].charAt(0) == '/') {
                    paths[0] = "file://" + paths[0];
                }
                ImageLoader.getInstance().displayImage(paths[0], tv_content_img);
            }
            tv_content_img.setVisibility(View.VISIBLE);
            if (big.charAt(0) == '/') {
                big = "file://" + big;
            }
            final String big2 = big;
            // Removing before adding moves a repeated path to the end instead of duplicating it.
            mSelectPhotos.remove(big);
            mSelectPhotos.add(big);
            // 点击查看大图
            tv_content_img.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // FLAG_ACTIVITY_NEW_TASK is what Android requires when startActivity is called
                    // from a Context that may not be an Activity.
                    Intent intent = new Intent(getContext(), ChatImgDetail_.class);
                    intent.putExtra("currentUrl", big2);
                    intent.putStringArrayListExtra("mSelectPhotos", mSelectPhotos);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
