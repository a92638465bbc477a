package com.fenbevan.CalendarViewer;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * This is a PagerAdapter for use with ListView/GridView style adapters.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
  private final ViewRecycler recycler;

  public RecyclingPagerAdapter() {
    this(new ViewRecycler());
  }

  /**
   * getViewTypeCount() is called while the superclass is still being constructed. An override must
   * therefore not read subclass fields and must return at least 1, or setViewTypeCount throws.
   */
  RecyclingPagerAdapter(ViewRecycler recycler) {
    this.recycler = recycler;
    recycler.setViewTypeCount(getViewTypeCount());
  }

  /**
   * @see PagerAdapter#notifyDataSetChanged()
   */
  @Override
  public void notifyDataSetChanged() {
    // Pending scrap is moved into the pools before the pager rebinds, so rebuilt pages can reuse
    // it.
    recycler.moveScrapToRecycler();
    super.notifyDataSetChanged();
  }

  /**
   * @see PagerAdapter#instantiateItem(ViewGroup, int)
   */
  @Override
  public final Object instantiateItem(ViewGroup container, int position) {
    final int viewType = getItemViewType(position);
    View view = null;
    // ITEM_VIEW_TYPE_IGNORE (-1) bypasses the recycler, so getView always receives null for such
    // items.
    if (viewType != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
      view = recycler.getScrapView(position, viewType);
    }
    view = getView(position, view, container);
    // The view itself is the page key; isViewFromObject depends on this.
    container.addView(view);

    return view;
  }

  /**
   * @see PagerAdapter#destroyItem(ViewGroup, int, Object)
   */
  @Override
  public final void destroyItem(ViewGroup container, int position, Object object) {
    View view = (View) object;
    container.removeView(view);
    // The type is looked up from the position at destroy time. If the data changed since
    // instantiation, the view may land in another type's pool.
    final int viewType = getItemViewType(position);
    if (viewType != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
      recycler.addScrapView(view, position, viewType);
    }
  }

  /**
   * Get a View that displays the data at the specified position in the data set.
   * <p>
   * It is important to keep in mind that the View you set as an argument in
   * convertView might be null, or it might be a View that was previously created, but has a
   * different type than the View you are supposed to return for the item at index.
   *
   * @see android.widget.Adapter#getView(int, View, ViewGroup)
   * 
   * @param position
   *            The position of the item within the adapter's data set of the item whose view we
   *            want.
   * @param convertView
   *            The old view to reuse, if possible. Note: You should check that this view is
   *            non-null and of an appropriate type before using. If it is not possible to convert
   *            this view to display the correct data, this method can create a new view.
   * @param parent
   *            The parent that this view will eventually be attached to.
   * @return A View corresponding to the data at the specified position.
   */
  public abstract View getView(int position, View convertView, ViewGroup parent);

  /**
   * Get the number of different types views this Adapter can provide.
   */
  public int getViewTypeCount() {
    return 1;
  }

  /**
   * Get the type of a View that has been created through an earlier call to
   * {@link #getView(int, View, ViewGroup)}. This method returns 0 if
   *
   * <ul>
   * <li> this adapter doesn't use multiple
   * views</li>
   * <li> the View has not been created
   * through a call to {@link #getView(int, View, ViewGroup)}
   * </ul>
   * 
   * @see #getViewTypeCount()
   * @param position
   *            The position of the item within the adapter's data set whose view type we
   *            want.
   * @return An integer contained between 0 and {@link #getViewTypeCount()} - 1, or -1
   *         if the view should not be recycled.
   */
  public int getItemViewType(int position) {
    // Values must stay below getViewTypeCount(). Otherwise addScrapView throws once there is more
    // than one type.
    return 0;
  }

  /**
   * @see PagerAdapter#isViewFromObject(View, Object)
   */
  @Override
  public final boolean isViewFromObject(View view, Object object) {
    return view == object;
  }
}
