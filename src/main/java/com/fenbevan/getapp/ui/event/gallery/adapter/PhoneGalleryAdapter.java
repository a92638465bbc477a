/*
 * Adapts an array of image file paths to a grid of square photo tiles, loading each file through
 * ImageLoader. The owning activity supplies the paths. Each grid position maps to the same index
 * in that array, and both the item and its id equal the position. The constructor also runs its
 * own media store query sorted by _ID and records where the _ID column sits.
 */
package com.fenbevan.getapp.ui.event.gallery.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.utils.ImageLoader;

public class PhoneGalleryAdapter extends BaseAdapter {
    private String[] paths;
    private LayoutInflater inflater;

    /**
     * Column index of _ID in cursor, resolved once in the constructor.
     */
    protected final int idColumn;
    private final Cursor cursor;

    private Activity activity;

    public PhoneGalleryAdapter(Activity act, String[] imgPaths) {
        inflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        paths = imgPaths;
        activity = act;
        String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
        cursor = act.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.MediaColumns._ID);
        idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
       }

    @Override
    public int getCount() {
        // The count follows the path array, not the cursor.
        return paths.length;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // A new grid_item_photo view is inflated on each call; the recycled view argument is not
        // reused.
        View holder = activity.getLayoutInflater().inflate(R.layout.grid_item_photo, null);
        final ImageView imageView;
        int width;
        int height;

        imageView = (ImageView) holder.findViewById(R.id.imageView);
        Display display = activity.getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();


        // Half the display width less 10 pixels per side: a 1080-pixel-wide display gives 540 - 10
        // = 530, so two tiles fit in a row.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width/2 - 10, width/2 - 10);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(1, 1, 1, 1);
        ImageView dialog = (ImageView) holder.findViewById(R.id.chat_placeholder);
        ImageView placeTip = (ImageView) holder.findViewById(R.id.chat_type);
        TextView placeSize = (TextView) holder.findViewById(R.id.chat_size);
        // The layout's chat placeholder, type icon and size label are hidden, leaving only the
        // photo.
        dialog.setVisibility(View.GONE);
        placeTip.setVisibility(View.GONE);
        placeSize.setVisibility(View.GONE);
        String path = paths[position];
        // GETAPP is passed as the contact type for this load.
        ImageLoader.loadImage(activity,null,path,imageView, CalendarConstants.ContactType.GETAPP);
        return holder;
    }
}
