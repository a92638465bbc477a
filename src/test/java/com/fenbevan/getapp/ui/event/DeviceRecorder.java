package com.fenbevan.getapp.ui.event;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's recorder as a device has it: prepare fails when the output folder is missing,
 * start needs a prepared recorder, and a stopped take leaves its bytes in the output file.
 */
@Implements(MediaRecorder.class)
public class DeviceRecorder extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void prepare() {
        if (!new File(getOutputPath()).getParentFile().isDirectory()) {
            sneaky(new IOException("No such folder: " + getOutputPath()));
        }
        super.prepare();
    }

    @Implementation
    @Override
    protected void start() {
        if (getState() != STATE_PREPARED) throw new IllegalStateException("start called in state " + getState());
        super.start();
    }

    @Implementation
    @Override
    protected void stop() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("stop called in state " + getState());
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[1024]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.stop();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
