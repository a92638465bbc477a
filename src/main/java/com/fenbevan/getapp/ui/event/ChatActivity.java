/*
 * Runs the chat screen of one event. It loads the event's messages from the bound service into a
 * RecyclerView and sends typed text, emoji, hold-to-record voice notes, camera and gallery photos,
 * captured or shared videos and shared files. Every send goes through the send button's click
 * listener, which picks what to send from pending fields (shareIntent, pendingBitmap,
 * attachmentUrl, sendAfterRecord, mediaUri, else the typed text) and then clears them all. Media
 * sources such as onActivityResult, bus events and share intents fill those fields, mostly through
 * ImageCompressTask or VideoCompressTask, which set compressedFile and then call performClick on
 * the send button. onServiceBound supplies event and chatAdapter and starts chat polling, so
 * sending and the bus handler depend on the service being bound first; CHAT_SYNC and
 * CHAT_SENT_MESSAGE events replace the local list with the service's copy.
 */
package com.fenbevan.getapp.ui.event;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.models.EventHome;
import com.fenbevan.getapp.ui.event.adapters.ChatAdapter;
import com.fenbevan.getapp.ui.event.gallery.GetAppGallery;
import com.fenbevan.getapp.ui.event.gallery.MyPhoneGalleryActivity;
import com.fenbevan.getapp.utils.FileUtils;
import com.fenbevan.getapp.utils.bitmap.SampleSizeCalculator;
import com.fenbevan.getapp.utils.video.MediaController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements both emoji listener interfaces so that the emoji grid and its backspace key write
 * into messageInput through the two callbacks further down.
 */
public class ChatActivity extends ServiceBoundActivity implements EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        com.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener {

    private static final String TAG = "FenbeVan Chat";

    /**
     * The chat's event, taken from the service's selected event in onServiceBound. It is null
     * until then, and the activity finishes when the service has no selection.
     */
    private EventHome event;

    private RecyclerView chatList;
    private EmojiconEditText messageInput;

    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created in onServiceBound with no chats; every later refresh hands it the messages list
     * through setChats and then calls notifyDataSetChanged.
     */
    private ChatAdapter chatAdapter;

    private ImageView audioButton;
    private ImageView attachButton;
    private ImageView sendButton;
    private ImageView emojiButton;
    
    private Toolbar toolbar;

    private ImageButton galleryButton;

    /**
     * Local copy of the chat list. The send listener appends to it, and the CHAT_SYNC and
     * CHAT_SENT_MESSAGE handlers clear it and refill it with the service's list.
     */
    private ArrayList<Chat> messages = new ArrayList<>();

    /**
     * The media waiting to be sent. It is set by the camera, gallery, bus and share flows; the
     * compress tasks replace it with the compressed file, and the send listener resets it to null.
     * It is also saved in the instance state.
     */
    private Uri mediaUri;

    /**
     * String result of a GetApp gallery bus event. When it is non-empty and no bitmap is pending,
     * the send listener builds the Chat by hand instead of calling createChatMessage.
     */
    private String attachmentUrl = null;
    /**
     * Bitmap delivered by a bus event. The send listener checks it before attachmentUrl and passes
     * it to createChatMessage as the bitmap argument.
     */
    private Bitmap pendingBitmap;

    /**
     * Temporary file created for an Android N or later video capture; the result for request 200
     * copies it into videoSourceFile for compression.
     */
    private File videoFile;
    /**
     * Absolute path of the most recent temp file made by createImageFile or createVideoFile; the
     * result for request 100 turns it into mediaUri.
     */
    private String cameraFilePath = "";

    /**
     * Shared by both compress tasks, which create it only when it is null. The send listener, or
     * VideoCompressTask.onPostExecute, dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Tracks whether the emoji panel is showing; setEmojiPanelVisible keeps it in step, and the
     * emoji button and back press read it to decide what to do.
     */
    boolean emojiPanelVisible = false;

    /**
     * Swaps the attach and send buttons as the input changes: an empty field shows attach, any
     * text shows send. Clearing the field after a send therefore brings the attach button back.
     */
    private final TextWatcher chatWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (messageInput.length() == 0) {
                attachButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
            } else if (messageInput.length() > 0) {
                attachButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };


    /**
     * Intent found under the "intent_send" extra. While it is set, a send takes the share path. It
     * is cleared after each send and once a compress task has been started for it.
     */
    private Intent shareIntent = null;

    /**
     * A new Timer is created for each take in startRecording and cancelled in stopRecording.
     */
    private Timer recordTimer;

    private RelativeLayout recordPanelLayout;
    private View recordPanel;

    /**
     * Output of both compress tasks; their onPostExecute wraps it in a file Uri as mediaUri just
     * before clicking send.
     */
    private File compressedFile;
    /**
     * Input file for VideoCompressTask, which prefers it over mediaUri. It is filled from a shared
     * video in onServiceBound or from videoFile after a capture.
     */
    private File videoSourceFile;

    /**
     * Path of the current voice note, or empty when there is none. The delayed stop deletes the
     * file unless the take is being sent, and every send resets the path to empty.
     */
    private String audioFilePath = "";
    private MediaRecorder recorder;
    /**
     * True from the start of a take until the stop. It keeps startRecording from opening a second
     * recorder and tells stopRecording whether there is anything to stop.
     */
    private boolean isRecording = false;

    /**
     * RecordTimerTask sets recordingElapsed to the time since recordStartTime and totalElapsed to
     * pausedElapsed plus recordingElapsed, then shows totalElapsed as mm:ss.
     */
    long recordingElapsed = 0;
    long pausedElapsed = 0;
    long totalElapsed = 0;
    /**
     * Set by stopRecording when a take is long enough to keep. The send listener then sends the
     * audio file and resets the flag, and a slide-to-cancel clears it so that the delayed stop
     * deletes the file.
     */
    private boolean sendAfterRecord = false;
    /**
     * Adapter item count taken just before a sync refresh; comparing it with the new size decides
     * whether the list scrolls to the last message.
     */
    private int recordedCount = 0;

    private TextView recordingTimeText;
    private View slideText;
    /**
     * A value of -1 means no slide origin has been captured yet. The origin is set once the finger
     * reaches the slide label and reset on release or when the finger moves back to the right.
     */
    private float touchStartX = -1;
    /**
     * Leftward distance past which a slide cancels the take. It starts at 80 and is recalculated
     * from the panel's width each time a slide origin is captured.
     */
    private float slideThreshold = dpToPx(80);
    
    /**
     * Multiplies by 1 and rounds up, so the result equals the dp value rounded to the next whole
     * number: 30 gives 30 and 47.5 gives 48.
     */
    public static int dpToPx(float dp) {
        return (int) Math.ceil(1 * dp);
    }

    /**
     * Called when the running activity receives a new Intent. setIntent makes getIntent return the
     * new one, and the shared intent is read again before the views and listeners are set up anew.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // Bundle.get returns null for a missing key, so shareIntent becomes null when the new
            // Intent carries no share.
            shareIntent = (Intent) extras.get("intent_send");
        }

        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            shareIntent = (Intent) extras.get("intent_send");
        }

        initViews();

        // Asks for read access only when it is not granted and no rationale is due. Request code 1
        // gets no handling in onRequestPermissionsResult, which reacts only to 200.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest
                    .permission.READ_EXTERNAL_STORAGE}, 1);
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    /**
     * Restarts polling when the activity comes back with the service already bound. On the first
     * start serviceMain can still be null, and onServiceBound starts polling instead.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (serviceMain != null) {
            serviceMain.startChatPolling(event);
        }
    }

    /**
     * Looks up the views and attaches every click and touch listener. It runs from both onCreate
     * and onNewIntent, and it also schedules the one-second unread reset at its end.
     */
    public void initViews() {

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        galleryButton = (ImageButton) findViewById(R.id.goto_galery_button);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The toast appears only in builds whose application info carries FLAG_DEBUGGABLE.
                if (serviceMain != null && (serviceMain.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Toast.makeText(getApplicationContext(), "Go to gallery", Toast.LENGTH_LONG).show();
                }

                Intent intent = new Intent(ChatActivity.this, EventGalleryActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing gallery activity in the task and
                // closes any activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (serviceMain != null) {

                    // The gallery screen is opened without extras, so the event is handed over
                    // through the service's selection.
                    serviceMain.setSelectedEvent(event);
                }

                startActivity(intent);
            }
        });

        chatList = (RecyclerView) findViewById(R.id.chat_message_list);
        // The list stays hidden until onServiceBound or a CHAT_SYNC result shows it, so the jump
        // to the latest message happens out of sight.
        chatList.setVisibility(View.INVISIBLE);

        attachButton = (ImageView) findViewById(R.id.attach_chat);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showAttachmentMenu();
            }
        });

        messageInput = (EmojiconEditText) findViewById(R.id.chat_message);
        messageInput.addTextChangedListener(chatWatcher);

        sendButton = (ImageView) findViewById(R.id.chat_send);
        // Sends one message per click and picks the source in this order: a share intent with
        // EXTRA_STREAM, a pending bitmap, an attachmentUrl, a finished voice note, mediaUri, and
        // finally the typed text. All pending state is then reset. Except for an event-less
        // gallery attachment, every branch calls serviceMain, so a click needs the service bound.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Chat chat = null;

                // A share is sent only when its intent has a type and an EXTRA_STREAM Uri.
                // Otherwise nothing is sent, but the reset at the end still clears shareIntent.
                if (shareIntent != null) {

                    String type = shareIntent.getType();

                    if (type != null && shareIntent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {

                        String title = "";
                        String fileExtension = "";

                        Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);

                        // For content Uris, the MediaStore title column gives a first guess at the
                        // name; any query failure is swallowed and the title stays empty.
                        if (!uri.getScheme().equals("file")) {

                            if (uri.getScheme().equals("content")) {

                                String[] proj = {MediaStore.Audio.Media.TITLE};

                                try {

                                    Cursor cursor = getApplicationContext().getContentResolver().query(uri, proj, null, null, null);

                                    if (cursor != null && cursor.getCount() != 0) {

                                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);

                                        cursor.moveToFirst();

                                        title = cursor.getString(column_index);
                                    }

                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                        // Chooses the name and extension by type: pdf and unlisted types take the
                        // Uri's last path segment; audio takes it plus the extension of its
                        // MediaStore path; video sets only the extension, and only for non-file
                        // Uris; image and text keep the queried title.
                        if (type.endsWith("pdf")) {

                            title = uri.getLastPathSegment();

                        } else if (type.startsWith("image/")) {

                        } else if (type.startsWith("audio/")) {

                            title = uri.getLastPathSegment();

                            // getFilePathFromUri returns "" when the lookup fails. For "",
                            // lastIndexOf('.') is -1, so substring(0) yields an empty extension. A
                            // path such as "/sdcard/Music/song.mp3" gives "mp3".
                            if (getFilePathFromUri(getApplicationContext(), uri) != null) {
                                fileExtension = getFilePathFromUri(getApplicationContext(), uri).substring(getFilePathFromUri(getApplicationContext(), uri).lastIndexOf('.') + 1);
                            }
                        } else if (type.startsWith("video/")) {

                            if (!uri.getScheme().equals("file")) {
                                if (getFilePathFromUri(getApplicationContext(), uri) != null) {
                                    fileExtension = getFilePathFromUri(getApplicationContext(), uri).substring(getFilePathFromUri(getApplicationContext(), uri).lastIndexOf('.') + 1);
                                }
                            }
                        } else if (type.startsWith("text/")) {

                        } else {

                            title = uri.getLastPathSegment();
                        }

                        String attachTitle = "Sent FILE: " + title + "." + fileExtension;

                        String fileType = "";

                        // Derives a MIME type from an extension. Content Uris use the built name,
                        // so the title "song" with "mp3" gives "song.mp3" and then "audio/mpeg";
                        // other Uris use the extension of the Uri text. An unknown or missing
                        // extension gives null.
                        if (uri.getScheme().equals("content")) {
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            fileType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(title + "." + fileExtension));
                        } else {
                            fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
                        }

                        // Every shared image is labelled image/png, whatever the MIME type worked
                        // out above.
                        if (type.startsWith("image")) {
                            fileType = "image/png";
                        }

                        // With a known extension the message is named title.extension and carries
                        // the derived MIME type, which may be null.
                        if (fileExtension.equals("") == false) {

                            chat = serviceMain.createChatMessage(event, uri, fileType, null, null, title + "." + fileExtension);

                        } else {
                            String fileName;
                            if (title != null && title != "") {
                                fileName = title;
                            } else {
                                fileName = "shared";
                            }

                            // With no MIME type from an extension, the provider is asked for its
                            // OpenableColumns display name and size, the columns that document
                            // providers return for shared content.
                            if (fileType == null) {

                                getContentResolver().getType(uri);
                                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                                String fileNameGoogle = null;
                                String sizeGoogle = null;

                                if (cursor != null) {
                                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

                                    cursor.moveToFirst();

                                    fileNameGoogle = cursor.getString(nameIndex);
                                    sizeGoogle = Long.toString(cursor.getLong(sizeIndex));

                                    cursor.close();
                                }

                                // With a display name, spaces become hyphens, so "My Report.pdf"
                                // is sent as "My-Report.pdf" with the intent's own type.
                                if (fileNameGoogle != null) {

                                    chat = serviceMain.createChatMessage(event, uri, type, null, null, fileNameGoogle.replace(" ", "-"));

                                } else {

                                    // Without a display name, the file name is fixed and its
                                    // extension comes from keywords in the type, checked in order.
                                    // For example "application/vnd.ms-excel" contains "excel" and
                                    // gets the .xls name, and a type matching no keyword gets a
                                    // name without an extension.
                                    if (type.startsWith("video")) {
                                        chat = serviceMain.createChatMessage(event, uri, type, null, null, "googledrive.mp4");
                                    } else if (type.contains("spreadsheet") || type.contains("excel")) {
                                        chat = serviceMain.createChatMessage(event, uri, type, null, null, "googledrive.xls");
                                    } else if (type.contains("word")) {
                                        chat = serviceMain.createChatMessage(event, uri, type, null, null, "googledrive.doc");
                                    } else if (type.contains("pdf")) {
                                        chat = serviceMain.createChatMessage(event, uri, type, null, null, "googledrive.pdf");
                                    } else if (type.contains("powerpoint") || type.contains("presentation")) {
                                        chat = serviceMain.createChatMessage(event, uri, type, null, null, "googledrive.ppt");
                                    } else if (type.contains("text")) {
                                        chat = serviceMain.createChatMessage(event, uri, type, null, null, "googledrive.txt");
                                    } else {
                                        chat = serviceMain.createChatMessage(event, uri, type, null, null, "googledrive");
                                    }
                                }
                            } else {

                                // A MIME type is known but there is no extension: videos become
                                // "shared.mp4", and images prefer mediaUri, which onServiceBound
                                // points at a local copy of some shared images. Anything else uses
                                // fileName with the derived type.
                                if (type.startsWith("video")) {
                                    chat = serviceMain.createChatMessage(event, uri, type, null, null, "shared.mp4");
                                } else if (type.startsWith("image")) {
                                    if (mediaUri != null) {
                                        chat = serviceMain.createChatMessage(event, mediaUri, "image/png", null, null, mediaUri.getLastPathSegment());
                                    } else {
                                        chat = serviceMain.createChatMessage(event, uri, "image/png", null, null, "shared");
                                    }
                                } else {
                                    chat = serviceMain.createChatMessage(event, uri, fileType, null, null, fileName);
                                }
                            }
                        }

                        // createChatMessage may return null; the adapter is refreshed either way.
                        if (chat != null) {
                            messages.add(chat);
                        }

                        // The adapter is refreshed even when nothing was added.
                        chatAdapter.setChats(messages);
                        chatAdapter.notifyDataSetChanged();
                    }

                } else {

                    // A pending bitmap wins over attachmentUrl when both are set, because the
                    // bitmap is checked first.
                    if (pendingBitmap != null || (attachmentUrl != null && !attachmentUrl.isEmpty())) {

                        if (pendingBitmap != null) {

                            chat = serviceMain.createChatMessage(event, null, null, null, pendingBitmap, null);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            pendingBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                        } else {

                            Uri uri = Uri.parse(attachmentUrl);

                            if (uri.getScheme() != null) {

                                String pathName = "";

                                if (uri.getScheme().equals("file")) {

                                    pathName = uri.getLastPathSegment();

                                } else if (uri.getScheme().equals("content")) {

                                    String[] proj = {MediaStore.Audio.Media.TITLE};

                                    Cursor cursor = getApplicationContext().getContentResolver().query(uri, proj, null, null, null);

                                    if (cursor != null && cursor.getCount() != 0) {

                                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);

                                        cursor.moveToFirst();

                                        String title = cursor.getString(column_index);
                                    }

                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }

                            // A gallery attachment does not go through createChatMessage. It is saved
                            // locally as a type 0 image/png chat and then synced. The date is in
                            // whole seconds: 1,700,000,000,999 ms becomes 1,700,000,000.
                            if (event != null) {

                                chat = new Chat();

                                chat.setAttachmentUrl(attachmentUrl);
                                chat.setType(0);
                                chat.setDate(new Date().getTime() / 1000);
                                chat.setEvent_id(event.getId());
                                chat.setUser_name(serviceMain.getCurrentUser().getFullName());
                                chat.setUser(serviceMain.getCurrentUser().getPhone());
                                chat.setUser_avatarUrl(serviceMain.getCurrentUser().getAvatarUrl());
                                chat.setAttachmentMimeType("image/png");

                                serviceMain.sendChat(chat);
                                serviceMain.syncChats(event);
                            }
                        }
                    } else {

                        // The voice note path. Uri.fromFile gives a file Uri, so the title is the
                        // file name, such as REC_<timestamp>.m4a, and the MIME type comes from the
                        // ".m4a" at the end of the Uri text.
                        if (sendAfterRecord) {

                            String mimeType = "";
                            String fileExtension = "";

                            File file = new File(audioFilePath);

                            Uri uri = Uri.fromFile(file);

                            String title = "";

                            if (uri.getScheme().equals("file")) {

                                title = uri.getLastPathSegment();

                            } else if (uri.getScheme().equals("content")) {

                                String[] proj = {MediaStore.Audio.Media.TITLE};

                                Cursor cursor = getApplicationContext().getContentResolver().query(uri, proj, null, null, null);

                                if (cursor != null && cursor.getCount() != 0) {

                                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);

                                    cursor.moveToFirst();

                                    title = cursor.getString(column_index);
                                }

                                if (cursor != null) {
                                    cursor.close();
                                }
                            }

                            if (!uri.getScheme().equals("file")) {

                                fileExtension = getFilePathFromUri(getApplicationContext(), uri).substring(getFilePathFromUri(getApplicationContext(), uri).lastIndexOf('.') + 1);
                            }

                            if (uri.getScheme().equals("content")) {

                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(title + "." + fileExtension));

                            } else {
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
                            }

                            chat = serviceMain.createChatMessage(event, uri, mimeType, null, null, title);

                        } else if (mediaUri != null) {

                            // The mediaUri path. The title is the last path segment for file Uris
                            // and Uris without a scheme, and the MediaStore title for content
                            // Uris, or "" when none is found.
                            String title = "";

                            Uri uri = mediaUri;

                            if (uri.getScheme() != null) {

                                if (uri.getScheme().equals("file")) {

                                    title = uri.getLastPathSegment();

                                } else if (uri.getScheme().equals("content")) {

                                    String[] proj = {MediaStore.Audio.Media.TITLE};

                                    Cursor cursor = getApplicationContext().getContentResolver().query(uri, proj, null, null, null);

                                    if (cursor != null && cursor.getCount() != 0) {

                                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);

                                        cursor.moveToFirst();

                                        title = cursor.getString(column_index);
                                    }

                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            } else {

                                title = uri.getLastPathSegment();
                            }

                            // The file type is decided by the path ending alone: ".png" is sent as
                            // image/png, ".jpg" as image/jpg, and any other ending as video/mp4.
                            if (uri.getPath().endsWith(".png") || uri.getPath().endsWith(".jpg")) {

                                String mimeType = "";

                                if (uri.getScheme() != null) {

                                    if (uri.getScheme().equals("content")) {

                                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                                        mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(title + "."));

                                    } else {

                                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
                                    }
                                }

                                if (uri.getPath().endsWith(".png")) {

                                    chat = serviceMain.createChatMessage(event, uri, "image/png", null, null, title);

                                } else {

                                    chat = serviceMain.createChatMessage(event, uri, "image/jpg", null, null, title);
                                }

                            } else {

                                String mimeType = "";

                                if (uri.getScheme().equals("content")) {

                                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                                    mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(title + "."));

                                } else {
                                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
                                }

                                chat = serviceMain.createChatMessage(event, uri, "video/mp4", null, null, title);
                            }
                        } else {

                            // The plain-text path. It is reached when nothing else is pending, and
                            // the current contents of the input are sent as they are.
                            chat = serviceMain.createChatMessage(event, null, null, messageInput.getText().toString(), null, null);
                        }
                    }

                    // createChatMessage can return null, and only a non-null result is added
                    // locally; the service's own copy replaces the list on the next sync or
                    // sent-message event.
                    if (chat != null) {
                        messages.add(chat);
                    }


                    chatAdapter.setChats(messages);
                    chatAdapter.notifyDataSetChanged();
                }

                // Scrolls only when there are at least two messages; with a single message the
                // list already starts at it.
                if (messages.size() > 1) {
                    chatList.smoothScrollToPosition(messages.size() - 1);
                }

                // Only sends that follow no recording and have no media close the emoji panel,
                // which also brings up the keyboard. After a recording the flag is cleared here
                // instead.
                if (!sendAfterRecord) {

                    if (mediaUri == null) {

                        setEmojiPanelVisible(false);
                    }

                } else {
                    sendAfterRecord = false;
                }

                // Each click ends by clearing every pending source. The empty setText fires
                // chatWatcher, which puts the attach button back in place of send.
                mediaUri = null;

                attachmentUrl = null;
                pendingBitmap = null;

                messageInput.setText("");
                shareIntent = null;

                audioFilePath = "";

                // Closes the dialog that ImageCompressTask leaves open, since that task does not
                // dismiss it itself.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });

        // Emoji button
        emojiButton = (ImageView) findViewById(R.id.emoji);

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the emoji panel is hidden, show it. Otherwise hide it.
                setEmojiPanelVisible(!emojiPanelVisible);
            }
        });

        // Starts with the panel hidden, which also focuses messageInput and asks for the soft
        // keyboard.
        setEmojiPanelVisible(false);

        // Hide the emoji panel when the EditText is clicked
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                setEmojiPanelVisible(false);
                // Returning false lets the EditText handle the touch itself, so the cursor moves
                // and focus changes as usual.
                return false;
            }
        });






        recordPanelLayout = (RelativeLayout) findViewById(R.id.panelrecord);
        recordPanel = findViewById(R.id.record_panel);
        recordingTimeText = (TextView)findViewById(R.id.recording_time_text);
        slideText = findViewById(R.id.slideText);
        
        audioButton = (ImageView) findViewById(R.id.audio_chat);
        final TextView slideToCancel = (TextView) findViewById(R.id.slideToCancelTextView);
        slideToCancel.setText("SlideToCancel");
        // Hold to record; sliding left far enough cancels the recording
        audioButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // On press: the slide label is reset to a 30 margin and full opacity, the slide
                // origin is cleared, recording starts, and the record panel is shown.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    recordPanelLayout.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    params.leftMargin = dpToPx(30);
                    slideText.setLayoutParams(params);
                    ViewHelper.setAlpha(slideText, 1.0f);
                    touchStartX = -1;
                    startRecording();
                    // Stops a scrolling parent from taking over the gesture, so the later MOVE and
                    // UP events still reach this listener as the finger slides left.
                    audioButton.getParent().requestDisallowInterceptTouchEvent(true);
                    recordPanel.setVisibility(View.VISIBLE);
                }else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
                    touchStartX = -1;
                    // On release, stopRecording sets sendAfterRecord only for a take long enough
                    // to keep. The click is posted 500 ms later on the same main looper, after the
                    // 200 ms delayed stop has finished writing the file.
                    stopRecording();

                    if (sendAfterRecord) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                sendButton.performClick();
                            } },500);
                    }

                    recordPanelLayout.setVisibility(View.INVISIBLE);
                }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                    float x = event.getX();
                    // event.getX() is relative to the audio button, so a negative value means the
                    // finger is left of it. Past the threshold the take is stopped as a cancel,
                    // once per gesture, since the cancel hides the record panel.
                    if(x < -slideThreshold && recordPanelLayout.getVisibility() == View.VISIBLE) {
                        stopRecording();

                        sendAfterRecord = false;
                        recordPanelLayout.setVisibility(View.INVISIBLE);
                    }

                    // Adds the button's x position so that the finger position is measured in the
                    // parent's coordinates, like the label's position.
                    x = x + ViewHelper.getX(audioButton);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    if(touchStartX != -1){
                        // dist is negative when the finger moves left, so the label follows the
                        // finger and fades. With a threshold of 80, dist -40 gives margin 30-40 =
                        // -10 and alpha 1 - 40/80 = 0.5; alpha is kept between 0 and 1.
                        float dist = (x - touchStartX);
                        params.leftMargin = dpToPx(30) + (int)dist;
                        slideText.setLayoutParams(params);
                        float alpha = 1.0f + dist / slideThreshold;
                        if(alpha > 1.0f){
                            alpha = 1.0f;
                        }else if(alpha < 0.0f){
                            alpha = 0.0f;
                        }
                        ViewHelper.setAlpha(slideText, alpha);
                    }
                    // The slide origin is captured the first time the finger comes within 30 of
                    // the label's right edge. The threshold is half the panel's free width: a 400
                    // panel with a 200 label gives (400-200-48)/2 = 76, while a 600 panel gives
                    // 176, which is capped at 80.
                    if(x <= ViewHelper.getX(slideText) + slideText.getWidth() + dpToPx(30)) {
                        if(touchStartX == -1){
                            touchStartX = x;
                            slideThreshold = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - dpToPx(48)) / 2.0f;
                            if(slideThreshold <= 0){
                                slideThreshold = dpToPx(80);
                            }else if(slideThreshold > dpToPx(80)){
                                slideThreshold = dpToPx(80);
                            }
                        }
                    }if(params.leftMargin > dpToPx(30)){
                        // The finger moved right of its origin and pushed the margin past 30, so
                        // the label snaps back and the origin is captured again on the next pass.
                        params.leftMargin = dpToPx(30);
                        slideText.setLayoutParams(params);
                        ViewHelper.setAlpha(slideText, 1.0f);
                        touchStartX = -1;
                    }
                }
                // The view still gets the event for its own pressed state, but returning true
                // keeps the rest of the gesture coming to this listener.
                view.onTouchEvent(event);
                return true;
            }
        });

        // One second after the views are set up, unread position 5 of the event is set to 0 and
        // the event is saved, the same call onServiceBound and CHAT_SYNC make. Nothing happens if
        // the event is still null.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                if (event != null) {
                    event.setUnreadAtPosition(5, 0);

                    if (serviceMain != null) {
                        serviceMain.saveEvent(event, true,null,null);
                    }
                }
            } },1000);
    }

    private void startRecording() {

        // Locale.US keeps the timestamp in ASCII digits whatever the device language. Two takes
        // started in the same second get the same name. prepare() fails if the FenbeVan/Audio
        // folder does not already exist.
        audioFilePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "FenbeVan" + "/Audio" + "/REC_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".m4a";

        // Opens a recorder only when no take is running and none is held; otherwise the existing
        // recorder keeps running while the timer below starts again.
        if(!isRecording && recorder == null) {

            isRecording = true;

            try {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(audioFilePath);
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                // A recorder that failed is dropped, so stopRecording keeps and sends nothing.
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                isRecording = false;
            }
        }

        // The timer starts even when the recorder failed. Its first tick comes after 1000 ms and
        // then every second, reading recordStartTime to update the label.
        recordStartTime = SystemClock.uptimeMillis();
        recordTimer = new Timer();
        RecordTimerTask recordTimerTask = new RecordTimerTask();
        recordTimer.schedule(recordTimerTask, 1000, 1000);

        vibrate();
    }

    /**
     * Decides from the label whether to keep the take. The label reads "00:00" until the first
     * tick at one second and "00:01" until the second tick, so a release at 1.5 s is discarded and
     * one at 2.5 s, showing "00:02", is kept.
     */
    private void stopRecording() {

        if (isRecording) {

            if (!recordingTimeText.getText().toString().equals("00:00") && !recordingTimeText.getText().toString().equals("00:01")) {

                try {
                    // stop and release run 200 ms later on the main looper. The file is deleted
                    // then only if sendAfterRecord is false at that moment, which happens when a
                    // slide-cancel clears the flag after this method returns.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            recorder.stop();
                            recorder.release();
                            recorder = null;
                            isRecording = false;

                            if (!sendAfterRecord) {
                                new File(audioFilePath).delete();
                                audioFilePath = "";
                            }
                        }
                    },200);
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                }

                // The flag is set right away, not in the delayed runnable, so the release handler
                // sees it and schedules the send.
                sendAfterRecord = true;

            } else {

                // Recordings shorter than two seconds are discarded
                isRecording = false;

                try {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            // recorder is null when the start failed, and then there is no file to
                            // delete. MediaRecorder.stop throws a RuntimeException when no valid
                            // data was recorded, which a very short take can cause, so that
                            // exception is swallowed before release.
                            if (recorder != null) {
                                try {
                                    recorder.stop();
                                } catch(RuntimeException stopException) {
                                }
                                recorder.release();
                                recorder = null;

                                File file = new File(audioFilePath);
                                file.delete();
                                audioFilePath = "";
                            }
                        }
                    },200);
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                }

                // The early return skips the label reset and the closing vibration below.
                if (recordTimer != null) {
                    recordTimer.cancel();
                }

                sendAfterRecord = false;

                return;
            }
        }

        // Also reached when no take is running, such as on release after a cancel. In
        // that case it only cancels the timer and resets the label.
        if (recordTimer != null) {
            recordTimer.cancel();
        }

        // Resets the label so that the next take's length check starts from "00:00" again.
        recordingTimeText.setText("00:00");

        vibrate();
    }

    /**
     * A 200 ms buzz marks the start and end of a take. Any failure, including a missing vibrator
     * service, is only logged.
     */
    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each source returns through onActivityResult under the request code used here: 100 or 2 for
     * the camera, 3 for the gallery (MyPhoneGalleryActivity answers on the bus), 200 for video.
     */
    public void showAttachmentMenu() {

        // Shows a bottom sheet built from the chat menu; which is the id of the chosen menu item,
        // matched against the cases below.
        new com.cocosw.bottomsheet.BottomSheet.Builder(this).title("Choose from")
                .sheet(R.menu.buttom_sheet_chat_menu)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.getapp_gallery:

                                Intent intent = new Intent(ChatActivity.this, GetAppGallery.class);

                                // Sets a marker string on the service before GetAppGallery opens.
                                // That activity is started without a request code, so its choice
                                // cannot come back through onActivityResult.
                                serviceMain.setSmsCode("GETAPP_GALLERY");

                                startActivity(intent);
                                break;

                            case R.id.phone_camera:

                                // The permission request does not block: the capture intent below
                                // is sent at once, and a grant only shows a toast in
                                // onRequestPermissionsResult.
                                if (android.support.v4.content.ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    android.support.v4.app.ActivityCompat.requestPermissions(ChatActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            200);
                                }

                                Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // On N and later the photo goes to a temp file in the app's
                                // external Pictures folder, handed to the camera as a FileProvider
                                // content Uri, and comes back as request 100 through
                                // cameraFilePath. Earlier versions pass a DCIM file Uri that is
                                // kept in mediaUri and come back as request 2.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    if (pictureIntent.resolveActivity(getPackageManager()) != null) {
                                        //Create a file to store the image
                                        File photoFile = null;
                                        try {

                                            photoFile = createImageFile();

                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                            return;
                                        }

                                        Uri photoURI = FileProvider.getUriForFile(ChatActivity.this,
                                                getPackageName() + ".provider",
                                                photoFile);
                                        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                        startActivityForResult(pictureIntent, 100);
                                    }
                                } else {

                                    Date dt = new Date();

                                    // Uses the default locale and a two-digit year, giving names
                                    // like GETAPP_<yyMMdd_HHmmss>.png in DCIM.
                                    SimpleDateFormat yyMMdd_HHmmss = new SimpleDateFormat("yyMMdd_HHmmss");

                                    String date = yyMMdd_HHmmss.format(dt.getTime());

                                    Uri fileUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString(), "GETAPP_" + date + ".png"));
                                    mediaUri = fileUri;
                                    pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                    startActivityForResult(pictureIntent, 2);
                                }

                                break;
                            case R.id.phone_gallery:
                                // MyPhoneGalleryActivity lists the phone's images and posts the
                                // chosen path as FRONTEND_PHONE_GALLERY. Older versions fall back
                                // to a GET_CONTENT chooser under request 3.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                                    Intent intent3 = new Intent(ChatActivity.this, MyPhoneGalleryActivity.class);
                                    intent3.setType("image/*");

                                    String[] mimetypes = {"image/jpeg", "image/png"};
                                    intent3.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                                    startActivityForResult(intent3, 300);

                                } else {

                                    Intent intent2 = new Intent();
                                    intent2.setType("image/*");
                                    intent2.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(Intent.createChooser(intent2, "Select Picture"), 3);
                                }

                                break;
                            case R.id.phone_video:

                                // Both branches leave the output Uri in mediaUri for EXTRA_OUTPUT:
                                // a FileProvider Uri for a temp file on N and later, or a DCIM
                                // file Uri before that. EXTRA_VIDEO_QUALITY 1 asks for high
                                // quality, and the result arrives as request 200.
                                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                    if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                                        //Create a file to store the video
                                        File videoFile = null;
                                        try {
                                            videoFile = createVideoFile();
                                            // The local videoFile hides the field of the same
                                            // name, so the field is set explicitly for the request
                                            // 200 result.
                                            ChatActivity.this.videoFile = videoFile;

                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                            return;
                                        }

                                        Uri photoURI = FileProvider.getUriForFile(ChatActivity.this,
                                                getPackageName() + ".provider",
                                                videoFile);
                                        mediaUri = photoURI;
                                    }
                                } else {

                                    Date dt = new Date();

                                    SimpleDateFormat yyMMdd_HHmmss = new SimpleDateFormat("yyMMdd_HHmmss");

                                    String date = yyMMdd_HHmmss.format(dt.getTime());

                                    Uri fileUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString(), "GETAPP_" + date + ".mp4"));
                                    mediaUri = fileUri;
                                }

                                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
                                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                startActivityForResult(takeVideoIntent, 200);
                        }
                    }
                }).show();
    }

    /**
     * File.createTempFile adds a generated number between the prefix and ".jpg", so two shots in
     * the same second still get different files. The path is kept in cameraFilePath for request
     * 100.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "GETAPP_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        cameraFilePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Works like createImageFile but with ".mp4", also in the Pictures folder, and it overwrites
     * cameraFilePath in the same way.
     */
    private File createVideoFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "GETAPP_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".mp4", storageDir);
        cameraFilePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera menu's write-permission request (code 200) is answered, and only with a
        // toast when it is granted.
        if (requestCode == 200) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Thanks for granting Permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Otto calls this for each posted CallbackEvent. Each case casts getResult() to the type its
     * source posts; most cases act only when the result is ok and the service is bound, and
     * several end by clicking send.
     */
    @Subscribe
    public void gestioneEventiBUS(CallbackEvent callbackEvent) {
        switch (callbackEvent.getRequestType()) {

            case FRONTEND_GETAPP_GALLERY:

                if (callbackEvent.isOk() && serviceMain != null) {

                    if (callbackEvent.getResult() instanceof String) {

                        // A string result becomes mediaUri: file Uris are used as they are, other
                        // schemes are turned into a MediaStore file path (or "" when the lookup
                        // fails), and text without a scheme is parsed as a bare path.
                        attachmentUrl = (String) callbackEvent.getResult();

                        if (Uri.parse(attachmentUrl).getScheme() != null) {

                            if (Uri.parse(attachmentUrl).getScheme().equals("file")) {

                                mediaUri = Uri.parse(attachmentUrl);

                            } else {

                                mediaUri = Uri.parse(getFilePathFromUri(getApplicationContext(), 
                                        Uri.parse(attachmentUrl)));
                            }

                        } else {

                            mediaUri = Uri.parse(attachmentUrl);
                        }

                    } else {

                        // A bitmap result is stored in the MediaStore, whose insertImage returns
                        // the new image's Uri as a string. That content Uri is turned into a file
                        // path for mediaUri so it can be compressed like a picked photo.
                        pendingBitmap = (Bitmap) callbackEvent.getResult();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        pendingBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                        attachButton.setVisibility(View.GONE);

                        String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(),
                                pendingBitmap, "Title", null);

                        if (Uri.parse(path).getScheme().equals("file")) {

                            mediaUri = Uri.parse(path);

                        } else {

                            mediaUri = Uri.parse(getFilePathFromUri(getApplicationContext(), 
                                    Uri.parse(path)));
                        }
                    }

                    // The bitmap is cleared before compressing, so the send that follows takes the
                    // mediaUri branch with the compressed file and not the bitmap branch.
                    if (pendingBitmap != null) {
                        pendingBitmap = null;
                        new ImageCompressTask().execute();
                    }

                    // For a string result the send happens at once through the attachmentUrl
                    // branch, which builds the Chat by hand; no compression is run.
                    if (attachmentUrl != null) {
                        sendButton.performClick();
                    }
                }

                break;

            case FRONTEND_PHONE_GALLERY:

                if (callbackEvent.isOk() && serviceMain != null) {

                    if (callbackEvent.getResult() instanceof String) {

                        attachmentUrl = (String) callbackEvent.getResult();

                        mediaUri = Uri.parse(attachmentUrl);

                        // attachmentUrl is cleared so the send that follows compression takes the
                        // mediaUri branch and not the attachmentUrl one.
                        attachmentUrl = null;
                    }

                    if (mediaUri != null) {
                        new ImageCompressTask().execute();
                    }
                }

                break;

            case CHAT_SYNC:

                // Ok or not, a bound service leads to the same reload: unread state is cleared,
                // the event is saved and messages is refilled from the service. The ok branch
                // shows the list after 500 ms and scrolls there only when the list grew.
                if (callbackEvent.isOk() && serviceMain != null) {

                    // When the event has any chats, the service's deleteContact is called with the
                    // event's app id and unread position 5 is reset.
                    if (serviceMain.getChats(event).size() != 0) {
                        serviceMain.deleteContact(event.getAppID());
                        event.setUnreadAtPosition(5, 0);
                    }

                    event.setNewChat(0);

                    serviceMain.saveEvent(event, true,null,null);

                    messages.clear();
                    messages.addAll(serviceMain.getChats(event));

                    // Taken before setChats, so it holds the old count. If the adapter held 10
                    // items and the service now returns 12, the list scrolls to position 11.
                    recordedCount = chatAdapter.getItemCount();

                    chatAdapter.setChats(messages);
                    chatAdapter.notifyDataSetChanged();

                    if (recordedCount < messages.size()) {

                        if (messages.size() > 1) {

                            chatList.postDelayed(new Runnable() {
                                public void run() {

                                    chatList.scrollToPosition(messages.size() - 1);
                                    chatList.setVisibility(View.VISIBLE);
                                }
                            }, 500);
                        }
                    } else {

                        chatList.postDelayed(new Runnable() {
                            public void run() {

                                chatList.setVisibility(View.VISIBLE);
                            }
                        }, 500);
                    }

                }  else {

                    // The failure branch still reloads from the service when it is bound, and it
                    // makes the list visible right away instead of after a delay.
                    if (serviceMain != null) {

                        if (serviceMain.getChats(event).size() != 0) {
                            serviceMain.deleteContact(event.getAppID());
                            event.setUnreadAtPosition(5, 0);
                        }

                        event.setNewChat(0);

                        serviceMain.saveEvent(event, true,null,null);

                        messages.clear();
                        messages.addAll(serviceMain.getChats(event));

                        recordedCount = chatAdapter.getItemCount();

                        chatAdapter.setChats(messages);
                        chatAdapter.notifyDataSetChanged();

                        chatList.setVisibility(View.VISIBLE);

                        if (recordedCount < messages.size()) {

                            chatAdapter.setChats(messages);
                            chatAdapter.notifyDataSetChanged();

                            if (messages.size() > 1) {

                                chatList.postDelayed(new Runnable() {
                                    public void run() {

                                        chatList.scrollToPosition(messages.size() - 1);
                                        chatList.setVisibility(View.VISIBLE);
                                    }
                                }, 500);
                            }
                        }
                    }
                }

                break;

            case CHAT_SENT_MESSAGE:

                // Both outcomes reload the list from the service, so the entries the send listener
                // added are replaced by the service's copy.
                if (callbackEvent.isOk() && serviceMain != null) {

                    messages.clear();
                    messages.addAll(serviceMain.getChats(event));
                    chatAdapter.setChats(messages);
                    chatAdapter.notifyDataSetChanged();

                    if (messages.size() > 1) {

                        chatList.smoothScrollToPosition(messages.size() - 1);
                    }

                } else {

                    if (serviceMain != null) {

                        messages.clear();
                        messages.addAll(serviceMain.getChats(event));
                        chatAdapter.setChats(messages);
                        chatAdapter.notifyDataSetChanged();

                        if (messages.size() > 1) {

                            chatList.smoothScrollToPosition(messages.size() - 1);
                        }
                    }
                }

                break;

            case FRONTEND_USER_IMAGE:

                // The bitmap is sent at once: send is made visible and clicked, and the click
                // takes the pendingBitmap branch.
                if (callbackEvent.isOk() && serviceMain != null) {

                    pendingBitmap = (Bitmap) callbackEvent.getResult();

                    attachButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                    sendButton.performClick();
                }

                break;

            case FRONTEND_VIDEO:

                // Only clicks send; the click uses whatever source is pending at that moment.
                if (callbackEvent.isOk()) {

                    sendButton.performClick();
                }

                break;
        }
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        // The screen shows whichever event the service has selected; with none it finishes.
        event = serviceMain.getSelectedEvent();

        if (event == null) {

            finish();

        } else {

            // Polls this chat on the service; onDestroy() and closeChat() stop it.
            serviceMain.startChatPolling(event);
            setTitle(event.getTitle());

            // The adapter starts empty. On first bind messages is still empty as well, so the else
            // branch shows the list at once, and the messages arrive with the first CHAT_SYNC.
            layoutManager = new LinearLayoutManager(this);
            chatList.setLayoutManager(layoutManager);

            chatAdapter = new ChatAdapter(getApplicationContext(), serviceMain);
            chatList.setAdapter(chatAdapter);
            chatAdapter.notifyDataSetChanged();

            if (messages.size() > 1) {

                chatList.smoothScrollToPosition(messages.size() - 1);

            } else {

                chatList.setVisibility(View.VISIBLE);
            }

            event.setUnreadAtPosition(5, 0);
            event.setNewChat(0);

            serviceMain.saveEvent(event, true,null,null);
        }

        // Empties the temp folder before a shared video is copied into it.
        FileUtils.cleanUp();

        // A share found at startup is handled here: videos are copied to a temp file and
        // compressed; images are compressed, after being copied locally first when their Uri text
        // contains "google"; every other type is sent straight away through the share branch of
        // the send listener.
        if (shareIntent != null) {

            if (shareIntent.getType().startsWith("video")) {

                Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);

                // Copies the shared stream into a temp file named "compressed.mp4", which
                // VideoCompressTask reads through videoSourceFile.
                videoSourceFile = FileUtils.saveUriToTempFile(
                        ("compressed.mp4"), ChatActivity.this, uri);


                new VideoCompressTask().execute();
                shareIntent = null;
            } else if (shareIntent.getType().startsWith("image")) {

                Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);

                // Uris whose text contains "google" are copied byte by byte into a PNG-named file
                // under FenbeVan/Compressed Images before compression, instead of being looked up
                // in the MediaStore.
                if (uri.toString().contains("google")) {

                    InputStream in = null;

                    File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "FenbeVan" + "/Compressed Images" + "/GOOGLE_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png");

                    try {

                        in = getContentResolver().openInputStream(shareIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                        OutputStream out = new FileOutputStream(file);

                        try {
                            // Copies in 4 KB chunks until read returns -1 at the end of the
                            // stream; the output is closed even if a write fails.
                            byte[] buffer = new byte[4 * 1024];
                            int read;

                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }

                            out.flush();
                        } finally {
                            try {
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {

                        try {

                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // mediaUri points at the copy whatever happened. If the stream never
                        // opened, shareIntent stays set and the send goes through the share
                        // branch; otherwise the copy is compressed and the share is cleared.
                        mediaUri = Uri.fromFile(file);

                        if (in == null) {

                            sendButton.performClick();

                        } else {

                            new ImageCompressTask().execute();
                            shareIntent = null;
                        }
                    }

                } else {

                    mediaUri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);

                    new ImageCompressTask().execute();
                    shareIntent = null;
                }

            } else {

                sendButton.performClick();
            }
        }

        // Drops any attachmentUrl still set, so the next click does not send it.
        attachmentUrl = null;

        // When the event has chats, the service's deleteContact is called with the event's app id,
        // as in the sync handler.
        if (serviceMain.getChats(event).size() != 0) {
            serviceMain.deleteContact(event.getAppID());
        }
    }

    /**
     * Takes a View, the signature an XML onClick handler needs. It stops the service's chat
     * polling before finishing.
     */
    public void closeChat(View v) {

        serviceMain.stopChatPolling();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (serviceMain != null) {
            // Pairs with startChatPolling() in onServiceBound() and onResume().
            serviceMain.stopChatPolling();
        }
    }

    /**
     * Called when the user presses the backspace button on the keyboard
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Forward this to the EmojiconsFragment fragment
        EmojiconsFragment.backspace(messageInput);
    }

    /**
     * Called when an emoji is clicked
     */
    @Override
    public void onEmojiconClicked(com.rockerhieu.emojicon.emoji.Emojicon emoji) {
        // Forward this to the EmojiconsFragment fragment
        EmojiconsFragment.input(messageInput, emoji);
    }

    /**
     * Shows or hides the emoji panel
     *
     * @param show True to show, false to hide.
     */
    private void setEmojiPanelVisible(boolean show) {
        final RelativeLayout emojiPanelContainer = (RelativeLayout) findViewById(R.id.ExtraPanel);

        // Showing: the keyboard is hidden first, and the panel appears 100 ms later with the
        // keyboard icon on the button, while the flag changes at once. Hiding: the keyboard is
        // shown and the panel and emoji icon change at once.
        if (show) {

            hideKeyboard();
            
            emojiPanelContainer.postDelayed(new Runnable() {

                @Override
                public void run() {
                    emojiPanelContainer.setVisibility(View.VISIBLE);

                    emojiButton.setImageDrawable(getResources().getDrawable(R.drawable.getapp_keyboard_button));
                }
            }, 100);
            emojiPanelVisible = true;

        } else {

            showSoftKeyboard(messageInput);
            emojiPanelContainer.setVisibility(View.GONE);

            emojiButton.setImageDrawable(getResources().getDrawable(R.drawable.getapp_emoji_button));
            emojiPanelVisible = false;
            emojiPanelContainer.postDelayed(new Runnable() {

                @Override
                public void run() {

                }
            }, 100);
        }
    }

    /**
     * Hides the keyboard only when some view has focus, since the window token comes from that
     * view.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(ChatActivity.this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view first, because the input method shows the keyboard only for the view that
     * has focus.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    /**
     * With the panel open, back only closes it and hides the keyboard that closing would bring up;
     * otherwise back leaves as usual.
     */
    @Override
    public void onBackPressed() {
        // If the emoji panel is showing, back should hide it.
        if (emojiPanelVisible) {
            setEmojiPanelVisible(false);
            hideKeyboard();
        } else {

            super.onBackPressed();
        }
    }

    /**
     * Looks up the MediaStore DATA column, the stored file path, for the Uri. Any exception, such
     * as a null cursor, a missing column or an empty result, gives "". A row whose path is null
     * gives null, and the cursor is always closed.
     */
    public String getFilePathFromUri(Context context, Uri uri) {

        Cursor cursor = null;

        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            return cursor.getString(column_index);

        } catch (Exception e) {

            return "";
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Keeps mediaUri across recreation so a pre-N camera capture, which sets mediaUri before the
     * camera opens, can still be compressed when request 2 returns.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putParcelable("myURI", mediaUri);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // restore the current camera picture Uri
        super.onRestoreInstanceState(savedInstanceState);
        mediaUri = savedInstanceState.getParcelable("myURI");
    }

    /**
     * Handles results by request code: 200 is a video capture, 2 and 100 are camera photos, 3 is a
     * GET_CONTENT pick, and 300 is MyPhoneGalleryActivity. Each accepted image ends in
     * ImageCompressTask and the video in VideoCompressTask, and both of them then click send.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200) {

            if (resultCode == RESULT_OK) {
                if (data != null) {

                    // Both data branches do the same thing: the capture was written to the file
                    // created before launch, so that file is compressed.
                    videoSourceFile = ChatActivity.this.videoFile;

                    new VideoCompressTask().execute();

                } else {
                    videoSourceFile = ChatActivity.this.videoFile;

                    new VideoCompressTask().execute();
                }

            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "User cancelled the video capture.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Video capture failed.", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 2) {

            if (resultCode == RESULT_OK) {

                if (data != null) {

                    new ImageCompressTask().execute();

                } else {

                    new ImageCompressTask().execute();
                }
            }
        } else if (requestCode == 3) {

            if (resultCode == RESULT_OK) {

                if (data == null) {
                    return;
                }

                // FileUtils resolves the picked content to a file path; a null result means the
                // pick cannot be used as a file.
                String filePath = FileUtils.getFilePathFromUri(getApplicationContext(), data.getData());

                if (filePath == null) {

                    Toast.makeText(this, "File non supportato.", Toast.LENGTH_LONG).show();

                } else {

                    try {
                        new FileInputStream(filePath);
                    } catch (Exception e) {
                    }

                    mediaUri = Uri.fromFile(new File(filePath));

                    if (mediaUri == null) {
                        Toast.makeText(this, "File non supportato.", Toast.LENGTH_LONG).show();

                    } else {

                        String mimeType = "";

                        // Both branches look the type up from the extension in the Uri text, so
                        // ".../IMG_1.jpg" gives "image/jpeg". A path with no extension gives null
                        // and a toast.
                        if (mediaUri.getScheme().equals("content")) {

                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mediaUri.toString()));

                        } else {

                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mediaUri.toString()));

                        }

                        if (mimeType == null || mimeType.isEmpty()) {
                            Toast.makeText(this, "File non supportato.", Toast.LENGTH_LONG).show();
                            
                        } else {

                            new ImageCompressTask().execute();
                        }
                    }
                }
            }
        } else if (requestCode == 100) {

            if (resultCode == RESULT_OK) {

                // cameraFilePath is a plain absolute path, so the parsed Uri has no scheme and
                // ImageCompressTask uses its path directly.
                mediaUri = Uri.parse(cameraFilePath);

                new ImageCompressTask().execute();
            }

        } else if (requestCode == 300) {

            if (resultCode == RESULT_OK) {

                // The returned content Uri is replaced by a file Uri built from its MediaStore
                // DATA path; any failure in the lookup shows a toast and stops here.
                mediaUri = data.getData();
                Cursor cursor = null;

                try {

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    cursor = getContentResolver().query(mediaUri, filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String myPath = cursor.getString(columnIndex);

                    mediaUri = Uri.fromFile(new File(myPath));

                } catch(Exception e) {
                    Toast.makeText(this, "File non supportato.", Toast.LENGTH_LONG).show(); 
                    return;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (mediaUri == null) {
                    Toast.makeText(this, "File non supportato.", Toast.LENGTH_LONG).show(); 

                } else {

                    String mimeType = "";

                    try {

                        if (mediaUri.getScheme().equals("content")) {

                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mediaUri.toString()));

                        } else {

                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mediaUri.toString()));
                        }

                        // An unknown extension ends the flow with a toast before compression. For
                        // example "/sdcard/x" has no extension, so no type is found.
                        if (mimeType == null || mimeType.isEmpty()) {
                            Toast.makeText(this, "File non supportato.", Toast.LENGTH_LONG).show(); 
                            return;
                        }
                    } catch (Exception e) {
                    }

                    new ImageCompressTask().execute();
                }
            }
        }
    }

    /**
     * Takes a file path despite the parameter name. It reads the image's size, fits it inside the
     * max_width_chat by max_height_chat limits, decodes a smaller copy, draws it at the target
     * size, rotates it by its EXIF tag and writes it out as a PNG. It returns the new file's path.
     */
    public String compressImage(String imageUri) {
        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
        // outHeight.
        Bitmap bmp = BitmapFactory.decodeFile(imageUri, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        float maxHeight = getResources().getInteger(R.integer.max_height_chat);
        float maxWidth = getResources().getInteger(R.integer.max_width_chat);

        float imgRatio = (float) actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;

        // Only images larger than the chat limits are resized, and the aspect ratio is kept;
        // smaller ones keep their size. Example with limits of 800 by 800: a 1200 x 2400 image
        // gives imgRatio 0.5, below maxRatio 1. The scale is then 800 / 2400, and the
        // target is 400 x 800.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {


                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;

            } else if (imgRatio > maxRatio) {

                // The wider case mirrors the taller one: 2400 x 1200 with 800 limits gives
                // imgRatio 2, above maxRatio 1, so the scale is 800 / 2400 and the target is 800 x
                // 400.
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;

            } else {

                // When the aspect ratio equals the limits' ratio, the target is exactly the
                // limits.
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

        // A sample size above 1 makes the decoder keep only every n-th pixel, so the full image is
        // never loaded; the value comes from SampleSizeCalculator with the target size.
        options.inSampleSize = SampleSizeCalculator.calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {
            bmp = BitmapFactory.decodeFile(imageUri, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // After the real decode, outWidth and outHeight give the sampled size. For 1200 x 2400
        // sampled by 2 (600 x 1200) and a target of 400 x 800, both ratios are 2/3. The bitmap is
        // drawn centred and scaled about the centre, so it fills the target.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        ExifInterface exif;
        try {
            exif = new ExifInterface(imageUri);

            // The standard EXIF orientation values 6, 3 and 8 mean rotate by 90, 180 and 270
            // degrees; any other value, including 0 when the tag is missing, leaves the matrix as
            // the identity.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // Applies the rotation; a 90 or 270 degree turn swaps the width and height of the
            // result.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true); // rotating bitmap
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream out = null;
        // The FenbeVan/Compressed Images folder must already exist, because FileOutputStream does
        // not create folders.
        String filename = Environment.getExternalStorageDirectory().getPath() + File.separator + "FenbeVan" + "/Compressed Images" + "/PHOTO_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png";

        try {
            out = new FileOutputStream(filename);

            // PNG is lossless, so Bitmap.compress ignores the quality value of 80.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG,80, out);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The exception is rethrown unchecked; ImageCompressTask catches it and falls back to
            // the uncompressed source file.
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return filename;
    }

    /**
     * Shows a progress dialog, compresses mediaUri into compressedFile on a background thread,
     * then a second later points mediaUri at the result and clicks send; the send listener closes
     * the dialog.
     */
    class ImageCompressTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // An existing dialog is reused, so a second task started before a send does not open
            // another one.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ChatActivity.this);
                progressDialog.setMessage("Image compression...");
                progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                progressDialog.show();
                progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                Log.d(TAG, "Image compression");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // File Uris and Uris without a scheme are compressed from their path. Other
                // schemes are first resolved through the MediaStore, and "" from a failed lookup
                // fails the compression.
                if (mediaUri.getScheme() != null) {

                    // Other Uris, such as a shared content Uri, are looked up in the MediaStore
                    // for their file path.
                    if (mediaUri.getScheme().equals("file")) {

                        compressedFile = new File(compressImage(mediaUri.getPath()));

                    } else {

                        compressedFile = new File(compressImage(getFilePathFromUri(getApplicationContext(), mediaUri)));
                    }

                } else {

                    compressedFile = new File(compressImage(mediaUri.getPath()));
                }

            } catch (Exception e) {
                // On any failure the uncompressed source is used. So whenever this method returns,
                // compressedFile is set and the result is true.
                compressedFile = new File(mediaUri.getPath());
            }

            if (compressedFile != null) {

                return true;

            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Log.d(TAG, "Compression successfully!");
                // With shareIntent, pendingBitmap and attachmentUrl already cleared, the click
                // takes the mediaUri branch, where the PHOTO_ PNG output is sent as image/png.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        mediaUri = Uri.fromFile(compressedFile);
                        sendButton.performClick();
                    }
                },1000);
            }
        }
    }



    /**
     * Compresses a video through MediaController on a background thread. It closes the progress
     * dialog itself, and when a file comes back it points mediaUri at it and clicks send a second
     * later.
     */
    class VideoCompressTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ChatActivity.this);
                progressDialog.setMessage("Video compression...");
                progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                progressDialog.show();
                progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                Log.d(TAG, "Start video compression");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            MediaController instance = MediaController.getInstance();

            // videoSourceFile is used when set, and mediaUri's path otherwise. A null result from
            // compressVideo makes the task end without sending.
            if (videoSourceFile != null) {

                compressedFile = instance.compressVideo(videoSourceFile.getAbsolutePath());

            } else if (mediaUri != null) {

                compressedFile = instance.compressVideo(mediaUri.getPath());
            }

            if (compressedFile != null) {

                return true;
            } else {

                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result) {
                Log.d(TAG, "Compression successfully!");
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        mediaUri = Uri.fromFile(compressedFile);
                        sendButton.performClick();
                    }
                },1000);
            }
        }
    }

    /**
     * Uptime in milliseconds when the current take started; startRecording sets it and
     * RecordTimerTask subtracts it.
     */
    long recordStartTime = 0;
    long createdAt = System.currentTimeMillis();

    /**
     * Runs on the Timer's own thread once a second. It computes the elapsed time and shows it as
     * minutes modulo 60 and seconds: 75,400 ms shows "01:15", and 3,725,000 ms (62 minutes 5
     * seconds) shows "02:05".
     */
    class RecordTimerTask extends TimerTask {

        @Override
        public void run() {
            recordingElapsed = SystemClock.uptimeMillis() - recordStartTime;
            totalElapsed = pausedElapsed + recordingElapsed;

            final String elapsedText = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(totalElapsed) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalElapsed)),
                    TimeUnit.MILLISECONDS.toSeconds(totalElapsed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalElapsed)));

            long hms = TimeUnit.MILLISECONDS.toSeconds(totalElapsed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalElapsed));
            System.out.println(hms + " hms " + elapsedText);

            // Views may only be changed on the main thread, so the label update is posted there
            // from the timer thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (recordingTimeText != null) {
                            recordingTimeText.setText(elapsedText);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

}
