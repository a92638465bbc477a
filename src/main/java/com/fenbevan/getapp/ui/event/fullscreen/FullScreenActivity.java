/*
 * Shows one chat attachment of the selected event full screen. The intent's "type" extra picks the
 * view: a swipeable pager for images, a downloaded file played back for audio or video, and an
 * embedded web viewer for anything else. onCreate wires the buttons and reads the extras. Once
 * serviceMain is available, onServiceBound loads the chat list and asks for the download. The
 * result comes back through the bus to gestioneEventiBUS, which copies the file, starts playback
 * and finishes any deferred share; onDestroy deletes the copies found through downloadedFile,
 * externalDir and shareDir.
 */
package com.fenbevan.getapp.ui.event.fullscreen;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.ui.event.EventGalleryActivity;
import com.fenbevan.getapp.utils.AppUtils;
import com.fenbevan.getapp.utils.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FullScreenActivity extends ServiceBoundActivity {
    /**
     * Index of the chat to show, from the "position" extra (0 if absent). It indexes the media
     * list for image, audio and video, and the documents list otherwise.
     */
    int position = 0;
    public RelativeLayout topBarLayout, viewContainer;
    /**
     * Chooses the branch in onServiceBound and gestioneEventiBUS: "image", "audio", "video", or
     * any other value for documents.
     */
    String type = "";
    private ViewPager viewPager;
    /**
     * Set only in image mode, so the share button uses a non-null adapter to tell image mode from
     * the other modes.
     */
    private FullScreenPagerAdapter adapter;
    private ImageView closeButton;
    private ImageView shareButton;
    private ImageView galleryButton;
    private WebView webView;
    private ImageView placeholderImage;
    private String attachmentUrl;
    public boolean landscape = false;
    /**
     * File returned by the last DOWNLOADED_FILE event; its name locates the copies in externalDir
     * and shareDir for sharing and for deletion in onDestroy.
     */
    private File downloadedFile;
    private ArrayList<Chat> chats = new ArrayList<>();
    /**
     * Directory holding the copy of the downloaded file. It is reset to null when the copy fails,
     * so later sharing and deleting skip it.
     */
    private File externalDir;
    private File shareDir;
    /**
     * Raised when the share button has to download first; the next successful DOWNLOADED_FILE
     * event shares the file and clears it.
     */
    private boolean pendingShare = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_viewpager);
        topBarLayout = (RelativeLayout) findViewById(R.id.topbar_layout);
        viewPager = (ViewPager) findViewById(R.id.gallery_viewpager);
        closeButton = (ImageView) findViewById(R.id.close_full_screen);
        shareButton = (ImageView) findViewById(R.id.share_full_screen);
        galleryButton = (ImageView) findViewById(R.id.gallery_button_full_screen);
        placeholderImage = (ImageView) findViewById(R.id.placeholder_image);
        viewContainer = (RelativeLayout) findViewById(R.id.viewContainer);
        // Opens the event gallery and closes this screen, writing the service's selected event
        // back onto it before leaving.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FullScreenActivity.this, EventGalleryActivity.class);
                if (serviceMain != null) {
                    serviceMain.setSelectedEvent(serviceMain.getSelectedEvent());
                }
                startActivity(intent);
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.webView);
        @SuppressWarnings("unused")
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // In image mode, image and video chats are not shared on the tap: the flag is raised and a
        // download requested, uri stays null and no chooser opens until gestioneEventiBUS receives
        // the file. Other pager chats, and the non-pager modes, share the copy already in
        // externalDir.
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent share = new Intent();
                Uri uri = null;
                if (adapter != null) {
                    Chat chat = adapter.getChat(viewPager.getCurrentItem());
                    if (chat.getAttachmentMimeType().contains("image") || chat.getAttachmentMimeType().contains("video")) {
                        // scarica il file e poi chiama la share
                        pendingShare = true;
                        if (serviceMain != null && chat != null) {
                            serviceMain.downloadAttachment(chat);
                        }
                    } else if (externalDir != null) {
                        uri = Uri.parse("file://" + externalDir.getAbsolutePath() + File.separator + downloadedFile.getName());
                    }
                    if (uri != null) {
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        // The chat's own MIME type tells receiving apps what the stream holds.
                        share.setType(chat.getAttachmentMimeType());
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            startActivity(Intent.createChooser(share, "Share"));
                        } catch (Exception e) {
                            Log.e("Share", e.getMessage());
                        }
                    }
                } else {
                    // Outside image mode the file only exists after the download event, so until
                    // both fields are set a tap does nothing.
                    if (externalDir != null && downloadedFile != null) {
                        uri = Uri.parse("file://" + externalDir.getAbsolutePath() + File.separator + downloadedFile.getName());
                    }
                    if (uri != null) {

                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        // The document's real type is not read here, so a generic application type
                        // is sent.
                        share.setType("application/*");
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            startActivity(Intent.createChooser(share, "Share"));
                        } catch (Exception e) {
                            Log.e("Share", e.getMessage());
                        }
                    }
                }
            }
        });
        Intent myIntent = getIntent();
        // The caller selects the attachment by index and mode; both are used only once the service
        // is bound.
        position = myIntent.getIntExtra("position", 0);
        type = myIntent.getStringExtra("type");
        // Matches the full-screen flag to the starting orientation; onConfigurationChanged keeps
        // it in step afterwards.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Runs once serviceMain is available and builds the view for the mode in type; every branch
     * except image requests a download whose result arrives in gestioneEventiBUS.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        Chat item;

        if (type.equals("image")) {
            webView.setVisibility(View.GONE);
            // Sharing is offered only when the selected event allows social sharing; otherwise the
            // button is disabled and made invisible while keeping its space.
            if (serviceMain.getSelectedEvent().isAllowSocialSharing()) {
                shareButton.setBackgroundResource(R.drawable.getapp_image_social_share_icon);
                shareButton.setEnabled(true);
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setBackgroundResource(R.drawable.getapp_image_social_share_icon_off);
                shareButton.setEnabled(false);
                shareButton.setVisibility(View.INVISIBLE);
            }
            // Rebuilt from the service so the pager and the share button read the same chats by
            // index.
            chats.clear();
            chats.addAll(serviceMain.getChatsWithMedia(serviceMain.getSelectedEvent()));
            adapter = new FullScreenPagerAdapter(FullScreenActivity.this, chats);
            viewPager.setAdapter(adapter);
            // Opens on the chat the caller chose, e.g. position 3 shows the fourth media chat.
            viewPager.setCurrentItem(position);

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else if (type.equals("audio")) {
            // The preview image stays visible as a backdrop while the audio downloads and the
            // player controls are added.
            placeholderImage.setVisibility(View.VISIBLE);
            item = serviceMain.getChatsWithMedia(serviceMain.getSelectedEvent()).get(position);
            serviceMain.downloadAttachment(item);
            ImageLoader.loadImage(this, null, serviceMain.getChatsWithMedia(serviceMain.getSelectedEvent()).get(position).getAttachmentPreviewUrl(), placeholderImage, CalendarConstants.ContactType.USER);

        } else if (type.equals("video")) {
            item = serviceMain.getChatsWithMedia(serviceMain.getSelectedEvent()).get(position);
            serviceMain.downloadAttachment(item);

        } else {
            // Documents come from a separate list, so here position indexes the documents list
            // rather than the media list.
            item = serviceMain.getChatsWithDocuments(serviceMain.getSelectedEvent()).get(position);
            serviceMain.downloadAttachment(item);
            webView.setVisibility(View.VISIBLE);
            webView.setBackgroundColor(Color.BLACK);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            attachmentUrl = serviceMain.getChatsWithDocuments(serviceMain.getSelectedEvent()).get(position).getAttachmentUrl();
            // Uri.encode percent-escapes the attachment URL so characters such as & or ? stay
            // inside the viewer's url parameter instead of splitting it; JavaScript is enabled for
            // the viewer page.
            webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(attachmentUrl));

        }
    }

    @Override
    protected void onDestroy() {
        // Removes the copies made in gestioneEventiBUS, each located by the downloaded file's name
        // inside its directory.
        if (externalDir != null && downloadedFile != null)
            AppUtils.deleteFile(new File(externalDir, downloadedFile.getName()));
        if (shareDir != null && downloadedFile != null)
            AppUtils.deleteFile(new File(shareDir, downloadedFile.getName()));
        // The shared player stops with the screen that plays in it.
        if ("audio".equals(type))
            media.audio.player.AudioPlayer.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the status bar in landscape and shows it in portrait when the orientation changes
        // while the activity is running, recording the state in landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            landscape = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Otto delivers CallbackEvent posts here; only successful DOWNLOADED_FILE results are handled,
     * and failed ones are dropped without a message.
     */
    @Subscribe
    public void gestioneEventiBUS(final CallbackEvent callbackEvent) {
        // viene chiamato dal bus degli eventi.
        switch (callbackEvent.getRequestType()) {
            case DOWNLOADED_FILE:
                if (callbackEvent.isOk()) {

                    if (type.equals("audio")) {
                        try {
                            File sourceFile = (File) callbackEvent.getResult();
                            // Copies into the app's external files directory so sharing and
                            // onDestroy can find the file by name. On failure externalDir becomes
                            // null but playback still goes on from the original file.
                            externalDir = new File(getExternalFilesDir(null) + File.separator);
                            try {
                                AppUtils.copyFileToDirectory(sourceFile, externalDir);
                            } catch (IOException e) {
                                externalDir = null;
                                e.printStackTrace();
                            }
                            downloadedFile = (File) callbackEvent.getResult();
                            // A successful event that carries no file is reported as a download
                            // error.
                            if (downloadedFile == null) {
                                Toast.makeText(getApplicationContext(), R.string.chat_error_download, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Opening the file in a throwaway player checks that it is readable.
                            // If setDataSource throws, the outer catch shows the download error
                            // and the controls are never added; the player is released either way.
                            MediaPlayer mPlayer = new MediaPlayer();
                            try {
                                mPlayer.setDataSource(downloadedFile.getAbsolutePath());
                            } finally {
                                mPlayer.release();
                            }

                            // inflate the layout to use for the audio player and get references to the widgets
                            View audioControlView = getLayoutInflater().inflate(R.layout.player, viewContainer);
                            // Inflating with a root attaches the layout to viewContainer and
                            // returns that container, so these lookups search the whole container.
                            View playButton = audioControlView.findViewById(R.id.play);
                            View pauseButton = audioControlView.findViewById(R.id.pause);
                            SeekBar seekbar = (SeekBar) audioControlView.findViewById(R.id.media_seekbar);
                            TextView playbackTime = (TextView) audioControlView.findViewById(R.id.playback_time);

                            // hand the file and the widgets to the audio controller
                            media.audio.player.AudioPlayer.getInstance()
                                    .init(this, Uri.fromFile(downloadedFile))
                                    .setPlayView(playButton)
                                    .setPauseView(pauseButton)
                                    .setSeekBar(seekbar)
                                    .setPlaybackTimeView(playbackTime);
                            // Playback starts only after the file and all the controls have been
                            // handed over.
                            media.audio.player.AudioPlayer.getInstance()
                                    .start();

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.chat_error_download, Toast.LENGTH_SHORT).show();
                        }

                    } else if (type.equals("video")) {
                        File sourceFile = (File) callbackEvent.getResult();
                        externalDir = new File(getExternalFilesDir(null) + File.separator);
                        try {
                            AppUtils.copyFileToDirectory(sourceFile, externalDir);
                        } catch (IOException e) {
                            externalDir = null;
                            e.printStackTrace();
                        }
                        downloadedFile = (File) callbackEvent.getResult();
                        if (downloadedFile == null) {
                            Toast.makeText(getApplicationContext(), R.string.chat_error_download, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The video plays from the downloaded file in place of the web view.
                        Uri path = Uri.parse(downloadedFile.getAbsolutePath());
                        VideoView videoView = (VideoView) findViewById(R.id.videoView);
                        videoView.setVisibility(View.VISIBLE);
                        MediaController mediaController = new MediaController(this);
                        webView.setVisibility(View.GONE);
                        videoView.setVideoURI(path);
                        // Full width and content height for the controller bar.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        mediaController.setLayoutParams(lp);
                        videoView.setMediaController(mediaController);
                        // Anchoring to the video view places the controls over it.
                        mediaController.setAnchorView(videoView);
                        videoView.start();


                    } else {
                        // Documents are only copied here; the web viewer already shows them from
                        // their URL, and the copy is what sharing and onDestroy use.
                        downloadedFile = (File) callbackEvent.getResult();
                        File sourceFile = (File) callbackEvent.getResult();
                        externalDir = new File(getExternalFilesDir(null) + File.separator);
                        try {
                            AppUtils.copyFileToDirectory(sourceFile, externalDir);
                        } catch (IOException e) {
                            externalDir = null;
                            e.printStackTrace();
                        }

                    }

                    if (pendingShare) {
                        File sourceFile = (File) callbackEvent.getResult();
                        shareDir = new File(getExternalFilesDir(null) + File.separator);
                        try {
                            AppUtils.copyFileToDirectory(sourceFile, shareDir);
                        } catch (IOException e) {
                            shareDir = null;
                            pendingShare = false;
                            e.printStackTrace();
                            return;
                        }
                        // Built from the name of downloadedFile, which the branch above set from
                        // this same event.
                        Uri uri = Uri.parse("file://" + shareDir.getAbsolutePath() + File.separator + downloadedFile.getName());
                        Toast.makeText(getApplicationContext(), " Sharing", Toast.LENGTH_SHORT).show();
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setType("*/*");
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        try {
                            startActivity(Intent.createChooser(share, "Share"));
                        } catch (Exception e) {
                            Log.e("Share", e.getMessage());
                        }
                        // Cleared after the chooser so a later download does not open another
                        // share.
                        pendingShare = false;
                    }
                }
            default:
                break;
        }
    }


}
