package tw.garnetix.visionlens.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image fits the view at first, zooms with a pinch (1x to 4x) and pans by drag
 * while zoomed. A tap calls the OnClickListener.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final float[] m = new float[9];
	private float zoom = 1f;    // relative to the fitted size
	private float lastX, lastY;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector tapDetector;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
				factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});

		// No double tap is used, so a tap needs no confirmation wait.
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	// Scales the image to fit the view and centres it.
	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(),
				(float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - scale * d.getIntrinsicWidth()) / 2f,
				(getHeight() - scale * d.getIntrinsicHeight()) / 2f);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	// Keeps the image over the view: centred along a side smaller than the view, else edge to edge.
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			matrix.getValues(m);
			float w = m[Matrix.MSCALE_X] * d.getIntrinsicWidth();
			float h = m[Matrix.MSCALE_Y] * d.getIntrinsicHeight();
			float dx = limit(m[Matrix.MTRANS_X], w, getWidth());
			float dy = limit(m[Matrix.MTRANS_Y], h, getHeight());
			matrix.postTranslate(dx - m[Matrix.MTRANS_X], dy - m[Matrix.MTRANS_Y]);
		}
		setImageMatrix(matrix);
	}

	private static float limit(float trans, float content, float view) {
		if (content <= view) {
			return (view - content) / 2f;
		}
		return Math.max(view - content, Math.min(0, trans));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		tapDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Go on from the finger that stays down.
			int stay = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(stay);
			lastY = event.getY(stay);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				applyMatrix();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		}

		// While zoomed the drag pans the image instead of turning the pager's page.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
		}
		return true;
	}
}
