/*
 * Lists the users the service reports as blocked, or shows a placeholder text when there are none.
 * Views are wired up in onCreate, but the adapter is built only in onServiceBound, from
 * serviceMain.getBlockedUsers(). The list therefore stays empty until the service is bound. The
 * adapter also receives serviceMain, and the activity listens on the Otto bus for BLACKLIST_READ
 * responses.
 */
package com.fenbevan.getapp.ui.settings;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.ui.settings.adapters.ContactsAdapter;

import java.util.ArrayList;

public class BlockedContactsActivity extends ServiceBoundActivity {

    /**
     * Adapter utilizzato per la lista dei contatti
     */
    protected ContactsAdapter adapter;


    /**
     * Null-safe use depends on setupViews having run, since onServiceBound sets the adapter on
     * this view.
     */
    private RecyclerView contactsList;
    private Toolbar toolbar;
    private TextView placeholderView;
    private String[] emptyArray = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_contacts);
        setupViews();
    }

    /**
     * Collego le view e setto il layout manager e il divisore della lista
     */
    private void setupViews() {
        setTitle(getString(R.string.menu_block_contact));

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        placeholderView = (TextView) findViewById(R.id.placeholder);
        // Kept hidden until onServiceBound knows whether the list is empty.
        placeholderView.setVisibility(View.GONE);
        // The float overload of setTextSize uses scaled pixels, so 17 follows the user's font size
        // setting.
        placeholderView.setTextSize(17);

        setSupportActionBar(toolbar);

        contactsList = (RecyclerView) findViewById(R.id.blocked_contacts_list);
        contactsList.setLayoutManager(new LinearLayoutManager(this));
        // Draws the library's default horizontal divider between rows.
        contactsList.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(this).build());
    }

    /**
     * Una volta che il servizio è pronto leggo i contatti ed inizializzo l'adapter
     */
    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        // Recreated on every bind from the service's current blocked users. Before the first bind
        // the adapter field is null.
        adapter = new ContactsAdapter(this, serviceMain.getBlockedUsers(), serviceMain);

        contactsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Exactly one of the list and the placeholder is visible. Zero items shows the
        // placeholder, and any other count shows the list.
        if (adapter.getItemCount() == 0) {
            contactsList.setVisibility(View.GONE);
            placeholderView.setVisibility(View.VISIBLE);
        } else {
            contactsList.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onServiceUnbound() {
        super.onServiceUnbound();
    }

    @Override
    protected void bindToService() {
        super.bindToService();
    }

    /**
     * Al click del tasto di chiusura chiudo l'activity
     */
    public void closeBlockedContacts(View view) {
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the declared parent activity, whereas closeBlockedContacts only finishes
                // this screen.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Risposta del servizio alla lettura della blacklist
     */
    @Subscribe
    public void rispostaDalServizio(CallbackEvent callbackEvent) {
        // Only BLACKLIST_READ is handled. Failed responses and other request types are ignored.
        switch (callbackEvent.getRequestType()) {
            case BLACKLIST_READ:
                if (callbackEvent.isOk()) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Person> serviceResult = (ArrayList<Person>) callbackEvent.getResult();
                    for (Person p : serviceResult) {
                        p.getFullName();
                    }
                }
                break;
            default:
                break;
        }
    }
}
