/*
 * Gives a ViewPager a fixed, prebuilt list of views. Each page adds its view to the container and
 * removes it again when the page is destroyed.
 */
package me.ixvera.chatbase.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over the face grids that FaceIcon builds, one view a page.
 */
public class FacePageAdapter extends PagerAdapter {

	private List<View> views;

	public FacePageAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is the view itself, as returned by instantiateItem.
		return view == object;
	}
}
