package me.ixvera.chatbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import me.ixvera.chatbase.activity.ChatImgDetail_;
import me.ixvera.chatbase.activity.LocalCameraPhotos_;
import me.ixvera.chatbase.activity.NewLocalPhotoDirs;
import me.ixvera.chatbase.activity.PhotoActivity;
import me.ixvera.chatbase.activity.PhotoBigViewActivity_;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.ChatImage;
import me.ixvera.chatbase.data.LocalPhoto;
import me.ixvera.chatbase.data.PhotoItem;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.IOUtil;
import me.ixvera.chatbase.utils.ImageUtil;
import me.ixvera.commons.image.ImageDecoder;
import me.ixvera.commons.image.ImageResize;
import me.ixvera.commons.image.ResizeMode;
import me.ixvera.shanyu.R;

import org.androidannotations.api.BackgroundExecutor;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Issue 11: pictures picked in a chat become picture messages; a picture row opens full size. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    private Application app;
    private Media media;

    /** The device's picture index (MediaStore), holding the rows each test makes. */
    public static class Media extends ContentProvider {
        /**
         * Made per provider instance in onCreate; create(null) gives an in-memory database that is
         * gone once tearDown closes it.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Only these columns exist, so an app query that projects or filters on any other
            // column fails in SQLite.
            db.execSQL("create table images(_id integer primary key, _data text, orientation int, "
                    + "bucket_display_name text, _display_name text, _size int, date_modified int)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Builds SQL from the caller's projection, selection and sort, binding args to the
            // selection's ? placeholders; the sort is appended only when one is given.
            return db.rawQuery("select " + TextUtils.join(",", projection) + " from images where (" + selection + ")"
                    + (sort == null ? "" : " order by " + sort), args);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri with the new row id appended, as content providers usually do.
            return Uri.withAppendedPath(uri, "" + db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            // Deletes and updates are ignored and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // The picked-picture list is static, so it is cleared before each test.
        Datas.selectUploadPics = null;
        app = RuntimeEnvironment.getApplication();
        media = Robolectric.setupContentProvider(Media.class, "media");
    }

    @After
    public void tearDown() {
        media.db.close();
        // The chat connection is static too; disconnecting it keeps a login from carrying into the
        // next test.
        if (IxveraXMPPConnect.conn != null) IxveraXMPPConnect.conn.disconnect();
    }

    /** A JPEG of w×h in the album (bucket) given, indexed as the camera app would. */
    private String picture(String bucket, int w, int h) throws Exception {
        File dir = new File(app.getExternalFilesDir(null), bucket);
        dir.mkdirs();
        File f = new File(dir, UUID.randomUUID() + ".jpg");
        // A black JPEG of exactly w×h; the random name lets one bucket hold several pictures.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("orientation", 0);
        v.put("bucket_display_name", bucket);
        v.put("_display_name", f.getName());
        v.put("_size", f.length());
        // MediaStore keeps date_modified in seconds.
        v.put("date_modified", System.currentTimeMillis() / 1000);
        media.insert(Uri.parse("content://media/external/images/media"), v);
        return f.getAbsolutePath();
    }

    /** Lets background work, posted UI work and started services run until cond holds (at most ~20 s). */
    private void until(BooleanSupplier cond) throws Exception {
        // 400 rounds of 50 ms give the 20 s limit; the final assert reports a timeout instead of
        // returning silently.
        for (int i = 0; i < 400; i++) {
            SettingsTest.runStartedServices(app);
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T cell(ListAdapter a, int pos, int id) {
        // Builds a fresh row for pos, with no view to recycle and no parent, then finds id in it.
        return (T) a.getView(pos, null, null).findViewById(id);
    }

    @Test
    public void decodingAFileGivesTheAskedSize() throws Exception {
        File f = new File(picture("Decode", 400, 300));
        // Sampled by powers of two while both sides stay at least the asked ones.
        Bitmap b = ImageDecoder.decodeFile(f, 100, 75);
        assertEquals(100, b.getWidth());
        assertEquals(75, b.getHeight());
        b = ImageDecoder.decodeFile(f, 150, 100);
        assertEquals(200, b.getWidth());
        assertEquals(150, b.getHeight());
        // A width of 120 keeps the 4:3 ratio, so the height is 120×300/400 = 90.
        b = ImageResize.resize(f, 120, 0, ResizeMode.FIT_TO_WIDTH);
        assertEquals(120, b.getWidth());
        assertEquals(90, b.getHeight());
        // A panorama's thumbnail keeps the minimum height and is cropped to the maximum width.
        Chat c = new Chat();
        c.pid = UUID.randomUUID().toString();
        c.msg = picture("Decode", 1000, 100);
        c.insert();
        // The test then reads the bounds of the file named by the first line of c.msg and expects
        // the thumbnail limits.
        new ChatImage(c, new ImageView(app));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(c.msg.split("\n")[0], o);
        assertEquals(BaseApplication.thumbnailMaxVal, o.outWidth);
        assertEquals(BaseApplication.thumbnailMinVal, o.outHeight);
    }

    @Test
    public void aNinthPickShowsTheLimitDialog() throws Exception {
        // Nine pictures, so that a ninth pick exists past the eight-picture limit.
        for (int i = 0; i < 9; i++) picture("Camera", 64, 48);
        final LocalCameraPhotos_ a = Robolectric.buildActivity(LocalCameraPhotos_.class).setup().get();
        final GridView grid = (GridView) a.findViewById(R.id.gv_send_photos);
        // The grid fills from a background query, so the test waits for all nine.
        until(() -> grid.getAdapter().getCount() == 9);
        for (int i = 0; i < 8; i++) cell(grid.getAdapter(), i, R.id.img_no_select_icon).performClick();
        assertEquals("发送(8)", ((TextView) a.findViewById(R.id.tv_send)).getText().toString());
        // The ninth tick is refused with the photo_max dialog, and the selection stays at eight.
        cell(grid.getAdapter(), 8, R.id.img_no_select_icon).performClick();
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.photo_max), d.getMessage().toString());
        assertEquals(8, Datas.selectUploadPics.size());
    }

    @Test
    public void theCameraGridShowsTheCallersPicksAndGetsItsRowsOnTheMainThread() throws Exception {
        String p = picture("Camera", 64, 48);
        List<Runnable> held = new ArrayList<>();
        // Holds background tasks instead of running them, so the query can run later on a thread
        // of the test's choosing; the finally restores the default executor for later tests.
        BackgroundExecutor.setExecutor(held::add);
        LocalCameraPhotos_ a;
        try {
            a = Robolectric.buildActivity(LocalCameraPhotos_.class, new Intent(app, LocalCameraPhotos_.class)
                    .putStringArrayListExtra("mSelectPhotos", new ArrayList<>(Arrays.asList(p)))).setup().get();
        } finally {
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }
        final GridView grid = (GridView) a.findViewById(R.id.gv_send_photos);
        // held.get(0) is the first task the screen queued, run to completion on a plain thread.
        Thread query = new Thread(held.get(0));
        query.start();
        query.join();
        // The rows found in the background reach the grid's adapter only together with its notice.
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        // Once the posted update runs, the single picture shows, ticked because the caller passed
        // it in mSelectPhotos.
        until(() -> grid.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, cell(grid.getAdapter(), 0, R.id.img_select_icon).getVisibility());
        assertEquals("发送(1)", ((TextView) a.findViewById(R.id.tv_send)).getText().toString());
    }

    @Test
    public void picturesTickedBeforeTheAlbumOpensAreSentToo() throws Exception {
        LocalPhoto album = new LocalPhoto();
        for (int i = 0; i < 2; i++) album.getBitList().add(new PhotoItem(picture("Ticked", 64, 48)));
        // The first item is ticked before PhotoActivity opens; the test taps only the second.
        album.getBitList().get(0).setSelect(true);
        PhotoActivity pa = Robolectric.buildActivity(PhotoActivity.class,
                new Intent(app, PhotoActivity.class).putExtra("aibum", album)).setup().get();
        ((GridView) pa.findViewById(R.id.photo_gridview)).performItemClick(null, 1, 1);
        // Both count, the pre-ticked one and the tapped one, and they appear in album order in
        // Datas.selectUploadPics.
        assertEquals("2", ((TextView) pa.findViewById(R.id.photo_album_chooseNum)).getText().toString());
        assertEquals(Arrays.asList(album.getBitList().get(0).getOtherPath(), album.getBitList().get(1).getOtherPath()),
                Datas.selectUploadPics);
    }

    @Test
    public void theOriginalSizeLabelFollowsThePageShown() throws Exception {
        ArrayList<String> pics = new ArrayList<>();
        // Widths 40, 41 and 42 give each page a different size label.
        for (int i = 0; i < 3; i++) pics.add(picture("Big", 40 + i, 30));
        PhotoBigViewActivity_ pv = Robolectric.buildActivity(PhotoBigViewActivity_.class,
                new Intent(app, PhotoBigViewActivity_.class).putStringArrayListExtra("mSelectPhotos", pics)
                        .putExtra("currentUrl", pics.get(0))).setup().get();
        CheckBox box = (CheckBox) pv.findViewById(R.id.initImgCheckBox);
        box.setChecked(true);
        ((ViewPager) pv.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Runs the page-change work queued on the main thread before the label is read; page 1 is
        // the 41×30 picture.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.getText().toString(), box.getText().toString().endsWith(" 41x30)"));
    }

    @Test
    public void downloadsAndUploadsTellTheirFailures() throws Exception {
        File f = new File(picture("Down", 64, 40));
        // Uploads to the server at HttpUtil.ip_api and returns the picture's URL.
        String url = HttpUtil.upload(f, null, 0, 0, "");
        File copy = new File(app.getCacheDir(), UUID.randomUUID() + ".jpg");
        assertEquals(HttpUtil.OK, HttpUtil.doBreakpointResumeDownload(url, copy, null));
        // A complete copy, its length in the file name, is not fetched again.
        assertEquals(HttpUtil.OK, HttpUtil.doBreakpointResumeDownload(url, copy, null));
        // Equal lengths show that the copy holds the whole file.
        assertEquals(f.length(), copy.length());

        // A server without the upload address answers 404.
        String api = HttpUtil.ip_api;
        // Points uploads at a path the server lacks; the finally restores the address for later
        // tests.
        HttpUtil.ip_api = api + "/none";
        try {
            HttpUtil.upload(f, null, 0, 0, "");
            fail("the upload was not refused");
        } catch (IOException expected) {
        } finally {
            HttpUtil.ip_api = api;
        }

        // A server whose every answer breaks off after 10 of its 1000 bytes.
        try (ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Serves each connection once: reads request lines up to the blank one, promises 1000
            // bytes but sends only 10, then closes the socket.
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket so = ss.accept()) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream()));
                            while (!in.readLine().isEmpty()) ;
                            so.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
                        }
                    }
                } catch (Exception closed) {
                }
            });
            // A daemon thread can't keep the JVM alive; closing ss at the end of the try makes
            // accept throw, which ends the loop.
            t.setDaemon(true);
            t.start();
            // Port 0 above let the system pick a free port; the random name ensures no cached file
            // exists yet for this URL.
            String cut = "http://127.0.0.1:" + ss.getLocalPort() + "/upload/a/b/1000_1x1_" + UUID.randomUUID() + ".jpg";
            assertFalse(HttpUtil.urlToFile(cut, true).exists());
            try {
                // Opening a stream on the short answer must throw rather than hand back 10 bytes
                // as the picture.
                IOUtil.getStreamFromNetwork(cut + "?img").close();
                fail("a broken download was taken for the picture");
            } catch (IOException expected) {
            }
        }
    }

    /** A list row's ImageView that is given b while an earlier load of another picture is still under way. */
    @Test
    public void aReusedRowShowsOnlyItsNewestPicture() throws Exception {
        // Three sizes, so each shown bitmap reveals its source: only b is 48 wide.
        String a1 = uploaded(64, 48), a2 = uploaded(80, 60), b = uploaded(48, 64);
        final List<Bitmap> shown = new ArrayList<>();
        ImageView iv = new ImageView(app) {
            // Records every bitmap the loader sets, including any that arrives late.
            @Override
            public void setImageBitmap(Bitmap bm) {
                shown.add(bm);
                super.setImageBitmap(bm);
            }
        };
        FrameLayout row = new FrameLayout(app);
        row.addView(iv);
        // Runs pending main-thread work before any load starts.
        shadowOf(Looper.getMainLooper()).idle();
        ImageUtil.displayBigImage(a1, iv, row);
        // When b is requested, a1's bitmap is in the memory cache and its display is queued on the
        // main looper but has not run.
        loaded(a1);
        ImageUtil.displayBigImage(b, iv, row);
        until(() -> !shown.isEmpty());
        // b now comes from the disk cache.
        ImageUtil.display(a2, iv, row);
        loaded(a2);
        ImageUtil.display(b, iv, row);
        shadowOf(Looper.getMainLooper()).idle();
        // Every bitmap set was b's; a late result for a1 or a2 would show as width 64 or 80.
        for (Bitmap bm : shown) assertEquals(48, bm.getWidth());
    }

    private String uploaded(int w, int h) throws Exception {
        // The unique ?n= suffix gives each call its own URI, so no cache entry from an earlier
        // call is reused.
        return HttpUtil.upload(new File(picture("Row", w, h)), null, 0, 0, "") + "?n=" + System.nanoTime();
    }

    /** Waits, without running the main looper, until uri's load has posted its picture to it. */
    private static void loaded(String uri) throws Exception {
        // Polls at most 400 × 50 ms while the main looper has nothing queued or uri's bitmap is
        // not yet in the memory cache.
        for (int i = 0; i < 400 && (shadowOf(Looper.getMainLooper()).isIdle()
                || MemoryCacheUtil.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).isEmpty()); i++)
            Thread.sleep(50);
    }

    @Test
    public void twoPicturesFromAnAlbumBecomeTwoPictureMessagesSentWithTheirUrls() throws Exception {
        // peer is the account that SettingsTest.register returns; its password is "pw" + peer, as
        // used below.
        String peer = SettingsTest.register();
        SettingsTest.login();
        final Set<String> got = new HashSet<>();
        ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", 5222, "chatserver.example");
        // A second XMPP client logs in as peer on the local server without TLS and records the
        // body of each message it receives.
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection pc = new XMPPConnection(cc);
        pc.connect();
        pc.addPacketListener(new PacketListener() {
            public void processPacket(Packet p) {
                // The listener runs on Smack's thread, so the set is locked both here and in the
                // wait below.
                synchronized (got) { got.add(((Message) p).getBody()); }
            }
        }, new PacketTypeFilter(Message.class));
        pc.login(peer, "pw" + peer);

        // A random album name, so the match below finds only this test's album among the buckets
        // left by earlier tests.
        String album = "Album" + UUID.randomUUID().toString().substring(0, 6);
        String p1 = picture(album, 640, 480), p2 = picture(album, 480, 640);
        Intent open = new Intent(app, SingleChatActivity_.class).putExtra("userId", peer);
        // The chat screen with peer is set up before the picker flow starts.
        Robolectric.buildActivity(SingleChatActivity_.class, open).setup();

        // album screen (from the picker's "更多") → this album → tick both → send
        NewLocalPhotoDirs dirs = Robolectric.buildActivity(NewLocalPhotoDirs.class).setup().get();
        GridView gv = (GridView) dirs.findViewById(R.id.gv_dirs);
        int pos = 0;
        while (!((TextView) cell(gv.getAdapter(), pos, R.id.photoalbum_item_name)).getText().toString().startsWith(album)) pos++;
        gv.performItemClick(null, pos, pos);
        // The tap on the album starts PhotoActivity; Robolectric only records the intent, so the
        // test builds that activity itself.
        Intent grid = shadowOf(app).getNextStartedActivity();
        PhotoActivity pa = Robolectric.buildActivity(PhotoActivity.class, grid).setup().get();
        GridView pg = (GridView) pa.findViewById(R.id.photo_gridview);
        pg.performItemClick(null, 0, 0);
        pg.performItemClick(null, 1, 1);
        assertEquals("2", ((TextView) pa.findViewById(R.id.photo_album_chooseNum)).getText().toString());
        pa.findViewById(R.id.tv_send).performClick();

        // Waits until peer has received both picture messages.
        until(() -> {
            synchronized (got) { return got.size() == 2; }
        });
        // Picture messages are the Chat rows with msgType 3.
        LinkedList<Chat> rows = DataUtils.list(Chat.class, "_id", "jid=? and msgType=3", peer);
        assertEquals(2, rows.size());
        for (Chat c : rows) {
            // lines[1] holds the local path and lines[2] the uploaded URL, which must be exactly a
            // body that peer received.
            String[] lines = c.msg.split("\n");
            assertTrue(lines[1].equals(p1) || lines[1].equals(p2));
            assertTrue(lines[2].startsWith("http://127.0.0.1:18080/"));
            assertTrue(got.contains(lines[2]));
        }
        pc.disconnect();
    }

    @Test
    public void aTakenPhotoIsPreviewedThenSentAsAPictureMessage() throws Exception {
        String peer = SettingsTest.register();
        SettingsTest.login();
        // Reports external storage as mounted before the camera option is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SingleChatActivity_ chat = Robolectric.buildActivity(SingleChatActivity_.class,
                new Intent(app, SingleChatActivity_.class).putExtra("userId", peer)).setup().get();
        chat.findViewById(R.id.Chat_take_pic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of the dialog opened by the picture button leads to the camera intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the photo where it was asked to.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 640×480 JPEG at EXTRA_OUTPUT as the camera would, then hands the chat an OK
        // result.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoBigViewActivity_.class.getName(), preview.getComponent().getClassName());
        final String photo = preview.getStringExtra("currentUrl");
        ActivityController<PhotoBigViewActivity_> pv = Robolectric.buildActivity(PhotoBigViewActivity_.class, preview).setup();
        // Sending from the preview must close it; the controller then takes it through pause, stop
        // and destroy.
        pv.get().findViewById(R.id.button_send_photo).performClick();
        assertTrue(pv.get().isFinishing());
        pv.pause().stop().destroy();
        until(() -> {
            Chat c = DataUtils.query(Chat.class, "jid=? and msgType=3", peer);
            // Waits for a row with sendok 1 whose msg has three lines.
            return c != null && c.sendok == 1 && c.msg.split("\n").length == 3;
        });
        String[] lines = DataUtils.query(Chat.class, "jid=? and msgType=3", peer).msg.split("\n");
        assertEquals(photo, lines[1]);
        assertTrue(lines[2].startsWith("http://127.0.0.1:18080/upload/"));
    }

    @Test
    public void receivedPicturesShowTheirThumbnailAndATapOpensOneFullSize() throws Exception {
        // Fresh random ids keep this test's rows apart from those of other tests.
        Globals.userId = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        String peer = "p" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        String[] urls = new String[2];
        for (int i = 0; i < 2; i++) {
            // The sender's app uploads the picture and sends its URL.
            File f = new File(picture("Sent", 640, 480 + i));
            // Heights 480 and 481 make the two uploads different files; deliver then hands each
            // URL to the app as a type-3 message from peer.
            urls[i] = HttpUtil.upload(f, Consts.UpProgress.setFile(f), 0, 0, "");
            SettingsTest.deliver(peer, urls[i], 3);
        }
        SingleChatActivity_ chat = Robolectric.buildActivity(SingleChatActivity_.class,
                new Intent(app, SingleChatActivity_.class).putExtra("userId", peer)).setup().get();
        final ListView list = (ListView) chat.findViewById(R.id.listView);
        // The rows arrive in the background, so the test waits until both are listed.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View second = list.getAdapter().getView(1, null, list);
        final ImageView img = (ImageView) second.findViewById(R.id.tv_content_img_other);
        // The thumbnail the stand-in scaled from the upload, not the full picture nor the fail image.
        until(() -> img.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == BaseApplication.thumbnailMaxVal);
        // Tapping the received picture must open ChatImgDetail_.
        img.performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatImgDetail_.class.getName(), detail.getComponent().getClassName());
        ChatImgDetail_ d = Robolectric.buildActivity(ChatImgDetail_.class, detail).setup().get();
        ViewPager pager = (ViewPager) d.findViewById(R.id.img_bigview);
        // The viewer opens on the tapped picture: the pager's current page is urls[1] in the list
        // it was given.
        assertEquals(urls[1], detail.getStringArrayListExtra("mSelectPhotos").get(pager.getCurrentItem()));
    }
}
