/*
 * Shows the selected event's shared media and documents in a tabbed ViewPager. onCreate reads an
 * optional "type" extra and wires the views. onServiceBound creates an EventPagerAdapter, links
 * the tab strip, fills the adapter with the service's chats that have media or documents, and asks
 * the service to sync the event's chats. The first CHAT_SYNC reply on the bus reloads both lists
 * once. The chat button opens ChatActivity.
 */
package com.fenbevan.getapp.ui.event;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.customui.PagerSlidingTabStrip;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.ui.event.adapters.EventPagerAdapter;

import java.util.ArrayList;

/**
 * Gallery for the current event, with tabs for photos and documents. The tabs are filled
 * once the service is bound.
 */
public class EventGalleryActivity extends ServiceBoundActivity {

    private Toolbar toolbar;

    private ViewPager viewPager;
    private ImageButton chatButton;
    private PagerSlidingTabStrip tabStrip;
    private EventPagerAdapter adapter;

    /**
     * Stays false until the first CHAT_SYNC reply refreshes the lists. Later replies, including
     * those set off from onResume, leave the adapter as it is.
     */
    private Boolean chatLoaded = false;

    /**
     * Holds the "type" extra until onServiceBound uses it. It is then cleared, so a later bind
     * does not switch tabs again.
     */
    private String openType = null;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_gallery);
        //setup title
        setTitle(getApplicationContext().getResources().getString(R.string.event_gallery_activity_title));

        //read the requested tab
        final Bundle extras = getIntent().getExtras();
        // Without extras openType stays null and the pager opens on its first tab.
        if (extras != null) {
            openType = extras.getString("type");
        }
        setupViews();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        // UI INIT
        adapter = new EventPagerAdapter(getSupportFragmentManager(), getApplicationContext(), serviceMain);

        // The adapter is only made here because it needs serviceMain.
        viewPager.setAdapter(adapter);


        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Tab labels use the Lato Regular font from the app assets, in normal style.
        final Typeface typeNameBold = Typeface.create(Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf"), Typeface.NORMAL);
        tabStrip.setTypeface(typeNameBold, Typeface.NORMAL);
        tabStrip.setTextSize(45);

        // Chats with documents feed the documents list and chats with media feed the photos list.
        // updateLists takes the photos first.
        ArrayList<Chat> chats = serviceMain.getChatsWithDocuments(serviceMain.getSelectedEvent());
        ArrayList<Chat> photos = serviceMain.getChatsWithMedia(serviceMain.getSelectedEvent());
        adapter.updateLists(photos, chats);
        // The adapter is first filled with the chats the service already holds; this call then
        // syncs the event's chats, and the CHAT_SYNC reply refreshes the files.
        serviceMain.syncChats(serviceMain.getSelectedEvent());
        // open the requested tab
        if (openType != null) {
            // Only "attachment", in any letter case, selects page 1, the second tab. Any other
            // value leaves the pager on the first tab.
            if (openType.equalsIgnoreCase("attachment")) {
                viewPager.setCurrentItem(1);
            }
            openType = null;
        }


    }

    /**
     * Acts like the back key: it only calls onBackPressed.
     */
    public void goToPreviewActivity(final View v) {
        this.onBackPressed();

    }

    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.event_gallery_tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        chatButton = (ImageButton) findViewById(R.id.goto_chat_button);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //POPUP FOR DEV ONLY
                if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                    Toast.makeText(getApplicationContext(), "Go to chat", Toast.LENGTH_LONG).show();
                }

                //goto to chat activity
                Intent chatIntent = new Intent(EventGalleryActivity.this, ChatActivity.class);
                // The button can be pressed before the service is bound, so serviceMain may still
                // be null here.
                if(serviceMain != null) {
                    serviceMain.setSelectedEvent(serviceMain.getSelectedEvent());
                }

                // With CLEAR_TOP, an existing ChatActivity in the task is brought forward and the
                // activities above it are removed.
                chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                EventGalleryActivity.this.startActivity(chatIntent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * ACTIVITY LIFE CYCLE
     */

    @Override
    protected void onResume() {
        super.onResume();
        // onResume can run before the service binds, so serviceMain is checked first. Once bound,
        // every resume requests a new chat sync.
        if (serviceMain != null) {
            serviceMain.syncChats(serviceMain.getSelectedEvent());
        }
    }

    /**
     * EVENT HANDLERS
     */
    @Subscribe
    public void gestioneEventiBUS(final CallbackEvent response) {
        switch (response.getRequestType()) {
            case CHAT_SYNC:
                // Guards against reloading on every sync: only the first reply rebuilds the lists.
                if (!chatLoaded) {
                    ArrayList<Chat> chats = serviceMain.getChatsWithDocuments(serviceMain.getSelectedEvent());
                    ArrayList<Chat> photos = serviceMain.getChatsWithMedia(serviceMain.getSelectedEvent());
                    adapter.updateLists(photos, chats);
                    chatLoaded = true;
                }
                break;
        }
    }

}
