/*
 * Zooms and pans the image by driving its image matrix. The scale detector's callback rescales
 * around the pinch focus, and one-finger moves shift the pan; both then call applyZoom. applyZoom
 * clamps the pan, and at scale 1 returns to FIT_CENTER. Otherwise it captures the fitted matrix
 * once when switching to MATRIX and draws that matrix scaled and then translated.
 */
package com.lornerex.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that a pinch zooms between 1x and MAX_SCALE of the fitted picture and a drag pans
 * while zoomed in.
 */
public class ZoomableImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private float scale = 1f;
	/**
	 * Pan offset in view pixels, kept between the view size minus its scaled size and 0.
	 */
	private float panX;
	private float panY;
	private float lastX;
	private float lastY;
	private ScaleGestureDetector scaleDetector;
	/**
	 * The fitted picture's matrix, kept while zoomed in.
	 */
	private final Matrix fitMatrix = new Matrix();

	public ZoomableImageView(Context context) {
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps to [1, MAX_SCALE]; factor is then the step actually taken, which may be 1
				// at a limit.
				float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				float factor = newScale / scale;
				// Keeps the picture point under the focus fixed: focus 100, pan 0, factor 2 gives
				// pan -100, so the point drawn at 100 moves to 200 and is shifted back to 100.
				panX = detector.getFocusX() - (detector.getFocusX() - panX) * factor;
				panY = detector.getFocusY() - (detector.getFocusY() - panY) * factor;
				scale = newScale;
				applyZoom();
				return true;
			}
		});
	}

	public float getScale() {
		return scale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so a pinch is tracked even while moves are also
		// handled here.
		scaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = event.getX();
			lastY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
			panX += event.getX() - lastX;
			panY += event.getY() - lastY;
			lastX = event.getX();
			lastY = event.getY();
			applyZoom();
		}
		// Always true, so the view keeps receiving the rest of each gesture.
		return true;
	}

	/**
	 * Draws the fitted picture scaled and panned, keeping the view covered by the zoomed picture.
	 */
	private void applyZoom() {
		float width = getWidth();
		float height = getHeight();
		// Width 400 at scale 2 allows pan from -400 to 0, so the scaled area always covers the
		// view.
		panX = Math.min(0, Math.max(width - width * scale, panX));
		panY = Math.min(0, Math.max(height - height * scale, panY));
		if (scale == 1f) {
			setScaleType(ScaleType.FIT_CENTER);
			return;
		}
		// While FIT_CENTER is in effect, the image matrix is the fitted one.
		Matrix fit = new Matrix(getImageMatrix());
		// Later steps start from the stored fitted matrix so scales do not compound on the already
		// zoomed matrix.
		if (getScaleType() == ScaleType.MATRIX) {
			fit.set(fitMatrix);
		} else {
			fitMatrix.set(fit);
			setScaleType(ScaleType.MATRIX);
		}
		// Scaling about the origin before translating matches how the pan was derived in onScale.
		fit.postScale(scale, scale);
		fit.postTranslate(panX, panY);
		setImageMatrix(fit);
	}
}
