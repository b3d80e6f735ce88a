/*
 * Serves ready-made views as pages; the constructor hands the list to FacePageAdapter unchanged
 * and adds no behaviour.
 */
package me.ixvera.shanyu.adapter;

import android.view.View;

import java.util.List;

import me.ixvera.chatbase.adapter.FacePageAdapter;

/**
 * 引导页的适配器，每页一个现成的 View (the same pager as the face pages)
 */
public class StartAppPageViewAdapter extends FacePageAdapter {

	public StartAppPageViewAdapter(List<View> views) {
		super(views);
	}
}
