/*
 * Lists the device's stored images, newest first, in a grid and returns the picked one to the app
 * through the event bus. onCreate queries the media store once and copies each image's file path
 * into an array. It hands that array to PhoneGalleryAdapter, so grid positions match cursor
 * positions. A tap posts the path as a FRONTEND_PHONE_GALLERY string result and finishes. The save
 * menu action instead posts a thumbnail bitmap when selectedImageId holds an image id.
 */
package com.fenbevan.getapp.ui.event.gallery;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.ui.event.gallery.adapter.PhoneGalleryAdapter;

public class MyPhoneGalleryActivity extends ServiceBoundActivity {

    private PhoneGalleryAdapter adapter;
    private String[] imagePaths;
    private int[] imageIds;
    private Toolbar toolbar;
    private int imageCount;

    /**
     * Built from the external storage root when the class loads, and hashed into cameraPathHash at
     * the same time.
     */
    public static final String cameraPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
    public static final String cameraPathHash = hashPath(cameraPath);
    private Cursor cursor;
    /**
     * -1 means no image is selected; the save action posts a result only when the value differs
     * from it.
     */
    private int selectedImageId = -1;

    /**
     * Creates hash code from path string
     */
    public static String hashPath(String path) {
        // Lowercases first, so paths that differ only in letter case give the same decimal string,
        // which may be negative.
        int hash = path.toLowerCase().hashCode();
        return String.valueOf(hash);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
        // Sorting by date_modified descending puts the most recently changed image at position 0.
        cursor = managedQuery (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, "date_modified DESC");

        int column_index_data = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        imageCount = cursor.getCount();
        imageIds = new int[imageCount];
        imagePaths = new String[imageCount];

        // Walks the cursor by position, so index i in imagePaths is row i of the query.
        for (int i = 0; i < imageCount; i++) {
            cursor.moveToPosition(i);
            String imagePath = cursor.getString(column_index_data);
            imagePaths[i] = imagePath;
        }
        GridView imageGrid = (GridView) findViewById(R.id.imageGridView);
        adapter = new PhoneGalleryAdapter(this, imagePaths);
        imageGrid.setAdapter(adapter);

        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                CallbackEvent response = new CallbackEvent(CallbackEvent.RequestTypes.FRONTEND_PHONE_GALLERY, CallbackEvent.ResultClass.STRING);
                // position indexes imagePaths directly, since the adapter was built from the same
                // array.
                response.setResult(imagePaths[position]);
                response.setOk(true);
                BusProvider.getBus().post(response);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            if (selectedImageId != -1) {
                // MINI_KIND asks the media store for its small thumbnail of the image with that
                // id.
                Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(
                        getApplicationContext().getContentResolver(), selectedImageId,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                String caller = getIntent().getStringExtra("caller");

                CallbackEvent response = new CallbackEvent(CallbackEvent.RequestTypes.FRONTEND_GETAPP_GALLERY, CallbackEvent.ResultClass.BITMAP);
                response.setResult(thumb);
                response.setOk(true);
                BusProvider.getBus().post(response);
            }
            // The cursor is closed and the activity finished whether or not an image was selected.
            cursor.close();
            finish();
        }

        // Passes the item on to the base class after handling it here.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Takes a View so it fits a click-handler signature; it only closes this screen.
     */
    public void goToNewEventActivity(View v){
        this.finish();
    }

    @Subscribe
    public void responseFromService(CallbackEvent callbackEvent) {
        CallbackEvent.RequestTypes requestTypes = callbackEvent.getRequestType();
        switch (requestTypes) {

        }
    }
}
