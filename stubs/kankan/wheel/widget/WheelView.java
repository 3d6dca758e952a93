// Stand-in for the android-wheel library's WheelView (not served by a registry): a vertical
// wheel that draws its adapter's items around the current one, marks the current one, and lets
// the user move it by dragging or by tapping above or below it. Written from this project's callers.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {
	private AbstractWheelTextAdapter mAdapter;
	private int mVisibleItems = 5;
	private int mCurrentItem = 0;
	private float mDownY;
	private int mDownItem;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarkPaint = new Paint();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
		mMarkPaint.setColor(Color.rgb(187, 222, 251));
		setBackgroundColor(Color.rgb(245, 245, 245));
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		mAdapter = adapter;
		mCurrentItem = 0;
		invalidate();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** Out-of-range indexes are clamped to the items the adapter holds now. */
	public void setCurrentItem(int index) {
		int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
		mCurrentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
		// the current item is what the wheel says to accessibility services
		setContentDescription(count == 0 ? null : mAdapter.getText(mCurrentItem));
		invalidate();
	}

	private float itemHeight() {
		return (float) getHeight() / mVisibleItems;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = itemHeight();
		float centerTop = (getHeight() - h) / 2;
		canvas.drawRect(0, centerTop, getWidth(), centerTop + h, mMarkPaint);
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getItemsCount();
		int half = mVisibleItems / 2 + 1;
		for (int i = mCurrentItem - half; i <= mCurrentItem + half; i++) {
			if (i < 0 || i >= count) {
				continue;
			}
			float top = centerTop + (i - mCurrentItem) * h;
			mTextPaint.setColor(i == mCurrentItem ? Color.BLACK : Color.GRAY);
			mTextPaint.setFakeBoldText(i == mCurrentItem);
			float baseline = top + h / 2 - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
			canvas.drawText(String.valueOf(mAdapter.getText(i)), getWidth() / 2f, baseline, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float h = itemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mDownItem = mCurrentItem;
			return true;
		case MotionEvent.ACTION_MOVE:
			// dragging up shows later items
			setCurrentItem(mDownItem + Math.round((mDownY - event.getY()) / h));
			return true;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getY() - mDownY) < h / 2) {
				// a tap moves one item towards the tapped side
				float centerTop = (getHeight() - h) / 2;
				if (event.getY() < centerTop) {
					setCurrentItem(mCurrentItem - 1);
				} else if (event.getY() > centerTop + h) {
					setCurrentItem(mCurrentItem + 1);
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
