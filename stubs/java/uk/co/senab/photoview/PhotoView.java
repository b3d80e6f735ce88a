// Stand-in for PhotoView (uk.co.senab.photoview, not served): a plain ImageView, as the code uses it.
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * No pinch or double-tap zoom, unlike the library's PhotoView.
 */
public class PhotoView extends ImageView {

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
