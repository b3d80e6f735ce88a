/*
 * Shows the albums from PicContentResolverHelper.queryLocalImageDir in a grid. On a tap, the
 * chosen album's pictures are queried and turned into PhotoItems in its bit list. The album is
 * then passed to PhotoActivity and this screen closes.
 */
package me.ixvera.chatbase.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.ixvera.chatbase.R;
import me.ixvera.chatbase.data.LocalPhoto;
import me.ixvera.chatbase.data.PhotoItem;
import me.ixvera.chatbase.utils.ImageLoaderUtil;

/**
 * The picture albums (one per MediaStore bucket) with cover and count; a tap opens the album's
 * grid in PhotoActivity.
 */
public class NewLocalPhotoDirs extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Never null after onCreate, because an empty list replaces a null result, so the adapter's
	 * getCount can always read it.
	 */
	private ArrayList<LocalPhoto> dirs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_local_dirs);
		((TextView) findViewById(R.id.title_center)).setText(R.string.camera);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		dirs = PicContentResolverHelper.queryLocalImageDir(getApplicationContext());
		if (dirs == null || dirs.isEmpty()) {
			dirs = new ArrayList<LocalPhoto>();
			Toast.makeText(getApplicationContext(), getString(R.string.pic_null_tip), Toast.LENGTH_SHORT).show();
		}
		GridView gv = (GridView) findViewById(R.id.gv_dirs);
		gv.setAdapter(new DirsAdapter());
		gv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocalPhoto aibum = dirs.get(position);
		ArrayList<LocalPhoto> pics = PicContentResolverHelper.queryLocalImage(getApplicationContext(), aibum.getDir());
		// Cleared first so the list holds only this query's pictures; a null result sends an empty
		// album.
		aibum.getBitList().clear();
		if (pics != null) {
			for (LocalPhoto p : pics) {
				aibum.getBitList().add(new PhotoItem(p.getPath()));
			}
		}
		Intent intent = new Intent(this, PhotoActivity.class);
		// Put under the key "aibum"; the bit list filled above goes with it.
		intent.putExtra("aibum", aibum);
		startActivity(intent);
		// Closing here means going back from the album grid does not return to this list.
		finish();
	}

	class DirsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dirs.size();
		}

		@Override
		public Object getItem(int position) {
			return dirs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.photoalbum_item, parent, false);
			}
			LocalPhoto dir = dirs.get(position);
			imgLoader.displayImage("file://" + dir.getPath(), (ImageView) convertView.findViewById(R.id.photoalbum_item_image),
					ImageLoaderUtil.getBigImageOptions());
			((TextView) convertView.findViewById(R.id.photoalbum_item_name)).setText(dir.getDir() + "(" + dir.getDirImageNum() + ")");
			return convertView;
		}
	}
}
