/*
 * Draws a dial that can be turned by touch: a child view with the rose bitmap that rotates, a
 * fixed child view with the pointer, and an optional label naming the item under the pointer.
 * Items split the full circle into equal arcs. Rotation from gestures and animations goes through
 * setCompassRotation, which wraps the angle, rotates the rose and selects the item whose arc holds
 * the angle, telling the listener when that changes. A fling runs a Scroller; from API 11 a
 * ValueAnimator advances it, and below that onDraw does. When motion ends, settle either animates
 * to the middle of the current item or goes back to a software layer. onMeasure and onSizeChanged
 * keep the rose square and reserve a strip for the label.
 */
package com.rallevex.customwidgetslibrary;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a compass rose, that can be spun using touch gestures.
 * 
 * The class provides a callback, that will inform when the item
 * positioned below the pointer has changed.
 * 
 * The compass is made of three layers:
 *   - bottom: it contains the background of the compass, typically (but not 
 *             constrained to) a circle with indications of the items, rotated 
 * 			    so that they are under the pointer.
 *   - middle: this is an optional centered text label (see setShowText)
 *   - top   : the dial pointer.
 */
public class CompassRoseView extends ViewGroup {
	/**
	 * Its Y position is the compass angle; the range is unbounded, and setCompassRotation wraps
	 * each value into 0..359.
	 */
	private Scroller scroller;
	
	/**
	 * Animates the CompassRotation property, so every frame calls setCompassRotation; it centers
	 * the pointer on an item and, like scrollAnimator, exists only on API 11 and up.
	 */
	private ObjectAnimator rotationAnimator;
	/**
	 * Goes from 0 to 1 only as a frame ticker; the value is ignored and each tick calls
	 * updateScroll.
	 */
	private ValueAnimator scrollAnimator;
	private GestureDetector gestureDetector;
	
	/**
	 * Angle in degrees, kept in 0..359 by setCompassRotation.
	 */
	private int compassRotation;
	private List<CompassItem> items = new ArrayList<CompassRoseView.CompassItem>();
	/**
	 * Mirrors items.size() as a float so 360 / itemCount divides in floating point; 7 items give
	 * arcs of about 51.43 rather than 51.
	 */
	private float itemCount = 0;
	/**
	 * Negative half of one item's arc, added to every rose rotation; with 4 items it is (0 - 90) /
	 * 2 = -45, and 0 before any item exists.
	 */
	private float itemHalfSpan;
	/**
	 * Square area of the rose in this view's coordinates, set in onSizeChanged; its center is the
	 * origin for touch angle calculations.
	 */
	private RectF bounds = new RectF();
	
	private RoseView roseView;
	private PointerView pointerView;
	private Paint textPaint;
	private Paint bitmapPaint;
	private float textCenterX;
	private float textY;
	
	private Drawable compassDrawable;
	private Drawable pointerDrawable;
	
	private float textWidth = 0.f;
	private float textHeight = 0.f;
	// 1: label below the compass, 0: label above the compass
	private int textPos = 1;
	private float textPadding;
	private int textColor;
	/**
	 * When true, motion ending snaps the rose to the middle of the current item; otherwise it
	 * stays where it stopped.
	 */
	private boolean autoCenterPointer;
	private float pointerWidth;
	private float pointerHeight;
	private boolean showText = false;
	
	private OnCurrentItemChangedListener currentItemListener = null;
	private int currentItem = 0;
	
	/**
	 * One equal slice of the dial, with start and end angles in degrees filled by
	 * recomputeItemAngles.
	 */
	private class CompassItem {
		public String label;
		public float startAngle;
		public float endAngle;
	}
	
	/**
	 * A gesture listener class used to detect all interactions with the 
	 * compass rose.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true lets onTouchEvent accept the down event, which the view needs to keep
         * receiving the moves and the up event that drive onScroll and onFling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
        	// Use a hardware layer while the compass is being moved.
        	roseView.enableHardwareLayer();
            if (isScrolling()) {
            	// Any touch event stops scrolling if already in progress.
            	stopScrolling();
            }
            return true;
        }

        @Override
        @TargetApi(11)
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
    		// The fling velocity becomes a signed clockwise speed around the rose center, using
    		// the lift point as the radius vector.
    		float clockwiseVelocity = calculateAngularVelocity(
    				velocityX, velocityY, 
    				e2.getX() - bounds.centerX(), 
    				e2.getY() - bounds.centerY());
        	// The fling runs on the Y axis from the current angle at a quarter of the speed; the
        	// cast binds before the division, so 1000.7 becomes 1000, then 250.
        	scroller.fling(0, getCompassRotation()
        			, 0, (int )clockwiseVelocity / 4
        			, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // Below API 11 there is no animator; onDraw advances the scroller instead.
            if (Build.VERSION.SDK_INT >= 11) { 
            	scrollAnimator.setDuration(scroller.getDuration());    		
                scrollAnimator.start();
            }
            return true;
        }
		
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
    		// GestureDetector gives distances from the new position back to the last one, so
    		// subtracting the result turns the rose the same way the finger moves.
    		float clockwiseAngularVelocity = calculateAngularVelocity(
    				distanceX, distanceY,  
    				e2.getX() - bounds.centerX(), 
    				e2.getY() - bounds.centerY());
			setCompassRotation(getCompassRotation() - (int )clockwiseAngularVelocity / 4);
            return true;
        }
	}

	/**
	 * This class is used to draw, measure (but NOT rotate) the pointer, the
	 * one that shows the item in the compass wheel.
	 */
	private class PointerView extends View {
		private Bitmap pointerBitmap;
		private RectF pointerBounds;
		
		public PointerView(Context context) {
			super(context);
			// With no pointer image a blank 2x2 bitmap is drawn, so onDraw always has a bitmap; a
			// set drawable must be a BitmapDrawable or the cast throws.
			pointerBitmap = pointerDrawable != null
				? ((BitmapDrawable )pointerDrawable).getBitmap()
				: Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
			pointerBounds = new RectF();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawBitmap(pointerBitmap, null, pointerBounds, bitmapPaint);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The pointer sits at the top, centered: with w = 300 and pointerWidth 24 it spans x
			// 138..162 and y 0..pointerHeight.
			pointerBounds.set(
					(w - pointerWidth) / 2.f, 0.f,
					(w + pointerWidth) / 2.f, pointerHeight);
		}
	}
	
	/**
	 * This class is used to draw and rotate the compass rose (bottom layer
	 * of the widget.
	 */
	private class RoseView extends View {
		/**
		 * Angle and pivot are kept for the pre-API 11 path, where onDraw rotates the canvas; from
		 * API 11 the View rotation properties do this.
		 */
		private float rotation;
		private Matrix matrix;
		private PointF pivot;

		private RectF roseBounds;
		private Bitmap roseBitmap;
		
		public RoseView(Context context) {
			super(context);
			rotation = 0.f;
			matrix = new Matrix();
			pivot = new PointF();
			roseBounds = new RectF();
			roseBitmap = compassDrawable != null
				?((BitmapDrawable )compassDrawable).getBitmap()
				:Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		}
		
		public void enableHardwareLayer() {
			setLayerToHW(this);
		}
		
		/**
		 * Example: with 4 items, rotateTo(90) turns the rose to 90 + (-45) = 45 degrees.
		 */
		@TargetApi(11)
		public void rotateTo(float rotation) {
			// Apply the half item span offset to the requested rotation
			this.rotation = rotation + itemHalfSpan;
			if (Build.VERSION.SDK_INT >= 11) 
				setRotation(this.rotation);
			else 
				invalidate();
		} 
		
		@TargetApi(11)
		public void setPivot(float x, float y) {
			pivot.x = x; pivot.y = y;
			if (Build.VERSION.SDK_INT >= 11) {
				setPivotX(x); setPivotY(y);
			}
			else 
				invalidate();
		}
		
		public void enableSoftwareLayer() {
			setLayerToSW(this);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (Build.VERSION.SDK_INT < 11) {
				// When using rotation methods of Android 2.x, we get the
				// view's current matrix, then rotate it and set it on the
				// canvas (canvas-based rotation)  
				matrix.set(canvas.getMatrix());
				// preRotate applies the turn before the view's existing transform, so the bitmap
				// spins about the pivot in the child's own coordinates.
				matrix.preRotate(rotation, pivot.x, pivot.y);		
				canvas.setMatrix(matrix);
			}
			canvas.drawBitmap(roseBitmap, null, roseBounds, bitmapPaint);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			roseBounds.set(0, 0, w, h);
		}
	}
	
	/**
	 * Called from selectItem, on every explicit selection and whenever rotation moves the pointer
	 * onto a different item.
	 */
	public interface OnCurrentItemChangedListener {
		/**
		 * This callback is invoked when current item is changed.
		 * 
		 * @param picker the compass rose 
		 * @param newPosition the selected compass position 
		 */
		void onCurrentItemChanged(CompassRoseView picker, int newPosition);
	}
	
	public CompassRoseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
        TypedArray styled = context.getTheme().obtainStyledAttributes(
                attrs, Styleable.CompassRose, 0, 0);
        try {
        	showText = styled.getBoolean(Styleable.CompassRose_showLabel, false);
        	textWidth = styled.getDimension(Styleable.CompassRose_labelWidth, 0);
        	textHeight = styled.getDimension(Styleable.CompassRose_labelHeight, 20);
        	textPos = styled.getInteger(Styleable.CompassRose_labelPosition, 0);
        	textPadding = styled.getDimension(Styleable.CompassRose_labelPadding, 2);
        	textColor = styled.getColor(Styleable.CompassRose_labelColor, Color.BLACK);
        	
        	autoCenterPointer = styled.getBoolean(Styleable.CompassRose_autoCenterPointer, true);
        	pointerWidth = styled.getDimension(Styleable.CompassRose_pointerWidth, 24);
        	pointerHeight = styled.getDimension(Styleable.CompassRose_pointerHeigth, 48);
        	pointerDrawable = styled.getDrawable(Styleable.CompassRose_pointerSrc);
        	compassDrawable = styled.getDrawable(Styleable.CompassRose_compassSrc);
        	
        	// Without a compassSrc attribute the packaged default image is used.
        	if (compassDrawable == null)
        		compassDrawable = context.getResources().getDrawable(Drawables.default_compass);
        } finally {
            styled.recycle();
        }
        
		initCompass();
	}
	
	public CompassRoseView(Context context) {
		super(context);
		setWillNotDraw(false);
		initCompass();
	}
	
	/**
	 * Takes the first item whose arc holds the angle; both ends are inclusive, so with 4 items 90
	 * matches item 0 (0..90) before item 1. The listener fires only when the index changes.
	 */
	private void updateCurrentItem() {
		int rotation = (compassRotation+360)%360;
		for (int i=0; i<items.size(); i++) {
			CompassItem item = items.get(i);
			if (item.startAngle <= rotation && rotation <= item.endAngle) {
				if (i != currentItem)
					selectItem(i, false);
				break;
			}
		}
	}
	
	/**
	 * Notifies the listener even if the index is unchanged, optionally animates to the item's
	 * center, and redraws so the label updates.
	 */
	private void selectItem(int item, boolean canAnimate) {
		currentItem = item;
		if (currentItemListener != null) 
			currentItemListener.onCurrentItemChanged(this, item);
		if (canAnimate)
			animateToCurrentItem();
		invalidate();
	}
	
	/**
     * Calculate the signed angular speed of a movement around the center.
     * @param x1 the x component of the movement.
     * @param y1 the y component of the movement.
     * @param x2 the x-axis distance from the center to the touch point.
     * @param y2 the y-axis distance from the center to the touch point.
     */
    private static float calculateAngularVelocity(float x1, float y1, float x2, float y2) {
        // Example: a downward move (0, 10) at 50 px right of center gives 50 * 10 = 500 > 0, so
        // +10, which is clockwise in screen coordinates.
        float alpha = (float )Math.sqrt(x1 * x1 + y1 * y1);
        // The sign of the cross product gives the direction of rotation
        float clockwiseAngularSpeed = alpha * Math.signum(-y2 * x1 + x2 * y1);
        
        return clockwiseAngularSpeed;
    }
	
	@TargetApi(11)
	private void animateToCurrentItem() {
		CompassItem item = items.get(getCurrentItem());
		// Target is the middle of the arc, 135 for item 1 of 4 (90..180); given one value, the
		// animator starts from getCompassRotation. Below API 11 nothing moves.
		int rotTo = (int) (item.startAngle + (item.endAngle - item.startAngle)/2.f);
		if (Build.VERSION.SDK_INT >= 11) {
			rotationAnimator.setIntValues(rotTo);
			rotationAnimator.setDuration(250).start();
		}
	}
	
	@TargetApi(11)
	private void initCompass() {
		// Use a software layer until a gesture switches to the hardware one.
		setLayerToSW(this);
		
		// Text painter
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        // A height of 0 keeps the paint's default text size and records it in textHeight.
        if (textHeight == 0)
        	textHeight = textPaint.getTextSize();
        else 
        	textPaint.setTextSize(textHeight);
        
        // Bitmap painter
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        roseView = new RoseView(getContext());
        addView(roseView);
        roseView.rotateTo(compassRotation);
        
        pointerView = new PointerView(getContext());
        addView(pointerView);
        
        if (Build.VERSION.SDK_INT >= 11) {
	        // The property name resolves to setCompassRotation and getCompassRotation, so each
	        // frame goes through the same wrap and item-update path as gestures.
	        rotationAnimator = ObjectAnimator.ofInt(this, "CompassRotation", 0);
	        rotationAnimator.addListener(new Animator.AnimatorListener() {
	            // Go back to the software layer once the rotation animation ends.
	            @Override public void onAnimationStart(Animator animation) { }
	            @Override public void onAnimationRepeat(Animator animation) { }
	            @Override public void onAnimationEnd(Animator animation) {
					roseView.enableSoftwareLayer();
	            }
				@Override
				public void onAnimationCancel(Animator animation) {}
	        });
        }

        // From API 11 flywheel is on, so a new fling in the same direction during a running one
        // adds to its speed.
        scroller = Build.VERSION.SDK_INT < 11
        		? new Scroller(getContext()) 
        		: new Scroller(getContext(), null, true)
        ;

        if (Build.VERSION.SDK_INT >= 11) {
	        scrollAnimator = ValueAnimator.ofFloat(0f, 1f);
	        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	            @Override
	            public void onAnimationUpdate(ValueAnimator animation) {
	                updateScroll();
	            }
	        });
        }

        // In edit mode there is no gesture detector, and four sample labels give the layout
        // preview something to show.
        if (!isInEditMode()) {
	        gestureDetector = new GestureDetector(getContext(), new GestureListener());
	        gestureDetector.setIsLongpressEnabled(false);
        }
        
        if (isInEditMode()) {
            addItem("N");
            addItem("W");
            addItem("S");
            addItem("E");
        }
	}
	
	private boolean isScrolling() {
		// Scrolling covers a fling with distance left and, on API 11 and up, a running centering
		// animation.
		return !scroller.isFinished() 
				|| (Build.VERSION.SDK_INT >= 11 && rotationAnimator.isRunning());
	}
	
	@TargetApi(11)
	private void recomputeItemAngles() {
		// Arcs follow insertion order from 0; with 4 items they are 0..90, 90..180, 180..270 and
		// 270..360.
		float angle = 0;
		for (CompassItem item: items) {
			item.startAngle = angle;
			angle += 360.f / itemCount;
			item.endAngle = angle;
		}
		if (items.size() > 0) {
			itemHalfSpan = (items.get(0).startAngle - items.get(0).endAngle)/2.f;
			if (Build.VERSION.SDK_INT >= 11) {
				// Skipped while the centering animation runs, so adding an item or resizing does
				// not restart it midway.
				if (rotationAnimator != null && !rotationAnimator.isRunning()) {
					updateCurrentItem();
					settle();
				}
			}
		}
	}
	
	/**
	 * With centering, the animator's end listener later restores the software layer; without
	 * centering it happens here at once.
	 */
	private void settle() {
		if (autoCenterPointer) 
			animateToCurrentItem();
		else {
			roseView.enableSoftwareLayer();
		}
	}
	
	@TargetApi(11)
	private void stopScrolling() {
		// forceFinished(true) stops the fling where it is and cancel ends any centering; settle
		// may then start a new centering from that angle.
		scroller.forceFinished(true);
		if (Build.VERSION.SDK_INT >= 11)
			rotationAnimator.cancel();
		settle();
	}
	
	@TargetApi(11)
	private void updateScroll() {
		// computeScrollOffset moves the fling to the current time and its Y becomes the angle;
		// once it is finished the ticker stops and the rose settles.
		if (!scroller.isFinished()) {
			scroller.computeScrollOffset();
			setCompassRotation(scroller.getCurrY());
		} else {
			if (Build.VERSION.SDK_INT >= 11)
				scrollAnimator.cancel();
			
			settle();
		}
	}
	
	@TargetApi(11)
	private void setLayerToHW(View view) {
    	// Both layer helpers do nothing in edit mode or below API 11.
    	if (!view.isInEditMode() && Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
	}
	
	@TargetApi(11)
	private void setLayerToSW(View view) {
    	if (!view.isInEditMode() && Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
	}
	
	public int addItem(int labelId) {
		CompassItem item = new CompassItem();
		item.label = getContext().getResources().getString(labelId);
		itemCount++;
		items.add(item);
		recomputeItemAngles();
		return items.size() - 1;
	}
	
	public int addItem(String label) {
		CompassItem item = new CompassItem();
		item.label = label;
		itemCount++;
		items.add(item);
		recomputeItemAngles();
		return items.size() - 1;
	}
	
	public Drawable getCompassDrawable() {
		return compassDrawable;
	}

	public int getCompassRotation() {
		return compassRotation;
	}

	public int getCurrentItem() {
		return currentItem;
	}
	
	public Drawable getPointerDrawable() {
		return pointerDrawable;
	}

	public boolean getShowText() {
		return showText;
	}
	@Override
	protected int getSuggestedMinimumHeight() {
		return 0;
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return 0;
	}
	
	public float getTextHeight() {
		return textHeight;
	}


	public float getTextPadding() {
		return textPadding;
	}

	public int getTextPos() {
		return textPos;
	}

	public float getTextWidth() {
		return textWidth;
	}

	public float getTextY() {
		return textY;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (getShowText()) {
			canvas.drawText(items.get(currentItem).label, textCenterX, textY, textPaint);
		}
		
		// Before API 11 each draw advances the fling and posts another draw until the scroller
		// finishes.
		if (Build.VERSION.SDK_INT < 11) {
			updateScroll();
			if (!scroller.isFinished()) postInvalidate();
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Nothing...
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int minW = getPaddingLeft() + getPaddingRight();
		int minH = getPaddingTop() + getPaddingBottom();
		
		ViewGroup.LayoutParams lps = getLayoutParams();
		
		// An exact size from the layout params is kept; FILL_PARENT takes the spec size, and
		// WRAP_CONTENT the drawable's intrinsic size plus padding, capped by the spec.
		int w = lps.width, h = lps.height;
		
		if (lps.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (lps.width == ViewGroup.LayoutParams.FILL_PARENT) 
				w = MeasureSpec.getSize(widthMeasureSpec);
		} else {
            w = Math.min((compassDrawable == null ? 0 : compassDrawable.getIntrinsicWidth()) + minW,
            		MeasureSpec.getSize(widthMeasureSpec));
		}

		if (lps.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (lps.height == ViewGroup.LayoutParams.FILL_PARENT) 
				h = MeasureSpec.getSize(heightMeasureSpec);
		} else {
            h = Math.min((compassDrawable == null ? 0 : compassDrawable.getIntrinsicHeight()) + minH,
            		MeasureSpec.getSize(heightMeasureSpec));
		}
		
		// A 300x400 spec with a 20 px label and 2 px padding gives a label strip of 22, the same
		// one onSizeChanged takes off, a square of 300, and a measured size of 300x322.
		int textHeight = getShowText() ? (int )(this.textHeight + textPadding) : 0;
		
		// The rose side is the smaller of the width and the height left after the label strip; the
		// width then takes that side so the rose is square.
		h = Math.min(w, h - textHeight);
		w = h;
		
		h += textHeight;
		
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		float horizontalPaddings = getPaddingLeft() + getPaddingRight();
		float verticalPaddings = getPaddingTop() + getPaddingBottom();
		
		if (showText) {
			verticalPaddings += textHeight + textPadding;
		}
		
		float size = Math.min(
				w - horizontalPaddings, 
				h - verticalPaddings
		);
		
        // The square starts at the top-left padding, then moves so its center lies at w / 2.
        bounds = new RectF(0, 0, size, size);
        bounds.offsetTo(getPaddingLeft(), getPaddingTop());        
        bounds.offset(w/2.f - bounds.centerX(), 0);
        
        textCenterX = bounds.centerX();
        // For a 300x322 view with a 20 px label and 2 px padding the square is 300; below, the
        // baseline is 300 + 20 + 2 = 322. Above, it is 20 and the square moves down to 22..322.
        if (textPos == 1) {
        	textY = bounds.bottom + textHeight + textPadding;
        } else {
        	textY = bounds.top + textHeight;
        	if (showText) 
        		bounds.offset(0, textHeight + textPadding);
        }
                
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        roseView.layout((int )bounds.left, (int )bounds.top, (int )bounds.right, (int )bounds.bottom);
        // The pivot is in the child's own coordinates, so it is the center of the square.
        roseView.setPivot(bounds.width()/2, bounds.height()/2);
        
        pointerView.layout((int )bounds.left, (int )bounds.top, (int )bounds.right, (int )bounds.bottom);
        
        // Recomputing the angles last can also select the current item and settle now that the
        // rose has its size.
        recomputeItemAngles();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retValue = gestureDetector.onTouchEvent(event);
		
        // After a drag or tap without a fling the detector returns false for the up event, so
        // stopScrolling settles the rose; after a fling, updateScroll settles it once the fling
        // ends.
        if (!retValue && event.getAction() == MotionEvent.ACTION_UP) {
        	// Finger lifted without a handled gesture: settle the compass
        	stopScrolling();
        	retValue = true;
        }
		
        return retValue;
    }
	
	public void setCompassDrawable(int compassDrawableId) {
		this.compassDrawable = getContext().getResources().getDrawable(compassDrawableId);
		// The new drawable must be a BitmapDrawable; only the bitmap is swapped, not the layout.
		roseView.roseBitmap = ((BitmapDrawable )compassDrawable).getBitmap();
		roseView.invalidate();
		invalidate();
	}
	
	public void setCompassRotation(int compassRotation) {
		// Wraps any int into 0..359: -30 gives (-30 + 360) % 360 = 330, and 725 gives 5.
		compassRotation = (compassRotation % 360 + 360) % 360;
		this.compassRotation = compassRotation;
		roseView.rotateTo(compassRotation);
		updateCurrentItem();
	}
	
	/**
	 * Rotates smoothly to the item's center on API 11 and up; setCurrentItemSnapping only selects
	 * and redraws without turning the rose.
	 */
	public void setCurrentItemRotating(int item) {
		selectItem(item, true);
	}

	public void setCurrentItemSnapping(int item) {
		selectItem(item, false);
	}

	
	public void setOnCurrentItemChangedListener(OnCurrentItemChangedListener currentItemListener) {
		this.currentItemListener = currentItemListener;
	}

	public void setPointerDrawable(int pointerDrawableId) {
		this.pointerDrawable = getContext().getResources().getDrawable(pointerDrawableId);
		pointerView.pointerBitmap = ((BitmapDrawable )pointerDrawable).getBitmap();
		pointerView.invalidate();
		invalidate();
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
		invalidate();
	}

	/**
	 * Sets the text height.
	 * @param textHeight the textheight to set
	 */
	public void setTextHeight(float textHeight) {
		this.textHeight = textHeight;
		textPaint.setTextSize(textHeight);
		// The measured height includes the label strip, so a new layout is needed.
		requestLayout();
		invalidate();
	}


	public void setTextPadding(float textPadding) {
		this.textPadding = textPadding;
		invalidate();
	}


	public void setTextPos(int textPos) {
		if (textPos != 1 && textPos != 0)
			throw new IllegalArgumentException("TextPos must be one of TEXTPOS_LEFT or TEXTPOS_RIGHT");
		this.textPos = textPos;
		invalidate();
	}


	public void setTextWidth(float textWidth) {
		this.textWidth = textWidth;
		invalidate();
	}


	public void setTextY(float textY) {
		this.textY = textY;
		invalidate();
	}

}
