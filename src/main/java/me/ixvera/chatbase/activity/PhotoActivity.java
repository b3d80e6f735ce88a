/*
 * Grid picker for one album passed in the "aibum" extra, keeping a counter and the shared
 * Datas.selectUploadPics list in step with each item's select flag. onCreate wires the header
 * buttons, seeds the counter and list from items already selected, and binds PhotoAdappter.
 * Tapping a cell toggles its flag, with at most 8 selections, and tapping tv_send broadcasts the
 * list under "selectPics" and closes.
 */
package me.ixvera.chatbase.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.adapter.PhotoAdappter;
import me.ixvera.chatbase.data.LocalPhoto;
import me.ixvera.chatbase.utils.DialogFactory;

public class PhotoActivity extends BaseActivity implements View.OnClickListener {
	private LocalPhoto aibum;
	private GridView gv;
	private TextView tv;
	private PhotoAdappter adapter;
	/**
	 * Number of selected items shown in tv; always changed together with the shared list.
	 */
	private int chooseNum = 0;
	/**
	 * Keeps repeated taps on send from broadcasting the selection more than once before the screen
	 * closes.
	 */
	private boolean isSend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbum_gridview);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back reopens the directory list instead of only closing this screen.
				Intent itent = new Intent(PhotoActivity.this, NewLocalPhotoDirs.class);
				startActivity(itent);
				finish();
			}
		});
		((TextView) findViewById(R.id.title_center)).setText(R.string.camera);
		TextView btn_cancel = (TextView) findViewById(R.id.btn_next);
		btn_cancel.setText("取消");
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.tv_send).setOnClickListener(this);
		tv = (TextView) findViewById(R.id.photo_album_chooseNum);
		// The album comes in the "aibum" extra; chooseNum and the shared selection list start from
		// its items already marked selected.
		aibum = (LocalPhoto) getIntent().getExtras().get("aibum");
		// The shared selection is replaced here, so a list left by another picker screen is not
		// carried over.
		Datas.selectUploadPics = new ArrayList<String>();
		for (int i = 0; i < aibum.getBitList().size(); i++) {
			if (aibum.getBitList().get(i).isSelect()) {
				chooseNum++;
				// The selection holds each item's getOtherPath value, and these paths are what the
				// broadcast sends.
				Datas.selectUploadPics.add(aibum.getBitList().get(i).getOtherPath());
			}
		}
		gv = (GridView) findViewById(R.id.photo_gridview);
		adapter = new PhotoAdappter(this, aibum);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(gvItemClickListener);
		tv.setText("" + chooseNum);
	}

	private AdapterView.OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (aibum.getBitList().get(position).isSelect()) {
				aibum.getBitList().get(position).setSelect(false);
				chooseNum--;
				Datas.selectUploadPics.remove(aibum.getBitList().get(position).getOtherPath());
			} else {
				// With 8 paths already held, a further pick shows a dialog and leaves the flag,
				// counter and list unchanged.
				if (Datas.selectUploadPics != null && Datas.selectUploadPics.size() >= 8) {
					DialogFactory.createDialog(PhotoActivity.this, android.R.drawable.ic_dialog_alert, R.string.prompt, android.R.string.cancel, R.string.photo_max).show();
					return;
				}
				aibum.getBitList().get(position).setSelect(true);
				chooseNum++;
				if (Datas.selectUploadPics == null) {
					Datas.selectUploadPics = new ArrayList<String>();
				}
				Datas.selectUploadPics.add(aibum.getBitList().get(position).getOtherPath());
			}
			tv.setText("" + chooseNum);
			// Redraws the grid so cells reflect the changed select flag.
			adapter.notifyDataSetChanged();

		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_send) {
			if (!isSend) {
				isSend = true;
				Intent intent = new Intent(Consts.BROARDCAST_SELECT_PICS_TYPE);
				intent.putStringArrayListExtra("selectPics", Datas.selectUploadPics);
				// Sent through the application context, with the list the toggles built up.
				getApplication().sendBroadcast(intent);
				finish();
			}
		} else if (v.getId() == R.id.btn_next) {
			finish();
		}

	}
}
