/*
 * The settings screen. It shows the app's version name and binds two switches to
 * Globals.notifyVoice and Globals.notifyShake, saving through Globals.save on every change. It
 * also opens the feedback screen and runs the log-out sequence. Activity results are passed to the
 * Umeng SSO handler that matches the request code, which needs mController to have been set in
 * afterViews.
 */
package me.ixvera.chatbase.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.view.SwichButton;
import me.ixvera.chatbase.view.UMShare;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SettingActivity extends Activity implements SwichButton.OnSwitchChangedListener {

    @ViewById
    SwichButton voice_switch;
    @ViewById
    SwichButton shake_switch;

    UMSocialService mController;
    @ViewById
    TextView ixvera_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }

    @AfterViews
    protected void afterViews() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initView();
        mController = UMShare.getUMSocialService(this);
        voice_switch.setOnSwitchChangedListener(this);
        // The stored flag is inverted: 0 means the notification is on, so it shows as switched on,
        // and any other value shows as off.
        if (Globals.notifyVoice == 0) {
            voice_switch.setStatus(true);
        } else {
            voice_switch.setStatus(false);
        }
        if (Globals.notifyShake == 0) {
            shake_switch.setStatus(true);
        } else {
            shake_switch.setStatus(false);
        }
        shake_switch.setOnSwitchChangedListener(this);

    }

    @Override
    public void onSwitchChanged(SwichButton obj, int status) {
        // The mapping is inverted when stored: status 1 (on) saves 0 and status 0 (off) saves 1.
        // Any other status value changes nothing.
        if (voice_switch.equals(obj)) {
            if (status == 0) {
                Globals.notifyVoice = 1;
                Globals.save();
            } else if (status == 1) {
                Globals.notifyVoice = 0;
                Globals.save();
            }
        } else if (shake_switch.equals(obj)) {
            if (status == 0) {
                Globals.notifyShake = 1;
                Globals.save();
            } else if (status == 1) {
                Globals.notifyShake = 0;
                Globals.save();
            }
        }

    }

    public void initTitle() {

    }

    public void initView() {
        ixvera_version.setText(getVersion());
    }


    /**
     * Returns null if the package lookup fails, so the version label is then set from null.
     */
    private String getVersion() {
        String version = null;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Click
    void btn_back() {
        finish();
    }

    @Click
    void rl_feedback() {
        Intent intent = new Intent(this, SuggestionActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @Click
    void btn_quit() {
        // 清空记录
        stopService(new Intent(this, MucChatService.class));
        try {
            if (IxveraXMPPConnect.conn != null) {
                IxveraXMPPConnect.conn.disconnect();
            } else {
                Log.i("SettingActivity", "XMPP链接为空");
            }
        } catch (Exception e1) {
            Log.e("SettingActivity", "断开XMPP失败");
            e1.printStackTrace();
        }
        Globals.ResetGlobas();
        Intent intent = new Intent(this, IxveraSettings.SplashActivity);
        intent.putExtra("quit", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mController must already be set by afterViews, or this throws. A null handler means the
        // request code is not an SSO one.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and is marked as handled; other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
