/*
 * Binds an album's bit list to a grid of square cells, each sized to a third of the screen width.
 * Each cell loads its picture from the file path and shows a picked or plain marker from the
 * item's flag. Because the list is read live from the album, changing a selection shows after
 * notifyDataSetChanged.
 */
package me.ixvera.chatbase.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.activity.PhotoActivity;
import me.ixvera.chatbase.data.LocalPhoto;
import me.ixvera.chatbase.data.PhotoItem;
import me.ixvera.chatbase.utils.ImageLoaderUtil;

/**
 * The grid of one album's pictures: each cell shows the picture and, when it is picked, the tick.
 */
public class PhotoAdappter extends BaseAdapter {

	private LayoutInflater inflater;
	private LocalPhoto aibum;
	private int mImageWidth;

	public PhotoAdappter(PhotoActivity context, LocalPhoto aibum) {
		this.inflater = LayoutInflater.from(context);
		this.aibum = aibum;
		// Fixed at construction; e.g. a 1080-pixel screen gives 360-pixel cells.
		mImageWidth = BaseApplication.screenWidth / 3;
	}

	@Override
	public int getCount() {
		return aibum.getBitList().size();
	}

	@Override
	public Object getItem(int position) {
		return aibum.getBitList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photoalbum_gridview_item, parent, false);
		}
		PhotoItem item = aibum.getBitList().get(position);
		ImageView img = (ImageView) convertView.findViewById(R.id.photo_img_view);
		// Width and height are set equal on every bind, which keeps each cell square.
		img.getLayoutParams().width = mImageWidth;
		img.getLayoutParams().height = mImageWidth;
		ImageLoader.getInstance().displayImage("file://" + item.getOtherPath(), img, ImageLoaderUtil.getBigImageOptions());
		((ImageView) convertView.findViewById(R.id.photo_select))
				.setImageResource(item.isSelect() ? R.drawable.pic_select : R.drawable.pic_normal);
		return convertView;
	}
}
