/*
 * Shows chat media as a two-column grid of square tiles and opens the full-screen viewer on a tap,
 * passing the tile's position and whether to treat the item as image, audio or video. Image
 * attachments load from their full URL with the overlay views hidden, while audio and video show
 * their preview plus a type icon and a seconds caption. As in the documents gallery, the adapter
 * edits the fragment's own chats list, the service is captured when onCreateView runs, and
 * setChats does nothing before then.
 */
package com.fenbevan.getapp.ui.event.guests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.CalendarConstants.ContactType;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.ui.event.fullscreen.FullScreenActivity;
import com.fenbevan.getapp.utils.ImageLoader;

import java.util.ArrayList;

public class PhotosGalleryFragment extends Fragment {

    private PhotosAdapter adapter;

    private GridView gridView;
    /**
     * Shared with the adapter created in bindGrid; setItems rewrites this same list.
     */
    private ArrayList<Chat> chats = new ArrayList<>();
    private ServiceMain service;

    public void setService(ServiceMain service) {
        this.service = service;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_gallery, container, false);
        bindGrid(v);
        return v;
    }

    private void bindGrid(View v) {
        gridView = (GridView) v.findViewById(R.id.chat_photo_gallery);
        adapter = new PhotosAdapter(getContext(), chats, service);
        gridView.setAdapter(adapter);

    }

    /**
     * Ignored until onCreateView has built the adapter.
     */
    public void setChats(ArrayList<Chat> chats) {
        if (adapter != null) {
            adapter.setItems(chats);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Each chat must carry a non-null MIME type, because getView calls startsWith on it without
     * any check.
     */
    public class PhotosAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Chat> chats = new ArrayList<>();
        private ServiceMain service;

        public PhotosAdapter(Context context, ArrayList<Chat> chats, ServiceMain service) {
            this.context = context;
            this.chats = chats;
            this.service = service;
        }

        @Override
        public int getCount() {
            return chats.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.grid_item_photo, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            display.getHeight();
            // Square tiles a little under half the screen wide: a 720-pixel screen gives 720 / 2 -
            // 10 = 350 pixels each.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth / 2 - 10, screenWidth / 2 - 10);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(1,1,1,1);
            ImageView chatPlaceholder = (ImageView) v.findViewById(R.id.chat_placeholder);
            ImageView chatType = (ImageView) v.findViewById(R.id.chat_type);
            TextView chatSize = (TextView) v.findViewById(R.id.chat_size);

            final Chat chat = chats.get(position);


            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FullScreenActivity.class);
                    intent.putExtra("position", position);
                    // The viewer type depends on both a non-null attachment URL and the MIME type.
                    // A chat with no URL, or with a type that matches none of the checks, opens as
                    // image; for example, audio/mpeg with a null URL goes to image, because the
                    // URL test short-circuits each branch.
                    if (chat.getAttachmentUrl() != null && (chat.getAttachmentMimeType().contains("png")
                            || chat.getAttachmentMimeType().contains("image"))) {
                        intent.putExtra("type", "image");
                    } else if (chat.getAttachmentUrl() != null && chat.getAttachmentMimeType().contains("audio")) {
                        intent.putExtra("type", "audio");
                    } else if (chat.getAttachmentUrl() != null && chat.getAttachmentMimeType().contains("video")) {
                        intent.putExtra("type", "video");
                    } else {
                        intent.putExtra("type", "image");
                    }

                    context.startActivity(intent);
                }
            });

            // The tile uses startsWith while the click uses contains, so a type such as
            // application/png is drawn by the last branch here but opened as image.
            if (chat.getAttachmentMimeType().startsWith("image")) {
                // Only images load the full attachment URL, through ImageLoader, and hide the
                // placeholder, type icon and size overlays.
                ImageLoader.loadImage(getActivity(), null, chat.getAttachmentUrl(), imageView, ContactType.GETAPP);
                chatPlaceholder.setVisibility(View.GONE);
                chatType.setVisibility(View.GONE);
                chatSize.setVisibility(View.GONE);
            } else if (chat.getAttachmentMimeType().startsWith("audio")) {
                Glide.with(context)
                        .load(chat.getAttachmentPreviewUrl())
                        .asBitmap()
                        .centerCrop()
                        .into(imageView);
                chatPlaceholder.setVisibility(View.VISIBLE);
                chatType.setVisibility(View.VISIBLE);
                chatSize.setVisibility(View.VISIBLE);
                chatType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.getapp_chat_microphone_on));
                // For audio and video the size value is shown with an s suffix, so 12 shows as
                // 12s.
                chatSize.setText(chat.getAttachmentSize() + "s");
            } else if (chat.getAttachmentMimeType().startsWith("video")) {
                Glide.with(context)
                        .load(chat.getAttachmentPreviewUrl())
                        .asBitmap()
                        .centerCrop()
                        .into(imageView);
                chatPlaceholder.setVisibility(View.VISIBLE);
                chatType.setVisibility(View.VISIBLE);
                chatSize.setVisibility(View.VISIBLE);
                chatType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.video_thumb));
                chatSize.setText(chat.getAttachmentSize() + "s");
            } else {
                // Other types load the preview without touching overlay visibility, leaving
                // whatever the layout defines.
                Glide.with(context)
                        .load(chat.getAttachmentPreviewUrl())
                        .asBitmap()
                        .centerCrop()
                        .into(imageView);
            }

            return v;
        }

        /**
         * Clears and refills the list held since construction, which is the fragment's chats
         * field, then redraws.
         */
        public void setItems(ArrayList<Chat> chatsList) {
            chats.clear();
            chats.addAll(chatsList);
            notifyDataSetChanged();
        }
    }
}
