// Stand-in for the android-wheel library's text adapter (not served by a registry): the items a
// WheelView shows, as texts. Written from this project's callers.
package kankan.wheel.widget.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {
	protected Context context;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/** The text the wheel draws for an item. */
	public CharSequence getText(int index) {
		return getItemText(index);
	}
}
