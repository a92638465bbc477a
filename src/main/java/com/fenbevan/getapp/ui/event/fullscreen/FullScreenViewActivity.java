/*
 * Shows one chat attachment full screen and lets the user share it or jump to the event gallery.
 * onCreate wires the buttons and reads the "type" extra, but content loads only in onServiceBound,
 * once the bound service supplies the selected chat. Images load straight from their URL; audio,
 * video and other types ask the service to download the file and show a preview image or a Google
 * Docs web viewer meanwhile. The download arrives later on the event bus in gestioneEventiBUS,
 * which copies it into app storage, records storageDir and downloadedFile for sharing, and starts
 * audio or video playback. onDestroy deletes that copy and stops the shared audio player.
 */
package com.fenbevan.getapp.ui.event.fullscreen;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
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

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.squareup.otto.Subscribe;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.customui.TouchImageView;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Chat;
import com.fenbevan.getapp.ui.event.EventGalleryActivity;
import com.fenbevan.getapp.utils.AppUtils;
import com.fenbevan.getapp.utils.ImageLoader;

import media.audio.player.AudioPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FullScreenViewActivity extends ServiceBoundActivity
{
	TouchImageView fullScreenImage;
	Chat chat;
	ImageView closeButton;
	ImageView shareButton;
	ImageView galleryButton;
	private WebView webView;
	/**
	 * "image", "audio", "video", or anything else, which is treated as a document; null means no
	 * extra was given, so the service's full-screen bitmap and URL are shown and the share button
	 * does nothing.
	 */
	String type;
	private RelativeLayout viewContainer;

	/**
	 * Set only when a DOWNLOADED_FILE event arrives: the file delivered by the download, with
	 * storageDir being the directory its copy went to. Sharing non-images and onDestroy use the
	 * two together.
	 */
	private File downloadedFile;
	private File storageDir;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_view);

		Bundle extras = getIntent().getExtras();
		if(extras != null)
			type = extras.getString("type");

		webView = (WebView) findViewById(R.id.webView);
		fullScreenImage = (TouchImageView) findViewById(R.id.full_screen_image);

		closeButton = (ImageView) findViewById(R.id.close_full_screen);
		shareButton = (ImageView)findViewById(R.id.share_full_screen);
		galleryButton = (ImageView) findViewById(R.id.gallery_button_full_screen);
		viewContainer =(RelativeLayout) findViewById(R.id.viewContainer);

		// Used until onServiceBound, with type set, replaces it with a listener that also passes a
		// "type" extra.
		galleryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(FullScreenViewActivity.this, EventGalleryActivity.class);
				if (serviceMain != null)
					serviceMain.setSelectedEvent(serviceMain.getSelectedEvent());

				startActivity(intent);
				finish();
			}
		});

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (type != null) {
					Uri uri = null;
					//Grab Bitmap Here
					if(type.equals("image")) {
						// Null when the image view holds no bitmap drawable or writing the PNG
						// fails.
						uri = createShareUri(fullScreenImage);
					} else if (storageDir != null) {
						//audio video
						uri = Uri.parse("file://" + storageDir.getAbsolutePath() + File.separator + downloadedFile.getName());
					}

					//Image
					if (uri != null && type.equals("image")) {
						Toast.makeText(getApplicationContext(), " Sharing", Toast.LENGTH_SHORT).show();
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						shareIntent.setType(type + "/*");
						startActivity(Intent.createChooser(shareIntent, "Share"));
					} else {
						//altri allegati
						Intent shareIntent = new Intent();
						// Also reached for an image whose URI came back null, and for other types
						// before the download arrives; uri is then null and the MIME type comes
						// from the chat.
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						shareIntent.setType(chat.getAttachmentMimeType());
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						// A failure to open the chooser is only logged.
						try {
							startActivity(Intent.createChooser(shareIntent, "Share"));
						}catch(Exception e){
							Log.e("Share", e.getMessage() );
						}
					}
				}
			}
		});

		// Fullscreen starts in landscape; onConfigurationChanged toggles it on rotations the
		// activity receives later.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );
	}

	@Override
	protected void onDestroy()
	{
		// Deletes the file with downloadedFile's name inside storageDir, which is the copy made by
		// copyToAppStorage.
		if(storageDir != null && downloadedFile != null)
			AppUtils.deleteFile(new File(storageDir, downloadedFile.getName()));
		// The shared player stops with the screen that plays in it.
		if("audio".equals(type))
			AudioPlayer.getInstance().stop();

		super.onDestroy();
	}

	/**
	 * Copies source into the app-specific external files directory and returns that directory, or
	 * null when external storage is unavailable or the copy throws. Callers rebuild the copy's
	 * path from this directory and the source's name.
	 */
	private File copyToAppStorage(File source)
	{
		File dir = getExternalFilesDir(null);
		if (dir == null)
			return null;
		try
		{
			AppUtils.copyFileToDirectory(source, dir);
		}catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		return dir;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Takes the bitmap from a plain BitmapDrawable or Glide's GlideBitmapDrawable and writes it as
	 * a PNG under the app's external Pictures directory. Names such as share_image_<millis>.png
	 * keep each share's file separate. Returns a file URI, or null if the drawable holds no bitmap
	 * or an IOException occurs. PNG is lossless, so the quality value 90 has no effect.
	 */
	public Uri createShareUri(ImageView img)
	{
		Uri outputUri;
		Bitmap bmp = null;

		if (img.getDrawable() instanceof BitmapDrawable) {
			bmp=((BitmapDrawable)img.getDrawable()).getBitmap();
		} else if (img.getDrawable() instanceof GlideBitmapDrawable) {
			bmp= ((GlideBitmapDrawable)img.getDrawable()).getBitmap();
		} else {
			return null;
		}

		outputUri = null;

		try {
			/* Extension of the image file name. */
			final String ex = ".png";
			File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			file = new File(file, "share_image_" + System.currentTimeMillis() + ex);
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			outputUri = Uri.fromFile(file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return outputUri;
	}

	@Override
	protected void onServiceBound()
	{
		super.onServiceBound();

		// With no selected event nothing loads, the share button keeps its layout state and chat
		// stays null.
		if (serviceMain.getSelectedEvent() != null)
		{
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			if(serviceMain.getSelectedEvent().isAllowSocialSharing()){
				shareButton.setBackgroundResource(R.drawable.getapp_image_social_share_icon);
				shareButton.setEnabled(true);
				shareButton.setVisibility(View.VISIBLE);
			}else {
				shareButton.setBackgroundResource(R.drawable.getapp_image_social_share_icon_off);
				shareButton.setEnabled(false);
				shareButton.setVisibility(View.INVISIBLE);
			}

			chat = serviceMain.getSelectedChat();

			if (type != null) {
				final String extraType;
				if (type.equals("image")) {
					ImageLoader.loadImage(getApplicationContext(), null, chat.getAttachmentUrl(), fullScreenImage, CalendarConstants.ContactType.GETAPP);
					// extraType becomes the gallery's "type" extra: "media" for image, audio and
					// video, "attachment" for every other type.
					extraType = "media";
				} else if (type.equals("audio")) {
					//caricare il media
					/** DA VERIFICARE**/
					serviceMain.downloadAttachment(chat);
					// The preview image stays on screen under the audio player that the download
					// event adds.
					fullScreenImage.setVisibility(View.VISIBLE);
					ImageLoader.loadImage(getApplicationContext(), null, chat.getAttachmentPreviewUrl(), fullScreenImage, CalendarConstants.ContactType.GETAPP);
					extraType = "media";

				} else if (type.equals("video")) {
					//caricare il media
					serviceMain.downloadAttachment(chat);
					extraType="media";
					/** DA VERIFICARE**/
					ImageLoader.loadImage(this, null, chat.getAttachmentPreviewUrl(), fullScreenImage, CalendarConstants.ContactType.USER);

				} else {
					/**
					 * se sono documenti usare una web view
					 */
					serviceMain.downloadAttachment(chat);
					webView.setVisibility(View.VISIBLE);
					webView.setBackgroundColor(0xFF000000);
					webView.getSettings().setJavaScriptEnabled(true); // enable javascript
					webView.getSettings().setLoadWithOverviewMode(true);

					final String googleDocs = "https://drive.google.com/viewerng/viewer?embedded=true&url=";
					String url = googleDocs + Uri.encode(chat.getAttachmentUrl());
					webView.loadUrl(url);
					extraType = "attachment";
				}
				// Replaces the onCreate listener so the gallery opens with the type matching this
				// attachment.
				galleryButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(FullScreenViewActivity.this, EventGalleryActivity.class);
						if (serviceMain != null)
							serviceMain.setSelectedEvent(serviceMain.getSelectedEvent());
						intent.putExtra("type", extraType);
						startActivity(intent);
						finish();
					}
				});
			} else
				ImageLoader.loadImage(getApplicationContext(), serviceMain.getFullScreenBitmap(), serviceMain.getFullScreenUrl(), fullScreenImage, serviceMain.getFullScreenContactType());
		}
	}

	/**
	 * Otto delivers bus events here. Only successful DOWNLOADED_FILE events are handled, and type
	 * is non-null for them because downloads are requested only when type is set.
	 */
	@Subscribe
	public void gestioneEventiBUS(final CallbackEvent callbackEvent)
	{
		switch(callbackEvent.getRequestType())
		{
			case DOWNLOADED_FILE:
				if(callbackEvent.isOk())
				{
					if(type.equals("audio"))
					{
						try
						{
							// Both variables hold the same result object.
							File resultAudio = (File) callbackEvent.getResult();
							File result = (File) callbackEvent.getResult();


							/** check**/
							storageDir = copyToAppStorage(result);
							downloadedFile=resultAudio;
							// A null result shows the download error toast and skips playback
							// setup.
							if(resultAudio == null)
							{
								Toast.makeText(getApplicationContext(), R.string.chat_error_download, Toast.LENGTH_SHORT).show();
								return;
							}

							// setDataSource checks that the path can be opened; if it throws, the
							// outer catch shows the error toast. The player is released either way
							// and is not the one used for playback.
							MediaPlayer player = new MediaPlayer();
							try
							{
								player.setDataSource(resultAudio.getAbsolutePath());
							} finally
							{
								player.release();
							}
							LayoutInflater inflater = getLayoutInflater();
							// With a non-null root, inflate attaches the player layout to
							// viewContainer and returns viewContainer, so the lookups below search
							// the whole container.
							View layout_player = inflater.inflate(R.layout.player,viewContainer);

							View playButton = layout_player.findViewById(R.id.play);
							View pauseButton = layout_player.findViewById(R.id.pause);
							SeekBar seekbar = (SeekBar) layout_player.findViewById(R.id.media_seekbar);
							TextView timeLeft = (TextView) layout_player.findViewById(R.id.playback_time);


							// The singleton player is bound to this activity's views; onDestroy
							// stops it when type is "audio".
							AudioPlayer.getInstance()
									.init(FullScreenViewActivity.this, Uri.fromFile(resultAudio))
									.setPlayView(playButton)
									.setPauseView(pauseButton)
									.setSeekBar(seekbar)
									.setPlaybackTimeView(timeLeft);
							AudioPlayer.getInstance().start();


						} catch (Exception e)
						{
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), R.string.chat_error_download, Toast.LENGTH_SHORT).show();
						}

					}else if(type.equals("video"))
					{

						File resultVideo = (File) callbackEvent.getResult();
						File result = (File) callbackEvent.getResult();

						/** check**/
						storageDir = copyToAppStorage(result);
						downloadedFile=resultVideo;

						if(resultVideo == null)
						{
							Toast.makeText(getApplicationContext(), R.string.chat_error_download, Toast.LENGTH_SHORT).show();
							return;
						}

						// Plays the downloaded file itself, not the copy in storageDir.
						Uri uri = Uri.parse(resultVideo.getAbsolutePath());
						VideoView videoView = (VideoView) findViewById(R.id.videoView);
						videoView.setVisibility(View.VISIBLE);
						MediaController mediaController = new MediaController(this);

						/**hide the image another view**/
						webView.setVisibility(View.GONE);
						// Hides the other content views so the VideoView is the one on screen.
						fullScreenImage.setVisibility(View.GONE);

						videoView.setVideoURI(uri);
						// Anchoring the controller to videoView places its playback controls over
						// the video.
						mediaController.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
						videoView.setMediaController(mediaController);
						mediaController.setAnchorView(videoView);
						videoView.start();
					}else
					{


						// Other types only record the file for sharing and deletion; the web view
						// already shows the document from its URL.
						File result = (File) callbackEvent.getResult();
						downloadedFile = (File) callbackEvent.getResult();
						/** check**/
						storageDir = copyToAppStorage(result);
					}


				}
				break;
		}
	}
}
