/*
 * Maps each grid position of one face page to a global face index, page * FaceIcon.NUM + position,
 * and binds that face's drawable. The extra last cell is the delete key.
 */
package me.ixvera.chatbase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import me.ixvera.chatbase.FaceIcon;
import me.ixvera.chatbase.R;

/**
 * One page of the face panel: FaceIcon.NUM faces of that page, then the delete cell at position
 * FaceIcon.NUM. Cells past the last face stay empty.
 */
public class ChatFaceAdapter extends BaseAdapter {

	private Context context;
	private int page;

	public ChatFaceAdapter(Context context, int page) {
		this.context = context;
		this.page = page;
	}

	@Override
	public int getCount() {
		// One cell more than NUM, for the delete key.
		return FaceIcon.NUM + 1;
	}

	@Override
	public Object getItem(int position) {
		int index = page * FaceIcon.NUM + position;
		// Example with NUM 20 on page 2: position 5 gives index 45. On the last page, indices past
		// the end of the list give null, which shows as an empty cell.
		return position < FaceIcon.NUM && index < FaceIcon.mFace.size() ? FaceIcon.mFace.get(index) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.face_item, parent, false);
		ImageView face_iv = (ImageView) convertView.findViewById(R.id.face_iv);
		if (position == FaceIcon.NUM) {
			face_iv.setImageResource(R.drawable.emotion_del_selector);
		} else {
			// By id, so the shared drawable keeps the bounds its ImageSpans use.
			FaceIcon.Face face = (FaceIcon.Face) getItem(position);
			if (face == null)
				face_iv.setImageDrawable(null);
			else
				face_iv.setImageResource(face.faceId);
		}
		return convertView;
	}
}
