/*
 * List view for one-to-one chat messages. init binds the contact to SingleChatAdapter, stacks rows
 * from the bottom, and keeps scrolling to new rows. Pull-to-refresh switches to normal transcript
 * mode and, after 1 s, asks the adapter for older rows while keeping the reading position; a
 * ListViewGoToEndEvent restores auto-scrolling. A long press opens a dialog whose delete removes
 * the row through ChatDAO and posts ChatDelete on the bus. SingleChatListView_ injects the adapter
 * and views and calls initView once they exist.
 */
package me.ixvera.chatbase.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.adapter.SingleChatAdapter;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.ChatDAO;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.event.ChatDelete;
import me.ixvera.chatbase.event.ListViewGoToEndEvent;
import me.ixvera.chatbase.utils.NetUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;

@EViewGroup
public class SingleChatListView extends ChatAbstractListView implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Injected by SingleChatListView_ in its constructor, before any view callback.
     */
    @Bean public SingleChatAdapter adapter;

    Contact            contact;
    Dialog             longClickdialog;
    int timrnode = 0;

    public SingleChatListView(Context context) {
        super(context);
        // Each constructor inflates the same layout into this view, which supplies refreshableView
        // and listView.
        inflate(getContext(), R.layout.muc_chat_listview, this);
    }

    public SingleChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.muc_chat_listview, this);
    }

    @Subscribe
    @SuppressLint("NewApi")
    public void onListViewGoToEndEvent(ListViewGoToEndEvent evt) {
        // Back to ALWAYS_SCROLL after paging, so the row that is added next is followed and drawn.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // smoothScrollByOffset takes a count of positions, so this scrolls by size - 1 rows.
        listView.smoothScrollByOffset(adapter.datas.size() - 1);
    }

    @Override
    public void onRefresh() {
        // Being offline only shows a toast. The page is still requested below.
        if (!NetUtil.networkCheck()){
            Toast.makeText(getContext(), "亲！网络连接异常啦！", Toast.LENGTH_SHORT).show();
        }
        // Switched from ALWAYS_SCROLL so that adding older rows does not jump to the bottom, until
        // the next onListViewGoToEndEvent.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // complete means the adapter has no older rows. Further pulls then disable this view and
        // stop the spinner.
        if (adapter == null || !adapter.complete) {
            refreshableView.setRefreshing(true);
            // The older page is loaded 1 s later on this thread's looper, while the spinner shows.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && adapter.datas != null) {
                        int oldc = adapter.datas.size();
                        adapter.loadMore();
                        if (adapter.complete)
                            setEnabled(false);
                        // gonum is the number of rows added minus one. For example, going from 40
                        // to 60 rows gives 19, so the previously first message sits just below the
                        // new selection. If no rows are added, -1 is clamped to 0.
                        int gonum = adapter.datas.size() - oldc - 1;
                        adapter.notifyDataSetChanged();
                        if (gonum < 0)
                            gonum = 0;
                        listView.setSelection(gonum);//现浏览位置不变
                    }
                    refreshableView.setRefreshing(false);
                }
            }, 1000);
        } else {
            setEnabled(false);
            refreshableView.setRefreshing(false);
        }
    }

    @AfterViews
    public void initView() {
        refreshableView.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        refreshableView.setOnRefreshListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, final View mucView, int arg2, long arg3) {
                // 消息长按操作对话框
                if (!refreshableView.isRefreshing()) {
                    // The dialog only opens while no refresh runs, so a delete cannot race a page
                    // load.
                    longClickdialog = new Dialog(getContext(), R.style.Theme_CustomDialog);
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_msg_longclick, null);
                    TextView btn_delete = (TextView) view.findViewById(R.id.tv_delete);
                    TextView cancel = (TextView) view.findViewById(R.id.cancel);
                    // 删除
                    btn_delete.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The long-pressed row's tag is cast to Chat, and its pid selects the
                            // row to delete.
                            Chat chat = (Chat) mucView.getTag();
                            ChatDAO.delete(chat.pid);
                            longClickdialog.dismiss();
                            // Posted after the DAO delete, so subscribers see the row already gone
                            // from storage.
                            Consts.BUS.post(new ChatDelete(chat));
                        }
                    });
                    // 取消
                    cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            longClickdialog.dismiss();
                        }
                    });

                    longClickdialog.setContentView(view);
                    longClickdialog.show();
                }
                // The long press is consumed when the dialog is shown, so no item click follows.
                return !refreshableView.isRefreshing();
            }
        });
    }

    /**
     * Runs on the UI thread through the generated subclass, as it sets up the list view.
     */
    @UiThread
    public void init(Contact contact, String sesseionId, ChatEditor editor) {
        this.contact = contact;
        this.editor = editor;
        // The adapter is attached before initData, which is given the list view as well as the
        // contact and session.
        listView.setAdapter(adapter);
        adapter.initData(contact, sesseionId, listView);
        // Stack from bottom with ALWAYS_SCROLL keeps new messages in view. onRefresh relaxes this
        // to NORMAL while it pages, and onListViewGoToEndEvent sets it back.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    @Override
    public Uri getDataURI() {
        // Single-chat rows come from Chat's content URI.
        return Chat.CONTENT_URI;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is released after the parent's teardown.
        adapter.onDestroy();
    }
}
