/*
 * Gives a wheel widget its item count and item text from a growable list, showing CharSequence
 * items as they are and other items through toString.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.ArrayList;

public class ArrayListWheelAdapter<T>
  extends AbstractWheelTextAdapter
{
  ArrayList<T> mItems = new ArrayList<T>();
  
  public ArrayListWheelAdapter(Context context)
  {
    super(context);
  }
  
  public void addItem(T item)
  {
    // Null items are dropped, so every stored element is non-null and the toString call below
    // never receives null.
    if (item != null) {
      this.mItems.add(item);
    }
  }
  
  public int getItemsCount()
  {
    return this.mItems.size();
  }
  
  protected CharSequence getItemText(int index)
  {
    if (index >= 0 && index < this.mItems.size())
    {
      T item = this.mItems.get(index);
      if (item instanceof CharSequence) {
        return (CharSequence)item;
      }
      return item.toString();
    }
    // Any index outside 0 to size-1, such as -1 or size, yields null instead of throwing.
    return null;
  }
}
