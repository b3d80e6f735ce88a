/*
 * Tests the settings screen and the app-wide behaviour around it under Robolectric: the
 * notification switches, feedback, new-message notifications, logout, reconnecting after network
 * changes or from the service timer, and the update check. The tests share static state: Globals
 * fields, the static IxveraXMPPConnect.conn and static throttle timestamps. So helpers set up what
 * each test needs. login registers a fresh XMPP account with a shell script and signs it in,
 * expire zeroes a throttle field by reflection, and tearDown drops the connection. Incoming
 * messages go straight into RecievePacketListener, and their notifications are read back by id.
 * Robolectric only records service starts, so runStartedServices replays the SingleChatService_
 * ones.
 */
package me.ixvera.chatbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import me.ixvera.chatbase.activity.SettingActivity_;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.activity.SuggestionActivity;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.service.NotificationUtil;
import me.ixvera.chatbase.service.RecievePacketListener;
import me.ixvera.chatbase.service.SingleChatService_;
import me.ixvera.chatbase.utils.Updater;
import me.ixvera.shanyu.R;
import me.ixvera.shanyu.ShanyuService;
import me.ixvera.shanyu.activity.SplashActivity_;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: settings, logout, the new-message notification, network changes and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Taken again in setUp for every test, because Robolectric builds a new Application for each
     * one.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The next test signs in afresh.
        if (IxveraXMPPConnect.conn != null) IxveraXMPPConnect.conn.disconnect();
    }

    /** A new user with an XMPP account (password "pw" + user) on the stand-in. */
    static String register() throws Exception {
        // "s" plus the first 10 hex digits of a random UUID with its dashes removed, 11 characters
        // in all, so repeated runs do not reuse an account.
        String user = "s" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        // The script gets the user name and the password "pw" + user. Error output is merged into
        // standard output.
        Process p = new ProcessBuilder("bash", "stubs/server/prosody/register.sh", user, "pw" + user)
                .redirectErrorStream(true).start();
        // A nonzero exit status from the script fails the test here, instead of at the later
        // sign-in.
        assertEquals(0, p.waitFor());
        return user;
    }

    /** A new user, logged in as the app's user. */
    static String login() throws Exception {
        String user = register();
        // Drops any earlier session before the credentials change, so the check below is about the
        // new user.
        if (IxveraXMPPConnect.conn != null) IxveraXMPPConnect.conn.disconnect();
        // The app reads its credentials from these globals, and the password must match the one
        // just registered.
        Globals.userId = user;
        Globals.password = "pw" + user;
        assertTrue(IxveraXMPPConnect.isAuthenticated());
        return user;
    }

    /** Runs the service actions the code started, as the system would. */
    static void runStartedServices(Application app) {
        // Idles the main looper first, so that broadcasts and posted work have started their
        // services before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        // getNextStartedService removes each intent it returns. Intents for other services are
        // therefore taken and dropped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (SingleChatService_.class.getName().equals(i.getComponent().getClassName())) {
                // Builds the service and calls onHandleIntent directly on the test thread, so the
                // work is done when this returns.
                Robolectric.buildService(SingleChatService_.class, i).create().get().onHandleIntent(i);
            }
        }
    }

    /** A chat message from another user, as the XMPP connection hands it to the app. */
    static void deliver(String from, String body, int msgType) {
        // The message is addressed to the current Globals.userId, so callers set that first.
        Message msg = new Message(Globals.userId + "@chatserver.example", Message.Type.chat);
        // The sender JID carries the resource "/app". receive reads the notification back by the
        // hashCode of the plain name instead.
        msg.setFrom(from + "@chatserver.example/app");
        // A random packet ID, so every delivery counts as a separate message.
        msg.setPacketID(UUID.randomUUID().toString());
        msg.setBody(body);
        msg.setProperty("msgType", msgType);
        // The time goes in as a string of epoch milliseconds, not as a long.
        msg.setProperty("date", String.valueOf(System.currentTimeMillis()));
        // The listener is called directly, so no XMPP connection is needed.
        new RecievePacketListener().processPacket(msg);
    }

    /** The notification a text message from that user gives. */
    private Notification receive(String from, String body) {
        deliver(from, body, 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are keyed by the sender's user name hashCode. The result is null when
        // nothing was posted under that id.
        return shadowOf(nm).getNotification(from.hashCode());
    }

    /** Lets the time of a throttle (a static "last time" field) run out, as a wait would. */
    private static void expire(Class<?> c, String field) throws Exception {
        // Reflection reaches the private static field. setLong with a null target works because
        // the field is static.
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        // Zero puts the last time at the epoch, so any interval the throttle checks has already
        // passed.
        f.setLong(null, 0);
    }

    private static String unique() {
        // Same form as the names in register, but with prefix "u". These ids are never registered
        // on the server.
        return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    @Test
    public void switchesSetGlobalsAndTheNotificationFollowsThem() throws Exception {
        // A fresh user id, so earlier notifications or unread counts cannot affect this test.
        Globals.userId = unique();
        // Both switches start off, so each click below turns its flag on or off from a known
        // value.
        Globals.notifyVoice = 0;
        Globals.notifyShake = 0;
        SettingActivity_ a = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        // "1.0" is also the version that the update check below treats as current.
        assertEquals("1.0", ((android.widget.TextView) a.findViewById(R.id.ixvera_version)).getText().toString());

        a.findViewById(R.id.voice_switch).performClick();
        assertEquals(1, Globals.notifyVoice);
        // Resets the sound throttle before every message, so a second notification inside the
        // throttle window still shows the defaults being checked.
        expire(NotificationUtil.class, "lastPlaySound");
        // Traced: notifyVoice 1 with notifyShake 0 gives DEFAULT_VIBRATE, both at 1 give 0, and
        // notifyVoice 0 with notifyShake 1 gives DEFAULT_SOUND. A flag of 1 drops its default.
        // Each receive uses a new sender, so each one is a new notification and not a count
        // update.
        assertEquals(Notification.DEFAULT_VIBRATE, receive(unique(), "a").defaults);

        a.findViewById(R.id.shake_switch).performClick();
        assertEquals(1, Globals.notifyShake);
        expire(NotificationUtil.class, "lastPlaySound");
        assertEquals(0, receive(unique(), "b").defaults);

        a.findViewById(R.id.voice_switch).performClick();
        assertEquals(0, Globals.notifyVoice);
        expire(NotificationUtil.class, "lastPlaySound");
        assertEquals(Notification.DEFAULT_SOUND, receive(unique(), "c").defaults);
    }

    @Test
    public void feedbackTypedOnTheScreenReachesTheApiAndAnEmptyOneIsNotSent() throws Exception {
        // A unique QQ token on every run, so the feedback keys checked at the end are not shared
        // with earlier runs.
        Globals.qqToken = unique();
        ApiImpl.loginByQQ();
        SettingActivity_ a = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        a.findViewById(R.id.rl_feedback).performClick();
        // The click only records the activity start, so the test builds SuggestionActivity from
        // that intent itself.
        SuggestionActivity s = Robolectric.buildActivity(SuggestionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        EditText content = (EditText) s.findViewById(R.id.et_content);
        // With the content empty, the tips toast appears at once and no request is made.
        s.findViewById(R.id.send_btn).performClick();
        assertEquals(s.getString(R.string.tv_null_tips), ShadowToast.getTextOfLatestToast());

        // Non-ASCII text, "&", "%" and a newline check that the body reaches the API unchanged.
        String text = "界面太暗 & 字太小\n第二行: 100% 同意";
        content.setText(text);
        String token = Globals.token;
        // A bad token makes the API refuse. The screen must stay open and keep the typed text so
        // the user can send again.
        Globals.token = "not-a-token";
        s.findViewById(R.id.send_btn).performClick();
        // The send completes off the main thread, so the result toast is polled for, not read at
        // once.
        awaitToast("反馈失败缺少参数token");
        assertFalse(s.isFinishing());
        assertEquals(text, content.getText().toString());

        // Puts the real token back, so this send succeeds and the screen finishes.
        Globals.token = token;
        s.findViewById(R.id.send_btn).performClick();
        awaitToast("反馈成功");
        assertTrue(s.isFinishing());
        Properties state = new Properties();
        // The API writes its state under target/api-data, with keys of the form
        // user.<id>.feedback.<n>.
        try (Reader r = Files.newBufferedReader(new File("target/api-data/state.properties").toPath())) {
            state.load(r);
        }
        assertEquals(text, state.getProperty("user." + Globals.userId + ".feedback.1"));
        // No second entry means the refused attempt stored nothing, so only the successful send
        // was kept.
        assertNull(state.getProperty("user." + Globals.userId + ".feedback.2"));
    }

    private static void awaitToast(String text) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 seconds. Idling the main looper lets toasts posted
        // from background threads appear.
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop, so a timeout fails and reports the last toast text.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundMessageNotifiesAndOpensTheChatWithTheSender() {
        Globals.userId = unique();
        String from = unique();
        Notification n = receive(from, "你好");
        // The first message from a sender shows its body as the notification text.
        assertEquals("你好", shadowOf(n).getContentText().toString());
        // The pending intent opens the chat screen, with the sender as the userId extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SingleChatActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals(from, open.getStringExtra("userId"));
        // A second unread message from the same sender shows the count instead.
        assertEquals("发来2条消息", shadowOf(receive(from, "在吗")).getContentText().toString());
    }

    @Test
    public void anOlderNotificationOpensItsOwnChatOrRoom() {
        Globals.userId = unique();
        String a = unique();
        Notification older = receive(a, "一");
        receive(unique(), "二");
        // A later message from a different sender leaves the older notification's intent pointing
        // at its own sender.
        assertEquals(a, shadowOf(older.contentIntent).getSavedIntent().getStringExtra("userId"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String r1 = unique(), r2 = unique();
        // Room notifications are keyed by the hashCode of the second argument, which is how
        // r1.hashCode() reads them back.
        NotificationUtil.mucroomNotification("房一", r1, "族[房一]", "x");
        NotificationUtil.mucroomNotification("房二", r2, "族[房二]", "y");
        Intent open = shadowOf(shadowOf(nm).getNotification(r1.hashCode()).contentIntent).getSavedIntent();
        // The first room's name extra survives the second room's notification.
        assertEquals("房一", open.getStringExtra("name"));
    }

    @Test
    public void logoutDisconnectsClearsAndOpensTheSplash() throws Exception {
        // A real signed-in session is needed, so that the disconnect on logout can be seen.
        login();
        SettingActivity_ a = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        a.findViewById(R.id.btn_quit).performClick();
        assertFalse(IxveraXMPPConnect.conn.isConnected());
        // Logout clears the user id to null, not just the connection.
        assertNull(Globals.userId);
        assertTrue(a.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity_.class.getName(), next.getComponent().getClassName());
        // The "quit" extra tells the splash screen that it was opened by a logout.
        assertTrue(next.getBooleanExtra("quit", false));
    }

    @Test
    public void networkLostDisconnectsAndNetworkBackLogsInAgain() throws Exception {
        login();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments: detailed state, Wi-Fi type, subtype 0, available, then the coarse state.
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);

        // A first "up" broadcast while still signed in. Only the drop and recovery after it are
        // asserted.
        shadowOf(cm).setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver passes its work to SingleChatService_, which has to be run before the
        // connection state is checked.
        runStartedServices(app);

        shadowOf(cm).setActiveNetworkInfo(down);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedServices(app);
        assertFalse(IxveraXMPPConnect.conn.isConnected());

        shadowOf(cm).setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedServices(app);
        // Checked on the same static connection object that was disconnected above.
        assertTrue(IxveraXMPPConnect.conn.isAuthenticated());
    }

    @Test
    public void serviceTimerLogsInAgainWhileTheAppIsOnTop() throws Exception {
        String user = login();
        // Drops the session, so that only the service can restore it.
        IxveraXMPPConnect.conn.disconnect();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, SettingActivity_.class);
        // A fake task list with a settings screen on top, because the timer signs in again only
        // while the app is in front.
        shadowOf(am).setTasks(Collections.singletonList(top));
        try {
            // The timer runs on another thread, so the test polls up to 100 times at 100 ms, about
            // 10 seconds.
            Robolectric.buildService(ShanyuService.class).create();
            for (int i = 0; i < 100 && !IxveraXMPPConnect.conn.isAuthenticated(); i++) Thread.sleep(100);
            // getUser returns the full JID, user@domain/resource, so the prefix checks that the
            // same user signed in again.
            assertTrue(IxveraXMPPConnect.conn.getUser().startsWith(user + "@"));
        } finally {
            // Clears the fake task list even when the wait or the assertion fails.
            shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        }
    }

    @Test
    public void updateCheckDownloadsAndInstallsANewerVersionOnly() throws Exception {
        // A unique APK name on every run, so the downloaded file is always new.
        String name = unique() + ".apk";
        File www = new File("target/api-data/www");
        www.mkdirs();
        // Just known bytes, so the download can be compared exactly.
        byte[] apk = ("apk " + name).getBytes("UTF-8");
        Files.write(new File(www, name).toPath(), apk);
        File update = new File(www, "update.xml");
        // The archive parses as this app, signed as the installed one.
        File saved = new File(BaseApplication.getCacheFile(), BaseApplication.CHANNEL + "9.9_" + name);
        // Archive info is registered for the path the download is saved to. It has this app's
        // package name and signature "0102".
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(saved.getAbsolutePath(), archive);
        // The installed package gets the same signatures, so the archive matches the installed
        // app.
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        installed.signatures = archive.signatures;
        shadowOf(app.getPackageManager()).installPackage(installed);

        // Version 9.9 is newer than the installed 1.0, so this check should download and install.
        Files.write(update.toPath(), ("<update><version>9.9</version><description>new</description><path>http://127.0.0.1:18080/"
                + name + "</path></update>").getBytes("UTF-8"));
        // Resets the check throttle, so this call is not skipped as too soon.
        expire(Updater.class, "lastCheckUpdateTime");
        // The assertions follow with no waiting, so here the download and install start finish
        // before the call returns.
        Updater.updateCheck(app, R.drawable.ic_launcher);
        // The file is saved in the cache directory as CHANNEL + version + "_" + name.
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        // The install intent is ACTION_VIEW with the APK MIME type, pointing at the saved file.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(saved.getAbsolutePath(), install.getData().getPath());

        // Version 1.0 is equal to the installed version, so nothing should be installed.
        Files.write(update.toPath(), ("<update><version>1.0</version><description>same</description><path>http://127.0.0.1:18080/"
                + name + "</path></update>").getBytes("UTF-8"));
        expire(Updater.class, "lastCheckUpdateTime");
        Updater.updateCheck(app, R.drawable.ic_launcher);
        // Null means no activity was started, so no install screen opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
