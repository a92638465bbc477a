package com.fenbevan.CalendarViewer;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

/**
 * The ViewRecycler recycles views for reuse in views that use adapters.
 */
public class ViewRecycler {
  private View[] scrapViews = new View[0];
  private int[] scrapPositions = new int[0];
  private SparseArray<View> singleTypeViews;
  private SparseArray<View>[] typedViews;
  private int viewTypeCount;

  /**
   * Must run before any other method; until then the pools are null. Values below 1 are rejected,
   * and every call replaces all pools with empty ones.
   */
  public void setViewTypeCount(int viewTypeCount) {
    if (viewTypeCount < 1) {
      throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
    }
    @SuppressWarnings("unchecked")
    SparseArray<View>[] typedViews = new SparseArray[viewTypeCount];
    for (int i = 0; i < viewTypeCount; i++) {
      typedViews[i] = new SparseArray<>();
    }
    this.viewTypeCount = viewTypeCount;
    singleTypeViews = typedViews[0];
    this.typedViews = typedViews;
  }

  /**
   * @return A view from the ScrapViews collection. These are unordered.
   */
  View getScrapView(int position, int type) {
    // With a single type the requested type is ignored. Otherwise an out-of-range type yields
    // null, and the caller then gets no convertView.
    if (viewTypeCount == 1) {
      return retrieveFromPool(singleTypeViews, position);
    } else if (type >= 0 && type < typedViews.length) {
      return retrieveFromPool(typedViews[type], position);
    }

    return null;
  }

  /**
   * Put a view into a pool when it is no longer attached to its parent.
   *
   * @param scrap
   *            The view to add
   */
  void addScrapView(View scrap, int position, int type) {
    // An existing entry at the same position is replaced. With more than one type, a type outside
    // 0..viewTypeCount-1 throws ArrayIndexOutOfBoundsException.
    if (viewTypeCount == 1) {
      singleTypeViews.put(position, scrap);
    } else {
      typedViews[type].put(position, scrap);
    }

    // setAccessibilityDelegate exists from API 14. Clearing it stops a delegate set for the old
    // item from carrying over to the next binding.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      scrap.setAccessibilityDelegate(null);
    }
  }

  /**
   * Move all views remaining in scrapViews into the recycler pools.
   */
  void moveScrapToRecycler() {
    final View[] scrapArray = this.scrapViews;

    final int[] scrapPositionArray = this.scrapPositions;
    final int scrapCount = scrapArray.length;
    boolean multipleViewTypes = viewTypeCount > 1;
    SparseArray<View> scrapPile = singleTypeViews;

    for (int i = scrapCount - 1; i >= 0; i--) {
      View view = scrapArray[i];
      if (view != null) {
        int viewType = scrapPositionArray[i];

        // The slot is cleared before pooling so the view is never held in both places.
        scrapArray[i] = null;
        scrapPositionArray[i] = -1;

        // Only negative types are skipped here; those views are dropped.
        if (this.isValidType(viewType)) {
          if (multipleViewTypes) {
            scrapPile = typedViews[viewType];
          }

          // The slot index, not an adapter position, becomes the pool key.
          scrapPile.put(i, view);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            view.setAccessibilityDelegate(null);
          }
        }
      }
    }

    trimExcess();
  }

  /**
   * Trims each pool down to the number of scrap views.
   */
  private void trimExcess() {
    // Pools keep at most scrapViews.length entries. Because that array is only ever empty here,
    // every pool ends up empty.
    int cacheSize = scrapViews.length;
    final int count = viewTypeCount;
    final SparseArray<View>[] typedViews = this.typedViews;
    for (int i = 0; i < count; i++) {
      final SparseArray<View> cache = typedViews[i];

      final int cachedCount = cache.size();
      final int excessCount = cachedCount - cacheSize;

      // Removal runs from the highest key downward, so the lowest positions survive.
      for (int j = cachedCount - 1, removedCount = 0; removedCount < excessCount; j--, removedCount++) {
        cache.remove(cache.keyAt(j));
      }
    }
  }

  /**
   * Prefers the view pooled under exactly this position. Otherwise it takes the entry with the
   * highest key, since SparseArray keys are sorted. The returned view is removed from the pool,
   * and an empty pool returns null.
   */
  static View retrieveFromPool(SparseArray<View> scrapper, int position) {
    int index;
    View result = null;

    if ((index = scrapper.size() - 1) >= 0) {
      // See if we have a matched view for this position

      for (int i = 0; i <= index; i++) {
        int key = scrapper.keyAt(i);
        View current = scrapper.get(key);
        if (key == position) {
          scrapper.remove(key);
          return current;
        }
      }

      // Otherwise take the last pooled view
      result = scrapper.valueAt(index);
      scrapper.remove(scrapper.keyAt(index));
    }

    return result;
  }

  protected boolean isValidType(int viewType) {
    return viewType >= 0;
  }
}
