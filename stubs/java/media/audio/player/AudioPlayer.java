/* Stand-in for media.audio.player.AudioPlayer (the library is not served here). */
package media.audio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

/**
 * One shared player: init binds it to a Uri (played through the platform's MediaPlayer), then the
 * caller's views: the play view starts playback and the pause view pauses it (only the one that
 * applies is shown), the seek bar follows and moves the position, and the time view shows the time
 * left.
 */
public class AudioPlayer {
    private static final AudioPlayer INSTANCE = new AudioPlayer();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private View playView;
    private View pauseView;
    private SeekBar seekBar;
    private TextView timeView;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            showProgress();
            if (player.isPlaying()) {
                handler.postDelayed(this, 500);
            }
        }
    };

    private AudioPlayer() {
    }

    public static AudioPlayer getInstance() {
        return INSTANCE;
    }

    /** Stops whatever was playing and prepares the Uri. */
    public AudioPlayer init(Context context, Uri uri) throws IOException {
        if (player != null) {
            handler.removeCallbacks(progress);
            player.release();
        }
        player = new MediaPlayer();
        player.setDataSource(context, uri);
        player.prepare();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                showPlaying(false);
                showProgress();
            }
        });
        return this;
    }

    public AudioPlayer setPlayView(View view) {
        playView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        showPlaying(player.isPlaying());
        return this;
    }

    public AudioPlayer setPauseView(View view) {
        pauseView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.pause();
                showPlaying(false);
            }
        });
        showPlaying(player.isPlaying());
        return this;
    }

    public AudioPlayer setSeekBar(SeekBar bar) {
        seekBar = bar;
        bar.setMax(player.getDuration());
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                if (fromUser) {
                    player.seekTo(position);
                    showProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        showProgress();
        return this;
    }

    public AudioPlayer setPlaybackTimeView(TextView view) {
        timeView = view;
        showProgress();
        return this;
    }

    public void start() {
        player.start();
        showPlaying(true);
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    /** Stops and releases the player, and lets go of the caller's views. */
    public void stop() {
        if (player != null) {
            handler.removeCallbacks(progress);
            player.release();
            player = null;
        }
        playView = null;
        pauseView = null;
        seekBar = null;
        timeView = null;
    }

    private void showPlaying(boolean playing) {
        if (playView != null) {
            playView.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseView != null) {
            pauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void showProgress() {
        int position = player.getCurrentPosition();
        if (seekBar != null) {
            seekBar.setProgress(position);
        }
        if (timeView != null) {
            int secondsLeft = (player.getDuration() - position) / 1000;
            timeView.setText(String.format(Locale.US, "%d:%02d", secondsLeft / 60, secondsLeft % 60));
        }
    }
}
