/*
 * Clips the ImageView's normal drawing to a rounded rectangle. The rectangle is recomputed in each
 * onDraw from the current size and the two radii read once in the constructor.
 */
package me.ixvera.shanyu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.ixvera.shanyu.R;

/**
 * 圆角头像: draws its image clipped to a rounded rectangle. The corner radii come from the
 * RoundAngleImageView attributes roundWidth/roundHeight; unset, the avatar is round (half its size).
 */
public class RoundCornerAvatar extends ImageView {

	/**
	 * -1 means unset, and any negative value makes onDraw use half the side; for example, an 80×80
	 * view with neither attribute gets radii 40 and 40, a circle.
	 */
	private float roundWidth = -1;
	private float roundHeight = -1;
	/**
	 * Reused on every draw, so onDraw allocates nothing.
	 */
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public RoundCornerAvatar(Context context) {
		super(context);
	}

	public RoundCornerAvatar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundCornerAvatar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
			roundWidth = a.getDimension(R.styleable.RoundAngleImageView_roundWidth, -1);
			roundHeight = a.getDimension(R.styleable.RoundAngleImageView_roundHeight, -1);
			a.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// Before layout the size is 0, so the image is drawn without clipping.
		if (w > 0 && h > 0) {
			float rx = roundWidth < 0 ? w / 2f : roundWidth;
			float ry = roundHeight < 0 ? h / 2f : roundHeight;
			rect.set(0, 0, w, h);
			path.reset();
			path.addRoundRect(rect, rx, ry, Path.Direction.CW);
			// save and restore keep the clip from affecting whatever the canvas draws after this
			// view.
			canvas.save();
			canvas.clipPath(path);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
