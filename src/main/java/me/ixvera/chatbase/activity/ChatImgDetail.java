/*
 * Full-screen, swipeable preview of the image paths passed in the mSelectPhotos extra, opening on
 * the page whose entry equals the currentUrl extra. AndroidAnnotations injects the extras and the
 * img_bigview pager, then calls AfterViews once the layout set in onCreate exists. The inner
 * adapter builds one zoomable PhotoView per entry and loads it through the ImageLoader singleton.
 * Each page is tagged with its path so destroyItem and onDestroy can find it again and drop its
 * drawing cache.
 */
package me.ixvera.chatbase.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import me.ixvera.chatbase.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import uk.co.senab.photoview.PhotoView;

@EActivity
public class ChatImgDetail extends Activity {

	@Extra
	String currentUrl;

	@ViewById
	ViewPager img_bigview;

	@Extra
	ArrayList<String> mSelectPhotos = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_img_detail);
	}

	@AfterViews
	public void AfterViews() {
		((TextView) findViewById(R.id.title_center)).setText("预览");
		findViewById(R.id.btn_next).setVisibility(View.GONE);

		// Without the extra no adapter is set and the pager stays empty.
		if (mSelectPhotos != null) {
			SampleDetailAdapter adp = new SampleDetailAdapter();
			img_bigview.setAdapter(adp);
			// Only the first entry equal to currentUrl is used; with no match the pager stays on
			// page 0.
			for (int i = 0; i < mSelectPhotos.size(); i++) {
				if (mSelectPhotos.get(i).equals(currentUrl)) {
					img_bigview.setCurrentItem(i);
					break;
				}
			}
		}
	}

	@Click
	void btn_back() {
		finish();
	}

	class SampleDetailAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mSelectPhotos.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());

			String imgPath = mSelectPhotos.get(position);
			photoView.setTag(imgPath);
			if (imgPath.startsWith("http://")) {
				ImageLoader.getInstance().displayImage(imgPath, photoView);
			} else {
				if (imgPath.charAt(0) == '/') {
					ImageLoader.getInstance().displayImage("file://" + imgPath, photoView);
				} else {
					ImageLoader.getInstance().displayImage(imgPath, photoView);
				}
			}

			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);

			// The page was removed just above, so this tag lookup only searches the pages still
			// attached.
			View v = container.findViewWithTag(mSelectPhotos.get(position));
			if (v != null)
				v.destroyDrawingCache();
			container.destroyDrawingCache();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the PhotoView returned by instantiateItem, so identity is
			// enough.
			return view == object;
		}
	}

	@Override
	protected void onDestroy() {
		// Pages are found by the same path tags set in instantiateItem; pages no longer attached
		// are not found.
		if (mSelectPhotos != null)
			for (String str : mSelectPhotos) {
				View v = img_bigview.findViewWithTag(str);
				if (v != null)
					v.destroyDrawingCache();
			}
		super.onDestroy();
	}
}
