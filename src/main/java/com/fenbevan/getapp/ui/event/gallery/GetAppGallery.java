/*
 * Shows a grid of remote gallery images and hands the tapped image's base URL back to listeners on
 * the event bus. The activity waits for the bound service before building its grid, because the
 * adapter needs the service and the image lists come from the service's gallery. The service's SMS
 * code picks which list fills the grid: avatar, cover, group or task. The same code also picks
 * which request type the reply carries. A tap posts a string CallbackEvent and closes the
 * activity.
 */
package com.fenbevan.getapp.ui.event.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Gallery;
import com.fenbevan.getapp.utils.ImageLoader;

import java.util.ArrayList;

public class GetAppGallery extends ServiceBoundActivity {

    /**
     * Passed to the adapter by reference, so the adapter's replaceImages clears and refills this
     * same list.
     */
    private ArrayList<Gallery.ImageEntity> images = new ArrayList<Gallery.ImageEntity>();
    private GalleryAdapter adapter;
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_app_gallery);
    }

    /**
     * Runs from onServiceBound rather than onCreate because the adapter is built with serviceMain.
     */
    private void setupGrid() {
        gridView = (GridView) findViewById(R.id.getapp_gallery);
        adapter = new GalleryAdapter(getApplicationContext(),images,serviceMain);
        gridView.setAdapter(adapter);
    }

    /**
     * Does nothing until setupGrid has created the adapter. onServiceBound calls setupGrid first
     * so that its own call here is not dropped.
     */
    public void setImages(ArrayList<Gallery.ImageEntity> images){
        if (adapter!=null){
            adapter.replaceImages(images);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        setupGrid();
        // Each code maps to one list from the service's gallery. A code that matches none leaves
        // the grid empty.
        if (serviceMain.getSmsCode() == "AVATAR_GALLERY"){
            setImages(serviceMain.getGallery().getAvatar());
        }else if (serviceMain.getSmsCode() == "GETAPP_GALLERY"){
            setImages(serviceMain.getGallery().getCover());
        }else if (serviceMain.getSmsCode() == "GROUP_GALLERY"){
            setImages(serviceMain.getGallery().getGroup());
        }else if(serviceMain.getSmsCode() == "TASK_GALLERY"){
            setImages(serviceMain.getGallery().getTask());
        }
    }

    /**
     * An inner class, so its click handlers can reach serviceMain and finish() of the enclosing
     * activity.
     */
    public class GalleryAdapter extends BaseAdapter {
        private ArrayList<Gallery.ImageEntity> images = new ArrayList<>();
        private Context context;
        private ServiceMain service;

        public GalleryAdapter(Context context, ArrayList<Gallery.ImageEntity> images, ServiceMain service){
            this.context = context;
            this.images = images;
            this.service = service;
        }


        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            int width;
            int height;

            // Only fresh views get their size, scale type and padding. Recycled views keep the
            // set-up from their first use.
            if (convertView == null) {
                Display display = getWindowManager().getDefaultDisplay();
                width = display.getWidth();
                height = display.getHeight();

                imageView = new ImageView(context);
                // Integer division runs first: a 1080-pixel-wide display gives 1080/5 = 216, times
                // 2 = 432-pixel square tiles, so two tiles fit across with room left.
                imageView.setLayoutParams(new AbsListView.LayoutParams((width/5*2), (width/5*2) ));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(3, 3, 3, 3);

            } else {
                imageView = (ImageView) convertView;
            }
            final Gallery.ImageEntity image = images.get(position);
            // The listener is set again on every bind, so a recycled view reports the position it
            // now shows.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallbackEvent response = null;
                    // Only the task gallery answers with FRONTEND_MYEVENT_GALLERY. The avatar,
                    // cover and group codes all answer with FRONTEND_GETAPP_GALLERY.
                    if (serviceMain.getSmsCode() == "AVATAR_GALLERY"){
                        response = new CallbackEvent(CallbackEvent.RequestTypes.FRONTEND_GETAPP_GALLERY, CallbackEvent.ResultClass.STRING);
                    }else if (serviceMain.getSmsCode() == "GETAPP_GALLERY"){
                        response = new CallbackEvent(CallbackEvent.RequestTypes.FRONTEND_GETAPP_GALLERY, CallbackEvent.ResultClass.STRING);
                    }else if (serviceMain.getSmsCode() == "GROUP_GALLERY"){
                        response = new CallbackEvent(CallbackEvent.RequestTypes.FRONTEND_GETAPP_GALLERY, CallbackEvent.ResultClass.STRING);
                    }else if(serviceMain.getSmsCode() == "TASK_GALLERY"){
                        response = new CallbackEvent(CallbackEvent.RequestTypes.FRONTEND_MYEVENT_GALLERY, CallbackEvent.ResultClass.STRING);
                    }

                    response.setResult(images.get(position).getBaseUrl());
                    response.setOk(true);
                    // Subscribers receive the URL through the bus before the activity finishes.
                    BusProvider.getBus().post(response);
                    finish();
                }
            });
            ImageLoader.loadImage(context, null, image.getBaseUrl(), imageView);
            return imageView;
        }

        /**
         * Refills the list in place rather than swapping the reference, so the list shared with
         * the activity stays the same object.
         */
        public void replaceImages(ArrayList<Gallery.ImageEntity> images){
            this.images.clear();
            this.images.addAll(images);
            notifyDataSetChanged();
        }
    }
}
