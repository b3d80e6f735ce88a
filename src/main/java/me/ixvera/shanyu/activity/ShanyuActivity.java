/*
 * Shows a grid of people: the first cell is always the current user, then the locally stored
 * contacts, then users from the server list who are not already contacts. initData runs in the
 * background, builds a fresh row list from the database, the network or both, and hands it to
 * stopRefresh on the UI thread, which copies it into the list the adapter reads. New-message bus
 * events and the "up_shanyu_show" broadcast stamp a contact's modifyDate, and the broadcast,
 * deletions and the static updateShow flag trigger a database-only rebuild. Tapping a cell opens
 * MeActivity_, RadioActivity_ or a chat, and long-pressing a contact offers deletion.
 */
package me.ixvera.shanyu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.event.NewMsgEvent;
import me.ixvera.chatbase.service.LocationService;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.ImageUtil;
import me.ixvera.chatbase.utils.Updater;
import me.ixvera.shanyu.R;
import me.ixvera.shanyu.data.ContactHelper;
import me.ixvera.shanyu.util.JsonHelper;
import me.ixvera.shanyu.view.RoundCornerAvatar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_shanyu)
public class ShanyuActivity extends Activity {

    private static final String TAG = "ShanyuActivity";
    /**
     * Filled from the launching intent's "isFirstLogin" extra by the generated subclass.
     */
    @Extra("isFirstLogin")
    Boolean isFirstLogin;  // 是否是第一次登陆
    /**
     * Static, so any code can request a refresh: when it is true in onResume, the grid is rebuilt
     * from the database once and the flag is cleared.
     */
    public static boolean updateShow = false;
    @ViewById
    GridView shanyu_gridview;
    @ViewById
    SwipeRefreshLayout swipe_container;
    @ViewById
    ImageView iv_photo;
    @ViewById
    Button create_voice_btn;
    private ImageAdapter adapter;
    /**
     * Highest lastLoginTime seen among drawn server rows, in the server's units; 0 means the
     * lastDate parameter is left out of the request.
     */
    private long lastDate = 0L;
    /**
     * Shared by reference with ImageAdapter; only stopRefresh on the UI thread changes its
     * contents, and it is never reassigned.
     */
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    /**
     * Contact rows, minus the current user, kept between calls so a rebuild without a database
     * reload reuses them.
     */
    private List<Map<String, Object>> databaseList = new ArrayList<Map<String, Object>>(); // 本地数据库中的数据
    /**
     * Last parsed server list; null until the first successful fetch, and kept when a later fetch
     * fails.
     */
    private List<Map<String, Object>> netList = null;
    /**
     * Keyed by contact id; only key presence is read later, to keep server users who are already
     * contacts out of the grid.
     */
    private Map<String, Integer> userIdMap = new HashMap<String, Integer>();
    private UpShowReceiver upShowReceiver;
    int screenWidth;

    /**
     * Otto subscriber: when the sender is a listed contact it shows a toast and stamps the
     * contact's modifyDate with the current time. It locks the activity, like initData, so
     * databaseList is not rebuilt while it is being scanned; the grid itself is not reloaded here.
     */
    @Subscribe
    public void whenNews(NewMsgEvent evt) {
        synchronized (this) {
        for (Map<String, Object> map : databaseList) {
            if (map.get("id").toString().equals(evt.fromUserId)) {
                toastShow(evt.fromUserId + evt.unread);
                Contact contact = Contact.findByUserId(evt.fromUserId);
                contact.modifyDate = System.currentTimeMillis();
                contact.save();
                break;
            }
        }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so events reach whenNews; onDestroy unregisters it.
        Consts.BUS.register(this);

        upShowReceiver = new UpShowReceiver();
        IntentFilter filter = new IntentFilter("up_shanyu_show");
        registerReceiver(upShowReceiver, filter);

        // chatbase检测新更新
        updateVersion();
    }

    /**
     * Runs off the UI thread through the generated subclass; any failure of the update check is
     * only logged.
     */
    @Background
    public void updateVersion() {
        try {
            Updater.updateCheck(this, R.drawable.ic_launcher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Consts.BUS.unregister(this);
        if (upShowReceiver != null) unregisterReceiver(upShowReceiver);
    }

    DisplayMetrics dm;
    int screenHeigh;

    /**
     * Runs once the views are injected. The adapter must be set before the first initData call,
     * because stopRefresh calls adapter.notifyDataSetChanged.
     */
    @AfterViews
    public void initShow() {
        SingleChatService.intent().initXMPP().start(); // 初始化XMPP服务
        showSplash();
        IxveraSettings.TabsMainActivity = RadioActivity_.class;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Used by the adapter to make each cell a square a quarter of the screen wide, for example
        // 1080 px gives 270 px.
        screenWidth = dm.widthPixels;
        screenHeigh = dm.heightPixels;

        swipe_container.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //调用首页的查询方法
                initData(true, true, true);
            }
        });
        shanyu_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int postion, long id) {
                Intent intent = null;
                // Position 0 is always the "myself" row that initData puts first.
                if (postion == 0) {
                    intent = new Intent(ShanyuActivity.this, MeActivity_.class);
                } else {
                    // Rows without "image" are the server-list rows (getView reads their sex,
                    // state and lastLoginTime); the rest are contacts and open a chat.
                    if (data.get(postion).get("image") == null) {
                        intent = new Intent(ShanyuActivity.this, RadioActivity_.class);
                        intent.putExtra("haveRadio", data.get(postion).get("state").toString());
                        intent.putExtra("sex", data.get(postion).get("sex").toString());

                    } else {
                        intent = new Intent(ShanyuActivity.this, SingleChatActivity_.class);
                        // Dropping "msg" hides the unread badge the next time this cell is drawn.
                        data.get(postion).remove("msg");
                    }
                    intent.putExtra("userId", data.get(postion).get("id").toString());
                }
                startActivity(intent);
            }
        });
        shanyu_gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int postion, long id) {
                // Only contact rows other than position 0 can be deleted; returning false leaves
                // other long presses unhandled.
                if (data.get(postion).get("image") != null && postion != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShanyuActivity.this);
                    builder.setMessage("是否删除");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String userId = data.get(postion).get("id").toString();
                            if (Contact.removeByUserId(userId)) {
                                toastShow("删除成功");
                            } else {
                                toastShow("删除失败");
                            }
                            // Reloads contacts only; server rows come from the kept netList.
                            initData(true, false, false);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.create().show();
                    return true;
                }
                return false;
            }
        });

        adapter = new ImageAdapter(this, data);
        shanyu_gridview.setAdapter(adapter);
        // The first load uses the database and the network but shows no success toast.
        initData(true, true, false);
    }


    @AfterViews
    void startLocationService() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LocationService.class);
        getApplicationContext().startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown again on return, since setSound hides it after starting the recording screen.
        create_voice_btn.setVisibility(View.VISIBLE);
        if (updateShow) {
            initData(true, false, false);
            updateShow = false;
        }
    }


    /**
     * 显示闪屏<br>
     * 1秒透明.
     */
    @UiThread
    public void showSplash() {
        iv_photo.setVisibility(View.VISIBLE);
        // Fades the splash image from 0.2 to full opacity over 1000 ms; the listener then hides it
        // and reveals the grid and button.
        AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
        aa.setDuration(1000);
        iv_photo.startAnimation(aa);
        aa.setAnimationListener(getAnimationListener());
    }

    @Background
    public void initData(boolean getNewDatabase, boolean getNewNet, boolean isRefresh) {
        synchronized (this) {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(); // 在UI线程换入adapter的data
            Map<String, Object> me = new HashMap<String, Object>();
            // The "myself" marker makes the adapter draw the current user in the first cell.
            me.put("image", "myself");
            rows.add(me);

            // 插入本地的数据
            if (getNewDatabase) {
                userIdMap.clear();
                if (databaseList != null) {
                    databaseList.clear();
                } else {
                    databaseList = new ArrayList<Map<String, Object>>();
                }

                /**
                 * 设置所有未读信息的时间，最高的那一个。
                 */
                List<Msg> msgList = Msg.getUnreadMsg();
                Log.i(TAG, msgList.size() + "");
                // Raises each contact's modifyDate to its newest unread message: with modifyDate
                // 1000 and unread messages at 1500 and 1200 it ends at 1500. Saves only when the
                // value changed.
                for (Msg msg : msgList) {
                    Contact contact = Contact.findByUserId(msg.userId);
                    boolean flag = false;
                    if (contact.modifyDate < msg.createAt) {
                        contact.modifyDate = msg.createAt;
                        flag = true;
                    }
                    if (flag) {
                        contact.save();
                    }

                }


                List<Contact> contactList = Contact.getAllContact();
                for (Contact contact : contactList) {
                    Map<String, Object> map = ContactHelper.convertMap(contact);
                    // The current user is left out here because the first cell already shows them.
                    if (!map.get("id").toString().equals(Globals.userId)) {
                        for (Msg msg : msgList) {
                            if (msg.userId.equals(map.get("id").toString())) {
                                // Marks the row as having unread messages; only the key's presence
                                // is tested by the adapter.
                                map.put("msg", msg.userId);
                                break;
                            }
                        }
                        userIdMap.put(map.get("id").toString(), rows.size());
                        databaseList.add(map);
                    }
                }
            }
            // When getNewDatabase is false the previous databaseList is reused unchanged.
            rows.addAll(databaseList);

            // 插入从网络获取的数据
            if (getNewNet) {
                // Request body, for example "userId=42&lastDate=5000" once a server row has been
                // drawn, or just "userId=42" before that.
                String conditionStr = "userId=" + Globals.userId;
                if (lastDate != 0L) {
                    conditionStr += "&lastDate=" + lastDate;
                }
                String jsonStr = null;
                try {
                    jsonStr = HttpUtil.post("shanyou/userList.json", conditionStr);
                    Log.i(TAG, jsonStr);
                } catch (IOException e) {
                    // With an older list on hand it is reused and the success toast is suppressed;
                    // without one, the null branch below shows the toast instead, so it appears
                    // only once.
                    if (netList != null) { // 沿用上次的netList, 不算刷新成功
                        toastShow("服务器开会小差···");
                        isRefresh = false;
                    }
                }
                if (jsonStr != null) {
                    // Reads each entry's id, sex, state and lastLoginTime from the "result" field.
                    netList = JsonHelper.jsonStringToList(jsonStr, new String[]{"id", "sex", "state", "lastLoginTime"}, "result");
                }
            }

            if (netList != null) {
                for (Map<String, Object> map : netList) {
                    // Server users already listed as contacts are skipped so each person appears
                    // once.
                    if (userIdMap.get(map.get("id").toString()) == null) {
                        rows.add(map);
                    }
                }
            } else {
                toastShow("服务器开会小差···");
                isRefresh = false;
            }
            // Hands the finished rows to the UI thread.
            stopRefresh(isRefresh, rows);
        }
    }

    @UiThread
    public void toastShow(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }


    @UiThread
    public void stopRefresh(boolean isRefresh, List<Map<String, Object>> rows) {
        // Cleared and refilled instead of reassigned, because ImageAdapter holds this same list.
        data.clear();
        data.addAll(rows);
        adapter.notifyDataSetChanged();
        // Stops the spinner for every load, not only for pull-to-refresh.
        swipe_container.setRefreshing(false);
        if (isRefresh)
            toastShow("刷新成功");
    }


    @Click(R.id.create_voice_btn)
    public void setSound() {
        startActivity(new Intent(ShanyuActivity.this, RecordVoiceActivity_.class));
        // The button is hidden 500 ms later, after the recording screen has started.
        hidecreate_voice_btn();
    }


    @UiThread(delay = 500)
    public void hidecreate_voice_btn() {
        create_voice_btn.setVisibility(View.GONE);
    }


    @UiThread
    public void initAvatar(RoundCornerAvatar img_avatar, String userId) {
        ImageUtil.display(Consts.getUserHead(userId), img_avatar, shanyu_gridview);
    }


    /**
     * Reads the activity's data list directly, so stopRefresh's changes show after
     * notifyDataSetChanged.
     */
    class ImageAdapter extends BaseAdapter {

        private List<Map<String, Object>> data;
        private Context context;

        public ImageAdapter(Context context, List<Map<String, Object>> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, Object> item = data.get(position);
            final ViewHolder vh;
            // A recycled cell reuses its ViewHolder; new cells get the quarter-width square size
            // once, when inflated.
            if (convertView == null) {
                vh = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.shanyu_gridview_item, null);

                vh.nms_message = ((ImageView) convertView.findViewById(R.id.nms_message));

                vh.rl_headcover = (RelativeLayout) convertView.findViewById(R.id.rl_headcover);
                vh.img_head = (RoundCornerAvatar) convertView.findViewById(R.id.img_head);
                vh.img_head.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth / 4, screenWidth / 4));
                vh.rl_headcover.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth / 4, screenWidth / 4));

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Three kinds of row: the "myself" row, contact rows with a cover and optional badge,
            // and server rows with a drawable chosen from sex and state.
            if (item.get("image") != null) { // 自己或者有信息的人
                if (item.get("image").toString().equals("myself")) {
                    vh.rl_headcover.setVisibility(View.GONE);
                    initAvatar(vh.img_head, Globals.userId);
                    vh.nms_message.setVisibility(View.GONE);
                } else {
                    vh.rl_headcover.setVisibility(View.VISIBLE);
                    vh.rl_headcover.setBackgroundResource(R.color.secret_cover_translucent);
                    initAvatar(vh.img_head, item.get("id").toString());
                    if (item.get("msg") != null) {
                        vh.nms_message.setVisibility(View.VISIBLE);
                    } else {
                        vh.nms_message.setVisibility(View.GONE);
                    }
                }
            } else {

                // 记录最后登陆时间，以便刷新服务
                if (Long.parseLong(item.get("lastLoginTime").toString()) > lastDate) {
                    lastDate = Long.parseLong(item.get("lastLoginTime").toString());
                }
                vh.nms_message.setVisibility(View.GONE);

                vh.rl_headcover.setVisibility(View.VISIBLE);
                // 设置头部根据性别和认证情况。
                if (item.get("id").toString().equals(Globals.userId)) {
                    // State "1" picks the _v drawables; sex "1" picks the man drawables, and any
                    // other value picks the woman ones.
                    if (item.get("state").toString().equals("1")) {
                        vh.rl_headcover.setBackgroundResource(R.drawable.me_head_v);
                    } else {
                        vh.rl_headcover.setBackgroundResource(R.drawable.me_head);
                    }
                } else {
                    if (item.get("sex").toString().equals("1")) {
                        if (item.get("state").toString().equals("1")) {
                            vh.rl_headcover.setBackgroundResource(R.drawable.man_head_v);
                        } else {
                            vh.rl_headcover.setBackgroundResource(R.drawable.man_head);
                        }
                    } else {
                        if (item.get("state").toString().equals("1")) {
                            vh.rl_headcover.setBackgroundResource(R.drawable.woman_head_v);
                        } else {
                            vh.rl_headcover.setBackgroundResource(R.drawable.woman_head);
                        }
                    }
                }
                // 220 out of 255 leaves the cover slightly see-through over the avatar.
                vh.rl_headcover.getBackground().setAlpha(220);
                initAvatar(vh.img_head, item.get("id").toString());
            }
            return convertView;
        }

        class ViewHolder {
            RelativeLayout rl_headcover;
            RoundCornerAvatar img_head;
            ImageView nms_message;
        }
    }

    public Animation.AnimationListener getAnimationListener() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the end of the splash fade matters; it swaps the splash image for the grid
                // and the record button.
                if (iv_photo != null) {
                    iv_photo.setVisibility(View.GONE);
                    swipe_container.setVisibility(View.VISIBLE);
                    create_voice_btn.setVisibility(View.VISIBLE);
                }
            }
        };
    }


    /**
     * Handles "up_shanyu_show": stamps the named contact's modifyDate with the current time, then
     * rebuilds the grid from the database only.
     */
    class UpShowReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("up_shanyu_show")) {
                String userId = intent.getStringExtra("userId");
                intent.getBooleanExtra("isMe", false);
                Contact contact = Contact.findByUserId(userId);
                contact.modifyDate = System.currentTimeMillis();
                contact.save();

                initData(true, false, false);
            }
        }
    }

}
