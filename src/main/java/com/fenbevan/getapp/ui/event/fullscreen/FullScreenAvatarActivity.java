/*
 * Shows one avatar image full screen with the given name as the toolbar title. onCreate reads the
 * "url" and "name" extras, loads the image into a TouchImageView and wires the close button.
 * Service binding and bus events add nothing, and onConfigurationChanged shows or hides the status
 * bar with orientation.
 */
package com.fenbevan.getapp.ui.event.fullscreen;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.customui.TouchImageView;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.utils.ImageLoader;

public class FullScreenAvatarActivity extends ServiceBoundActivity {
    public RelativeLayout topBarLayout, viewContainer;
    TouchImageView fullScreenImage;
    Toolbar toolBar;
    private ImageView closeButton;
    private ImageView placeholderImage;
    private String url;
    public boolean landscape = false;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_view_avatar);
        // Without extras, url and name stay null and are passed on as such to the loader and the
        // toolbar.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
            name = extras.getString("name");
        }
        topBarLayout = (RelativeLayout) findViewById(R.id.topbar_layout);

        closeButton = (ImageView) findViewById(R.id.close_full_screen);
        placeholderImage = (ImageView) findViewById(R.id.placeholder_image);
        viewContainer = (RelativeLayout) findViewById(R.id.viewContainer);
        fullScreenImage = (TouchImageView) findViewById(R.id.full_screen_image);
        toolBar = (Toolbar) findViewById(R.id.tool_bar);

        @SuppressWarnings("unused")
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Loaded with the application context and the user contact type.
        ImageLoader.loadImage(getApplicationContext(), null, url, fullScreenImage, CalendarConstants.ContactType.USER);
        toolBar.setTitle(name);

        // Matches the full-screen flag to the starting orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hides the status bar in landscape and restores it in portrait, recording the orientation in
     * landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            landscape = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Receives bus events like the other full-screen activity but takes no action; DOWNLOADED_FILE
     * is matched and ignored.
     */
    @Subscribe
    public void gestioneEventiBUS(final CallbackEvent callbackEvent) {
        // viene chiamato dal bus degli eventi.
        switch (callbackEvent.getRequestType()) {
            case DOWNLOADED_FILE:
                break;
        }
    }

}
