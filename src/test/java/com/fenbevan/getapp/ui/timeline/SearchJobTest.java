/*
 * Opens search from the timeline's menu and types into the SearchBox's inner EditText, its first
 * child, checking that a lowercase word finds the event whose title holds it in another case, and
 * that clearing the field brings the placeholder back and empties the results. Each test gets a
 * fresh AppHost with the fixture user.
 */
package com.fenbevan.getapp.ui.timeline;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.TimelineUser;
import com.quinny898.library.persistentsearch.SearchBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The search screen opened from the timeline's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        new TimelineUser(host);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void findsEventsByWordsOfTheirTitle() throws Exception {
        HomeTimeline home = TimelineUser.openTimeline(host);
        shadowOf(home).clickMenuItem(R.id.action_search);
        SearchActivity search = (SearchActivity) host.follow(home);
        EditText field = (EditText) ((SearchBox) search.findViewById(R.id.home_searchbox)).getChildAt(0);
        View placeholder = search.findViewById(R.id.placeholder);

        // Setting the text runs the search, and idling lets the results and the placeholder's
        // visibility update.
        field.setText("bruno");
        AppHost.idle();
        assertEquals(View.GONE, placeholder.getVisibility());
        List<String> found = new ArrayList<>();
        // Titles are read through the row holders, so every result row must be laid out or
        // findViewHolderForAdapterPosition returns null.
        for (int i = 0; i < search.adapter.getAdapterItemCount(); i++) {
            View row = search.recyclerView.mRecyclerView.findViewHolderForAdapterPosition(i).itemView;
            found.add(((TextView) row.findViewById(R.id.getapp_event_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Dinner at Bruno's"), found);

        field.setText("");
        AppHost.idle();
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(0, search.adapter.getAdapterItemCount());
    }
}
