/*
 * Shows chat attachments as a two-column grid of square preview tiles with a size caption; tapping
 * a tile downloads the attachment on a background thread and opens it in the full-screen viewer.
 * The fragment's chats list is shared with the adapter created in onCreateView, and setChats only
 * takes effect once that adapter exists. The service must be set before the view is created,
 * because bindGrid passes its current value into the adapter.
 */
package com.fenbevan.getapp.ui.event.guests;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.ui.event.fullscreen.FullScreenActivity;

import java.util.ArrayList;

public class DocumentsGalleryFragment extends Fragment {

    private DocumentsAdapter adapter;

    private GridView gridView;
    /**
     * This very list object is handed to the adapter, which empties and refills it in setItems.
     */
    private ArrayList<Chat> chats = new ArrayList<>();
    private ServiceMain service;

    public void setService(ServiceMain service) {
        this.service = service;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_documents_gallery, container, false);
        bindGrid(v);
        return v;
    }

    private void bindGrid(View v) {
        gridView = (GridView) v.findViewById(R.id.chat_documents_gallery);
        adapter = new DocumentsAdapter(getContext(), chats, service);
        gridView.setAdapter(adapter);

    }

    /**
     * Does nothing until onCreateView has built the adapter, so chats pushed earlier are dropped.
     */
    public void setChats(ArrayList<Chat> chats) {
        if (adapter != null) {
            adapter.setItems(chats);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Uses the outer fragment's activity for inflating tiles and for the screen width, so it only
     * works while the fragment is attached.
     */
    public class DocumentsAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Chat> chats = new ArrayList<>();
        private ServiceMain service;

        public DocumentsAdapter(Context context, ArrayList<Chat> chats, ServiceMain service) {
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
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.item_documents_gallery, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.image);
            TextView description = (TextView) v.findViewById(R.id.description);
            FrameLayout frame = (FrameLayout) v.findViewById(R.id.frame);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            display.getHeight();
            // Tiles are square and a little under half the screen width, giving two per row: on a
            // 1080-pixel-wide screen each is 1080 / 2 - 10 = 530 pixels.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(screenWidth / 2 - 10, screenWidth / 2 - 10);
            frame.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(1, 1, 1, 1);
            // The same position indexes chats here and is put into the viewer intent as position.
            final Chat chat = chats.get(position);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show a loading dialog, then fetch the attachment off the UI thread and open it full screen
                    final ProgressDialog progressDialog = ProgressDialog.show(context, null, "Loading", true);
                    // The Handler is created on the UI thread inside onClick, so the download
                    // thread starts only three seconds after the tap, with the dialog showing in
                    // the meantime.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // downloadAttachment returns before the activity is started,
                                    // and the start happens from this worker thread.
                                    service.downloadAttachment(chat);
                                    Intent intent = new Intent(context, FullScreenActivity.class);
                                    intent.putExtra("position", position);
                                    intent.putExtra("type", "documents");
                                    context.startActivity(intent);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog is dismissed on the UI thread, hence
                                            // posting to the main looper from the worker.
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }, 3000);
                }
            });

            // With a preview URL the tile loads it, with the default file image as placeholder;
            // otherwise it shows that default image alone.
            if (chat.getAttachmentPreviewUrl() != null) {
                Glide.with(context)
                        .load(chat.getAttachmentPreviewUrl())
                        .placeholder(R.drawable.img_file_default)
                        .centerCrop()
                        .into(imageView);

            } else {
                Glide.with(context)
                        .load(Integer.valueOf(R.drawable.img_file_default))
                        .asBitmap()
                        .centerCrop()
                        .into(imageView);
            }

            chat.getAttachmentMimeType().split("/");
            // The size is divided by 1024 and rounded: 5000 gives 4.88, shown as 5kb, and any
            // value under 512 shows as 0kb.
            description.setText(Math.round(chat.getAttachmentSize() / 1024.0F) + "kb");
            return v;
        }

        /**
         * Clears and refills the list the adapter was built with, which is the fragment's own
         * chats field, then redraws the grid.
         */
        public void setItems(ArrayList<Chat> chatsList) {
            chats.clear();
            chats.addAll(chatsList);
            notifyDataSetChanged();
        }
    }
}
