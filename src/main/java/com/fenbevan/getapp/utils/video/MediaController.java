/*
 * Copies every track of a video, sample by sample, into a new MP4 with MediaExtractor and
 * MediaMuxer, behind one lazily created shared instance. compressVideo opens the source, registers
 * each track with the muxer, starts it, copies samples in file order until the extractor runs dry,
 * then stops the muxer. Any exception on the way deletes the partial output and yields null. Both
 * native objects are released in the finally block on every path.
 */
package com.fenbevan.getapp.utils.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Prepares videos for sending. One instance per process.
 */
public class MediaController {

    private static final String TAG = "MediaController";
    private static MediaController instance;

    /**
     * Synchronized, so two threads calling first at the same time still get one instance.
     */
    public static synchronized MediaController getInstance() {
        if (instance == null) {
            instance = new MediaController();
        }
        return instance;
    }

    /**
     * Rewrites the video's tracks, samples unchanged, into a fresh MP4 under
     * FenbeVan/Compressed Videos and returns it; the platform offers no re-encoding to do more.
     * Null when the source can't be read or its tracks can't go into an MP4.
     */
    public File compressVideo(String sourcePath) {
        File dir = new File(Environment.getExternalStorageDirectory(), "FenbeVan/Compressed Videos");
        dir.mkdirs();
        // Locale.US keeps the timestamp digits ASCII whatever the device language.
        File output = new File(dir, "VIDEO_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(sourcePath);
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Maps each extractor track index to the index addTrack returned for it in the muxer,
            // since the two numberings need not match.
            int[] tracks = new int[extractor.getTrackCount()];
            // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE any track declares, so
            // the one shared buffer holds every sample.
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < tracks.length; i++) {
                // Selecting every track makes readSampleData hand out the samples of all tracks
                // interleaved, in file order.
                extractor.selectTrack(i);
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                tracks[i] = muxer.addTrack(format);
            }
            // The muxer takes no addTrack after start, so start waits until every track is
            // registered.
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            // readSampleData returns a negative size once no samples remain, which ends the copy.
            while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                // The extractor's sync flag becomes the codec's key-frame flag, so the muxer marks
                // the same samples as seek points.
                int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                info.set(0, size, extractor.getSampleTime(), flags);
                // The current sample's extractor track is turned into its muxer track through the
                // tracks array.
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            // The file is only complete after stop, so it is returned only after that.
            muxer.stop();
            return output;
        } catch (Exception e) {
            Log.e(TAG, "compressVideo " + sourcePath, e);
            // A half-written file is removed, so a caller gets either a finished file or null.
            output.delete();
            return null;
        } finally {
            extractor.release();
            // The muxer stays null when setDataSource or the MediaMuxer constructor threw.
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (IllegalStateException e) {
                    // Already failed above; the output is gone.
                }
            }
        }
    }
}
