/*
 * A vertical wheel picker. Drags, flings and taps reach a gesture detector; a drag calls doScroll
 * directly, while a fling or scrollBy starts the Scroller and animationStep feeds its movement to
 * doScroll every frame. doScroll is the only place the wheel's position changes: it adds the
 * movement to scrollingOffset and turns each whole item height into a change of currentItem
 * through setCurrentItem, which tells the changing listeners. When motion stops, justify snaps to
 * the nearest item and finishScrolling tells the scrolling listeners. onMeasure and onDraw rebuild
 * an offscreen column of item views around currentItem and draw it shifted by the offset.
 */
package com.rallevex.customwidgetslibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.rallevex.customwidgetslibrary.adapters.AbstractWheelTextAdapter;
import com.rallevex.customwidgetslibrary.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel picker: the items turn under a drag or a fling and settle with one of them in
 * the middle band, which is the current item.
 */
public class WheelView extends View {

	private static final int SCROLL_DURATION = 300;
	/**
	 * Delay in milliseconds between animation steps.
	 */
	private static final int FRAME_MILLIS = 16;

	private WheelViewAdapter adapter;
	private int currentItem = 0;
	/**
	 * Also used as a divisor in getItemHeight and onDraw, so it must be positive.
	 */
	private int visibleItems = 5;
	private boolean cyclic = false;
	private int itemResId;
	private int itemTextViewResId;
	private int itemsHorPadding;
	private Drawable background;
	private Drawable centerDrawable;
	private GradientDrawable topShadow;
	private GradientDrawable bottomShadow;

	private LinearLayout itemsLayout;
	/**
	 * Adapter index shown by the first child of itemsLayout; it can be negative or past the end,
	 * where empty or wrapped items fill the slots.
	 */
	private int firstItem;
	private ViewRecycler recycler = new ViewRecycler(this);
	/**
	 * Measured height of the first item view, 0 until measured and after invalidateItems.
	 */
	private int itemHeight = 0;

	/**
	 * How far, in pixels, the items are moved down from where the current item is centred.
	 */
	private int scrollingOffset;
	/**
	 * True from the first startScrolling until finishScrolling, so the listeners hear one start
	 * and one finish per gesture.
	 */
	private boolean scrolling;
	private Scroller scroller;
	/**
	 * Scroller position at the previous step; each step scrolls by the difference, and it is reset
	 * to 0 before each fling or startScroll because those begin at 0.
	 */
	private int lastScrollerY;
	private GestureDetector gestureDetector;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private List<OnWheelItemClickListener> clickingListeners = new ArrayList<OnWheelItemClickListener>();

	/**
	 * Each step moves the wheel by the scroller's progress and reposts itself while the scroller
	 * runs. If it ends between items, justify starts one more scroll; a step that ends on an item
	 * finishes scrolling.
	 */
	private final Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			boolean running = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			doScroll(y - lastScrollerY);
			lastScrollerY = y;
			if (running && !scroller.isFinished()) {
				postDelayed(this, FRAME_MILLIS);
			} else if (scrollingOffset != 0) {
				justify();
			} else {
				finishScrolling();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.WheelView, defStyle, 0);
		visibleItems = a.getInt(Styleable.WheelView_visibleItems, visibleItems);
		background = context.getResources().getDrawable(a.getResourceId(Styleable.WheelView_backgroundDrawableSrc, Drawables.wheel_bg));
		centerDrawable = context.getResources().getDrawable(a.getResourceId(Styleable.WheelView_centerDrawableSrc, Drawables.wheel_val));
		// colors[0] is at the outer edge for both shadows, so the external colour fades to the
		// internal one toward the middle band.
		int[] shadow = {a.getColor(Styleable.WheelView_shadowExternalColor, 0xAA111111), a.getColor(Styleable.WheelView_shadowInternalColor, 0x00AAAAAA)};
		topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadow);
		bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadow);
		itemResId = a.getResourceId(Styleable.WheelView_itemResId, Layouts.wheel_item);
		itemTextViewResId = a.getResourceId(Styleable.WheelView_itemTextViewResId, Ids.wheel_item_textView);
		itemsHorPadding = a.getDimensionPixelSize(Styleable.WheelView_itemsHorPadding, 0);
		// A TypedArray must be recycled once read.
		a.recycle();

		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true here is needed for the detector to report the scrolls and flings
				// that follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is the previous position minus the current one, so a finger moving
				// down 10 pixels gives doScroll(10), moving the items down.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollerY = 0;
				// Bounds this wide leave the limits to doScroll, which stops the fling at the ends
				// of a non-cyclic wheel.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x3FFFFFFF, 0x3FFFFFFF);
				postDelayed(animationStep, FRAME_MILLIS);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Rounds the tap's distance from the centre to whole items: height 300, item 60,
				// tap at 260 gives floor(1.83 + 0.5) = 2 and turns two items; a tap at 170 gives 0
				// and reports a click on the current item.
				int items = (int) Math.floor((e.getY() - getHeight() / 2f) / getItemHeight() + 0.5f);
				if (items != 0 && adapter != null) {
					scrollBy(items);
				} else {
					for (OnWheelItemClickListener listener : clickingListeners) {
						listener.onItemClicked(WheelView.this, currentItem);
					}
				}
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		adapter = viewAdapter;
		// A shorter list keeps the current item on its last entry.
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			// Set directly, so the changing listeners are not told; an empty adapter leaves 0.
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		if (adapter instanceof AbstractWheelTextAdapter) {
			((AbstractWheelTextAdapter) adapter).setItemResource(itemResId, itemTextViewResId);
		}
		// Drops the item views built by the previous adapter.
		invalidateItems();
	}

	public WheelViewAdapter getViewAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes index the current item, wrapped on a cyclic wheel and ignored out of range on another.
	 * The changing listeners hear of it only when the index changes. Animated, the wheel turns to
	 * the item.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Wraps into range: with 5 items, -1 becomes 4 and 7 becomes 2.
			index = ((index % count) + count) % count;
		}
		if (index == currentItem) {
			return;
		}
		if (animated) {
			int items = index - currentItem;
			// Turns the short way round: 10 items, from 1 to 9 gives 8, past half, so -2.
			if (cyclic && Math.abs(items) > count / 2) {
				items += items > 0 ? -count : count;
			}
			scrollBy(items);
			return;
		}
		// A direct jump lands centred on the new item.
		scrollingOffset = 0;
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
		invalidate();
	}

	public boolean isCyclic() {
		return cyclic;
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
		// Rebuilds the views, since slots beyond the ends switch between wrapped and empty items.
		invalidateItems();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		// The measured height is the item height times this count.
		requestLayout();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelItemClickListener listener) {
		clickingListeners.add(listener);
	}

	/**
	 * Turns the wheel by a number of items, up for positive ones, and settles there.
	 */
	public void scrollBy(int items) {
		startScrolling();
		lastScrollerY = 0;
		// Negative distance, because a positive count moves the items up and raises currentItem: 2
		// items of 60 pixels scroll by -120.
		scroller.startScroll(0, 0, 0, -items * getItemHeight(), SCROLL_DURATION);
		postDelayed(animationStep, FRAME_MILLIS);
	}

	private void startScrolling() {
		// Cancels any pending step and running scroller so only one animation drives the wheel.
		removeCallbacks(animationStep);
		scroller.forceFinished(true);
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/**
	 * Turns to the nearest item.
	 */
	private void justify() {
		int h = getItemHeight();
		int distance = -scrollingOffset;
		// doScroll keeps the offset within one item height. With items of 60, an offset of 40
		// moves 20 more, which the next doScroll turns into the previous item at offset 0; an
		// offset of 20 moves back by 20; -40 moves 20 further up, to the next item.
		if (scrollingOffset > h / 2) {
			distance = h - scrollingOffset;
		} else if (scrollingOffset < -h / 2) {
			distance = -h - scrollingOffset;
		}
		// No startScrolling here, so the scroll already running is not reported as started again.
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
		postDelayed(animationStep, FRAME_MILLIS);
	}

	/**
	 * Moves the items down by delta pixels, changing the current item for each whole item moved.
	 */
	private void doScroll(int delta) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int h = getItemHeight();
		scrollingOffset += delta;
		// Whole items moved, truncated toward zero: items of 60, current 3 and offset 130 give 2
		// items, current 1 and a remainder of 10.
		int items = scrollingOffset / h;
		int pos = currentItem - items;
		int count = adapter.getItemsCount();
		if (cyclic) {
			pos = ((pos % count) + count) % count;
		} else if (pos < 0 || pos >= count || (pos == 0 && scrollingOffset > 0) || (pos == count - 1 && scrollingOffset < 0)) {
			pos = Math.max(0, Math.min(count - 1, pos));
			items = currentItem - pos;
			scrollingOffset = items * h;
			scroller.forceFinished(true);
		}
		int offset = scrollingOffset - items * h;
		// setCurrentItem zeroes the offset, so the remainder is saved first and restored after.
		setCurrentItem(pos, false);
		scrollingOffset = offset;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed even when disabled or without an adapter, so they do not pass to
		// views behind.
		if (!isEnabled() || adapter == null) {
			return true;
		}
		gestureDetector.onTouchEvent(event);
		// A drag that ended without a fling snaps here; after a fling the scroller is still
		// running and animationStep settles it.
		if (event.getAction() == MotionEvent.ACTION_UP && scroller.isFinished() && scrolling) {
			justify();
		}
		return true;
	}

	private int getItemHeight() {
		if (itemHeight == 0 && itemsLayout != null && itemsLayout.getChildCount() > 0) {
			itemHeight = itemsLayout.getChildAt(0).getMeasuredHeight();
		}
		if (itemHeight <= 0) {
			// Before items are measured this falls back to a share of the view height, at least 1
			// so the divisions in doScroll and onSingleTapUp stay valid.
			return Math.max(1, getHeight() / visibleItems);
		}
		return itemHeight;
	}

	private void invalidateItems() {
		if (itemsLayout != null) {
			itemsLayout.removeAllViews();
		}
		recycler.clearAll();
		// firstItem and itemHeight restart so the next buildItems starts a fresh column and
		// measures it again.
		firstItem = 0;
		itemHeight = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * Fills the items layout with the items around the current one, reusing views that scrolled
	 * out.
	 */
	private void buildItems(int width) {
		if (itemsLayout == null) {
			itemsLayout = new LinearLayout(getContext());
			itemsLayout.setOrientation(LinearLayout.VERTICAL);
		}
		if (adapter == null) {
			return;
		}
		// With 5 visible items, half is 3 and the range starts 3 before currentItem and covers 7
		// items, one more than fits on each side, so partly scrolled items are drawn.
		int half = visibleItems / 2 + 1;
		ItemRange range = new ItemRange(currentItem - half, half * 2 + 1);
		if (itemsLayout.getChildCount() > 0) {
			// The recycler takes views out of the layout and gives the new index of the first
			// child.
			firstItem = recycler.recycleItems(itemsLayout, firstItem, range);
		}
		if (itemsLayout.getChildCount() == 0) {
			firstItem = range.getStart();
		}
		// Items added before the first keep the first child showing firstItem.
		while (firstItem > range.getStart()) {
			itemsLayout.addView(itemView(--firstItem), 0);
		}
		// Appends from the index after the last child to the end of the range.
		for (int i = firstItem + itemsLayout.getChildCount(); i <= range.getEnd(); i++) {
			itemsLayout.addView(itemView(i));
		}
		// Exact width less the horizontal padding on both sides; an unspecified height lets the
		// column be as tall as all its items.
		itemsLayout.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - 2 * itemsHorPadding), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The column is never attached as a child, so it is laid out at the origin by hand and
		// drawn in onDraw.
		itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
	}

	private View itemView(int index) {
		int count = adapter.getItemsCount();
		// A cyclic wheel wraps every index; with no items it falls through to empty items.
		if (count > 0 && cyclic) {
			return adapter.getItem(((index % count) + count) % count, recycler.getCachedItemView(), itemsLayout);
		}
		if (index < 0 || index >= count) {
			// Slots before the first and after the last item of a non-cyclic wheel get empty
			// items.
			return adapter.getEmptyItem(recycler.getEmptyView(), itemsLayout);
		}
		return adapter.getItem(index, recycler.getCachedItemView(), itemsLayout);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		buildItems(width);
		int height = getItemHeight() * visibleItems;
		// Height fits the spec once items exist; without them, a bounded spec's size is taken as
		// it is.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && itemsLayout.getChildCount() > 0) {
			height = resolveSize(height, heightMeasureSpec);
		} else if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		background.setBounds(0, 0, width, height);
		background.draw(canvas);
		buildItems(width);
		int h = getItemHeight();
		if (adapter != null && itemsLayout.getChildCount() > 0) {
			canvas.save();
			// Height 300, items of 60, current 10 and first 7 give top 180 - 120 = 60, so item 10
			// is drawn from 120 to 180, in the middle band; a positive offset moves the items
			// down.
			float top = (currentItem - firstItem) * h - (height - h) / 2f - scrollingOffset;
			canvas.translate(itemsHorPadding, -top);
			itemsLayout.draw(canvas);
			canvas.restore();
		}
		centerDrawable.setBounds(0, (height - h) / 2, width, (height + h) / 2);
		centerDrawable.draw(canvas);
		// Each shadow covers one item's share of the height at its edge.
		topShadow.setBounds(0, 0, width, height / visibleItems);
		topShadow.draw(canvas);
		bottomShadow.setBounds(0, height - height / visibleItems, width, height);
		bottomShadow.draw(canvas);
	}
}
