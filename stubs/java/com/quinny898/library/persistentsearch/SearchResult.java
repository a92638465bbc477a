/* Stand-in for persistentsearch's SearchResult (the library is not served here). */
package com.quinny898.library.persistentsearch;

import android.graphics.drawable.Drawable;

/**
 * A suggestion row of a SearchBox. The stand-in box lists none.
 */
public class SearchResult {
    public final String title;
    public final Drawable icon;

    public SearchResult(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }
}
