/*
 * A full-screen, swipeable viewer for the photos the user picked before sending. It reads the
 * paths from the intent extra "mSelectPhotos" into the static Datas.selectUploadPics list, which
 * the adapter and the send button then read. The pager opens on the page whose path equals
 * currentUrl. The "原图" check box adds the visible page's path to, or removes it from, the static
 * UploadImgSelectInit set, and shows that file's size and pixel dimensions. Sending broadcasts the
 * list and closes both this screen and the static parent screen.
 */
package me.ixvera.chatbase.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashSet;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.utils.LangUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import uk.co.senab.photoview.PhotoView;

@EActivity
public class PhotoBigViewActivity extends Activity {
    private static final String TAG = "PhotoBigViewActivity";

    @Extra
    String currentUrl;
    /**
     * Absolute paths of the photos marked "原图". The set is static, so it is shared across
     * instances, and initView empties it each time this screen is built.
     */
    public final static HashSet<String> UploadImgSelectInit = new HashSet<String>();
    @ViewById
    CheckBox initImgCheckBox;
    @ViewById
    ViewPager view_pager;
    @ViewById
    Button button_send_photo;
    /**
     * Starts at the last index of the list (3 photos give 2). instantiateItem then overwrites it
     * with the position of each page it creates.
     */
    int imgPostion;
    /**
     * Static: another screen is stored here so that button_send_photo can close it together with
     * this one.
     */
    public static Activity parent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_detail);
    }
    SamplePagerAdapter adapter;

    @Click
    public void button_back() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Page views are looked up by a tag equal to their path. Any view found releases its
        // drawing cache before the activity goes.
        if (Datas.selectUploadPics != null)
            for (String url : Datas.selectUploadPics) {
                View v = view_pager.findViewWithTag(url);
                if (v != null)
                    v.destroyDrawingCache();
            }
        super.onDestroy();
    }

    @AfterViews
    public void initView() {
        UploadImgSelectInit.clear();
        // This replaces the shared static list, so other screens reading Datas.selectUploadPics
        // see this selection. It is null when the extra is absent.
        Datas.selectUploadPics = getIntent().getStringArrayListExtra("mSelectPhotos");
        if (Datas.selectUploadPics != null) {
            // The label shows the count, for example 3 paths give "发送(3)".
            button_send_photo.setText("发送(" + Datas.selectUploadPics.size() + ")");
            imgPostion = Datas.selectUploadPics.size() - 1;
        }
        initImgCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // The picture on screen. A null list or a bad index throws, and the
                    // exception is only logged.
                    File f = new File(Datas.selectUploadPics.get(view_pager.getCurrentItem()));
                    String filePath = f.getAbsolutePath();
                    if (isChecked) {// show size and dimensions of the original image
                        BitmapFactory.Options imgEncodeOptions = new BitmapFactory.Options();
                        imgEncodeOptions.inJustDecodeBounds = true;// just try decode, don't write image to memory!
                        BitmapFactory.decodeFile(f.getAbsolutePath(), imgEncodeOptions);
                        initImgCheckBox.setText("原图(" + LangUtil.fmtSize(f.length()) + " "
                                + imgEncodeOptions.outWidth + "x" + imgEncodeOptions.outHeight
                                + ")");
                        // Stored in absolute form, so removal on untick must use the same form to
                        // match.
                        UploadImgSelectInit.add(filePath);
                    } else {
                        initImgCheckBox.setText("原图");
                        UploadImgSelectInit.remove(filePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Without a list no adapter is set and the pager stays empty. The check box listener is
        // already attached, though.
        if (Datas.selectUploadPics == null)
            return;
        adapter = new SamplePagerAdapter();
        view_pager.setAdapter(adapter);
        // Opens on the first path equal to currentUrl. If none matches, the pager stays on page 0.
        for (int i = 0; i < Datas.selectUploadPics.size(); i++) {
            String imgUrl = Datas.selectUploadPics.get(i);
            if (imgUrl.equals(currentUrl)) {
                view_pager.setCurrentItem(i);
                break;
            }
        }
    }

    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The count is read live from the shared static list, so replacing that list changes
            // what the pager reports.
            return Datas.selectUploadPics.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            imgPostion = position;
            PhotoView photoView = new PhotoView(container.getContext());
            String filePath = Datas.selectUploadPics.get(position);
            if (filePath.startsWith("http://"))
                ImageLoader.getInstance().displayImage(filePath, photoView);
            else
                ImageLoader.getInstance().displayImage("file://" + filePath, photoView);

            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Keep the original-size label on the page shown while the box stays ticked.
            if (initImgCheckBox.isChecked()) {
                // This uses the pager's current item rather than position, because the pager also
                // creates neighbouring pages and the label must describe the page on screen.
                File f = new File(Datas.selectUploadPics.get(view_pager.getCurrentItem()));
                BitmapFactory.Options imgEncodeOptions = new BitmapFactory.Options();
                imgEncodeOptions.inJustDecodeBounds = true;// just try decode, don't write image to memory!
                BitmapFactory.decodeFile(f.getAbsolutePath(), imgEncodeOptions);

                initImgCheckBox.setText("原图(" + LangUtil.fmtSize(f.length()) + " "
                        + imgEncodeOptions.outWidth + "x" + imgEncodeOptions.outHeight + ")");
            }

            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The page is removed first. Then any view tagged with that path drops its cache, and
            // so does the container.
            View v = container.findViewWithTag(Datas.selectUploadPics.get(position));
            if (v != null)
                v.destroyDrawingCache();
            container.destroyDrawingCache();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page key returned by instantiateItem is the PhotoView itself, so identity is
            // enough.
            return view == object;
        }
    }

    @Background
    public void img_roll() {
        img_roll_do();
    }

    @SuppressWarnings("deprecation")
    void img_roll_do() {
        try {
            updateUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UiThread
    public void updateUi() {
    }

    @Click
    public void button_send_photo() {
        Log.i(TAG, "发送图片！" + Datas.selectUploadPics);
        // Does nothing with an empty or null list. Otherwise the receiver gets the paths under
        // "selectPics", and both this screen and parent are finished.
        if (Datas.selectUploadPics != null && Datas.selectUploadPics.size() >= 1) {
            Intent intent = new Intent(Consts.BROARDCAST_SELECT_PICS_TYPE);
            intent.putStringArrayListExtra("selectPics", Datas.selectUploadPics);
            sendBroadcast(intent);
            finish();
            if (parent != null)
                parent.finish();
        }

    }
}
