/*
 * Grid picker for images in the device's "Camera" directory, with the selection kept in the shared
 * Datas.selectUploadPics list. After the views are bound, a background query fills photos, and
 * handler on the UI thread hides the progress bar and either shows a no-pictures toast or hands
 * the list to the adapter. Tapping a cell's tick area toggles its path in the shared list, capped
 * at 8; tapping the image opens the large view for a result; tv_send broadcasts the list under
 * "selectPics". The static PhotoBigViewActivity.parent points here only after the large view is
 * opened from this screen, and it is cleared on setup and on destroy.
 */
package me.ixvera.chatbase.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.data.LocalPhoto;
import me.ixvera.chatbase.utils.DialogFactory;
import me.ixvera.chatbase.utils.ImageLoaderUtil;
import me.ixvera.chatbase.utils.UIUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 本地相机图片
 */
@SuppressLint("HandlerLeak")
@EActivity
public class LocalCameraPhotos extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Request code used when starting PhotoBigViewActivity_ from a thumbnail tap.
	 */
	public static final int ForResult_Send = 10;

	private GridView gv_send_photos;
	/**
	 * Filled by QueryPhotoThread on a background thread and then handed to the adapter, which
	 * reads this same list; the cell click listeners also index into it by grid position.
	 */
	private ArrayList<LocalPhoto> photos = new ArrayList<LocalPhoto>();
	private LocalPhotoAdapter mAdapter;

	private Button btn_more;
	private TextView tv_title;
	private Button btn_confirm;

	@ViewById
	TextView tv_send;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_camera_photos);
	}

	@AfterViews
	public void initUIResources() {
		PhotoBigViewActivity.parent = null;
		// A selection passed in by the caller replaces the shared list, and the send label shows
		// its size, e.g. 3 paths give 发送(3); otherwise the shared list starts empty and the label
		// keeps its layout text.
		if (getIntent().hasExtra("mSelectPhotos")) {
			Datas.selectUploadPics = getIntent().getStringArrayListExtra("mSelectPhotos");
			tv_send.setText("发送(" + Datas.selectUploadPics.size() + ")");
		} else {
			Datas.selectUploadPics = new ArrayList<String>();
		}
		btn_more = (Button) findViewById(R.id.button_back);
		tv_title = (TextView) findViewById(R.id.title_center);
		btn_confirm = (Button) findViewById(R.id.button_send_photo);
		UIUtil.updateTitle(btn_more, true, R.drawable.nextbutton_green, "更多", tv_title, "Camera", btn_confirm, true, R.drawable.nextbutton_green, "");
		gv_send_photos = (GridView) findViewById(R.id.gv_send_photos);
		QueryPhotoThread();
		// The confirm button is relabelled as cancel and only closes the screen, sending nothing.
		btn_confirm.setText(getString(R.string.cancel));
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The adapter starts on its own empty list; the photos the query adds reach it on the UI
		// thread, through updatePhotoDates in handler.
		if (mAdapter == null) {
			mAdapter = new LocalPhotoAdapter(getApplicationContext(), new ArrayList<LocalPhoto>());
		}
		// The caller's selection is ticked from the start.
		mAdapter.updateSelectPhotos(Datas.selectUploadPics);

		gv_send_photos.setAdapter(mAdapter);
		gv_send_photos.setOnItemClickListener(this);

		gv_send_photos.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Tick icons are refreshed again when the scroll state changes, by re-reading the
				// shared selection.
				mAdapter.updateSelectPhotos(Datas.selectUploadPics);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Background
	void QueryPhotoThread() {
		// Every directory entry whose getDir is exactly "Camera" adds its images to photos; all
		// entries are logged.
		ArrayList<LocalPhoto> photoDir = PicContentResolverHelper.queryLocalImageDir(getApplicationContext());
		if (photoDir != null) {
			for (int i = 0; i < photoDir.size(); i++) {
				if ("Camera".equals(photoDir.get(i).getDir())) {
					ArrayList<LocalPhoto> tempPics = PicContentResolverHelper.queryLocalImage(getApplicationContext(), photoDir.get(i).getDir());
					photos.addAll(tempPics);
					Log.i("GETLOCALPHOTO", photoDir.get(i).getPath());
				}
				Log.i("GETLOCALPHOTO", photoDir.get(i).getDir());
			}
			// A null directory list and an empty result both end in case 0.
			if (photos.size() > 0) {
				handler(1);
			} else {
				handler(0);
			}
		} else {
			handler(0);
		}
	}

	@Click
	public void button_back() {
		// Back leads to the directory list rather than just closing this screen.
		Intent itent = new Intent(this, NewLocalPhotoDirs.class);
		startActivity(itent);
		finish();
	}

	@Click
	public void tv_send() {
		// A null or empty selection sends no broadcast, but the screen still closes.
		if (Datas.selectUploadPics != null && Datas.selectUploadPics.size() >= 1) {
			Intent intent = new Intent(Consts.BROARDCAST_SELECT_PICS_TYPE);
			intent.putStringArrayListExtra("selectPics", Datas.selectUploadPics);
			sendBroadcast(intent);
		}
		finish();
	}

	@UiThread
	void handler(int what) {
		// Runs on the UI thread through AndroidAnnotations, so the background query's view and
		// adapter updates happen here.
		switch (what) {
		case 0: // 无数据
			findViewById(R.id.selecte_photo_progressbar).setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), getString(R.string.pic_null_tip), Toast.LENGTH_SHORT).show();
			break;
		case 1: // 有数据
			findViewById(R.id.selecte_photo_progressbar).setVisibility(View.GONE);
			mAdapter.updatePhotoDates(photos);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Grid item clicks do nothing; selection and previews are driven by the listeners each
		// cell gets in getView.
		if (photos != null && photos.isEmpty()) {
			return;
		}
	}

	/**
	 * Grid adapter for square thumbnails with a tick on each path found in selectPhotos. Once
	 * updateSelectPhotos is called from the activity, selectPhotos refers to the same list object
	 * as Datas.selectUploadPics.
	 */
	class LocalPhotoAdapter extends BaseAdapter {

		private Context mContext;
		private int mImageWidth = 0;
		private ArrayList<LocalPhoto> cameraPhotos;
		private LayoutInflater inflater;
		private ArrayList<String> selectPhotos;

		public LocalPhotoAdapter(Context context, ArrayList<LocalPhoto> cameraPhotos) {
			this.mContext = context;
			this.cameraPhotos = cameraPhotos;
			// Cells are a third of the screen wide; with a 1080-pixel screen each is 360 pixels
			// square, and integer division drops any remainder.
			mImageWidth = BaseApplication.screenWidth / 3;
			inflater = LayoutInflater.from(mContext);
		}

		/**
		 * The adapter takes the given list itself; null only invalidates the grid and keeps the
		 * old data.
		 */
		public void updatePhotoDates(ArrayList<LocalPhoto> pics) {
			if (pics != null) {
				this.cameraPhotos = pics;
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		/**
		 * A null selection is ignored and the previous one is kept.
		 */
		public void updateSelectPhotos(ArrayList<String> selects) {
			if (selects != null) {
				selectPhotos = selects;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return cameraPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return cameraPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final String url = cameraPhotos.get(position).getPath();
			final View view;
			ImageView tip_icon;
			// Recycled cells drop the drawing caches of their image and tick views before being
			// bound to a new path.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_photos_detail, null);
			} else {
				ImageView imgView = (ImageView) convertView.findViewById(R.id.photo_detail_img);
				if (imgView != null) {
					imgView.destroyDrawingCache();
				}
				tip_icon = (ImageView) convertView.findViewById(R.id.img_select_icon);
				if (tip_icon != null) {
					tip_icon.destroyDrawingCache();
				}
			}

			view = convertView;
			ImageView imgView = (ImageView) convertView.findViewById(R.id.photo_detail_img);
			tip_icon = (ImageView) convertView.findViewById(R.id.img_select_icon);

			// Tags carry the path with an icon or img prefix, so both views of one path can be
			// told apart.
			tip_icon.setTag("icon" + url);
			imgView.getLayoutParams().width = mImageWidth;
			imgView.setTag("img" + url);
			imgView.getLayoutParams().height = mImageWidth;

			ImageLoader.getInstance().displayImage("file://" + url, imgView, ImageLoaderUtil.getBigImageOptions());

			// A selected path marks the photo selected and shows the tick; otherwise only the tick
			// is hidden, and the photo's selected flag is left as it was.
			if (isContainSelectedPhoto(url)) {
				cameraPhotos.get(position).setSelected(true);
				tip_icon.setVisibility(View.VISIBLE);
			} else {
				tip_icon.setVisibility(View.GONE);
			}

			convertView.findViewById(R.id.img_no_select_icon).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener reads from photos, not cameraPhotos; the two are the same list
					// once handler has passed photos to updatePhotoDates.
					String p = photos.get(position).getPath();
					View vs = view.findViewById(R.id.img_select_icon);
					// The tick's visibility is the toggle state. If it is visible, the path is
					// removed; otherwise a pick while 8 paths are held shows a dialog and changes
					// nothing.
					if (vs.getVisibility() != View.GONE) {
						photos.get(position).setSelected(false);
						vs.setVisibility(View.GONE);
						Datas.selectUploadPics.remove(p);
					} else {
						if (Datas.selectUploadPics != null && Datas.selectUploadPics.size() >= 8) {
							DialogFactory.createDialog(LocalCameraPhotos.this, android.R.drawable.ic_dialog_alert, R.string.prompt, android.R.string.cancel, R.string.photo_max).show();
							return;
						}
						photos.get(position).setSelected(true);
						vs.setVisibility(View.VISIBLE);
						if (Datas.selectUploadPics == null) {
							Datas.selectUploadPics = new ArrayList<String>();
						}

						// Removing before adding keeps each path at most once and moves a
						// re-picked path to the end.
						Datas.selectUploadPics.remove(p);
						Datas.selectUploadPics.add(p);
					}
					tv_send.setText("发送(" + Datas.selectUploadPics.size() + ")");
				}
			});

			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String currentUrl = photos.get(position).getPath();

					// The tapped photo is moved to the end of the shared selection, or added if
					// absent, so opening the large view also selects it.
					Datas.selectUploadPics.remove(currentUrl);
					Datas.selectUploadPics.add(currentUrl);

					Intent intent = new Intent();
					intent.setClass(LocalCameraPhotos.this, PhotoBigViewActivity_.class);
					intent.putStringArrayListExtra("mSelectPhotos", Datas.selectUploadPics);
					intent.putExtra("currentUrl", currentUrl);
					startActivityForResult(intent, ForResult_Send);
					// Set after starting the large view so that screen can reach this activity;
					// initUIResources and onDestroy reset it to null.
					PhotoBigViewActivity.parent = LocalCameraPhotos.this;
				}
			});

			return convertView;
		}

		private boolean isContainSelectedPhoto(String path) {
			if (selectPhotos != null && selectPhotos.size() > 0 && path != null && path.length() > 0) {
				for (int i = 0; i < selectPhotos.size(); i++) {
					if (selectPhotos.get(i).equals(path))
						return true;
				}
			}
			return false;
		}

		public void clearBitmapCache() {
		}
	}

	@Override
	protected void onDestroy() {
		PhotoBigViewActivity.parent = null;
		super.onDestroy();
	}
}
