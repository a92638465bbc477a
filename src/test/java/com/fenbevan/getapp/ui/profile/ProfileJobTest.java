/*
 * Robolectric test that walks the profile screen. It edits the name, opens the avatar chooser,
 * answers its picker with a picture file, runs the crop screen, picks a filter thumbnail and
 * confirms. It then moves on and checks, through the server API, that the new name and avatar URL
 * were stored. Four shadows replace what the JVM lacks: the GL frame size, GPU filtering, the
 * filtered view capture and the media scanner callback. start also makes the device report an
 * OpenGL ES 2.0 configuration.
 */
package com.fenbevan.getapp.ui.profile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.models.APIHttp;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.models.ResponseApiUsersCheck;
import com.fenbevan.getapp.ui.registration.RegistrationCalendarActivity;
import com.soundcloud.android.crop.CropImageActivity;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** After the confirmation, the profile's name and an avatar picked, cropped and filtered are sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProfileJobTest.NoSurface.class, ProfileJobTest.NoGpu.class, ProfileJobTest.NoGpuView.class, ProfileJobTest.Scanner.class})
public class ProfileJobTest {
    /** The JVM has no GL surface, whose size a device gives the renderer: this one has the screen's width. */
    @Implements(GPUImageRenderer.class)
    public static class NoSurface {
        @Implementation
        protected int getFrameWidth() {
            // Width and height are both 320, giving the renderer a square frame.
            return 320;
        }

        @Implementation
        protected int getFrameHeight() {
            return 320;
        }
    }

    /** Nor a GPU: the picture comes back as it was set, without the filter drawn on it. */
    @Implements(GPUImage.class)
    public static class NoGpu {
        @Implementation
        public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
            // Returns an immutable copy of the input in its own config, with no filter applied.
            return bitmap.copy(bitmap.getConfig(), false);
        }
    }

    @Implements(GPUImageView.class)
    public static class NoGpuView extends ShadowViewGroup {
        @RealObject
        private GPUImageView real;

        @Implementation
        public Bitmap capture() {
            // Answers the view's capture with the GPUImage's filtered bitmap instead of reading a
            // drawn surface.
            return real.getGPUImage().getBitmapWithFilterApplied();
        }
    }

    /** A device's media scanner reports the file it scanned; Robolectric's never answers. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        public static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener done) {
            // Reports only the first path, at once and on the caller's thread; an empty paths
            // array would throw.
            done.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        ConfigurationInfo device = new ConfigurationInfo();
        // The major version sits in the upper 16 bits, so this value reports OpenGL ES 2.0.
        device.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(device);
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Taps the button until its screen finishes: a tap before the screen is ready is ignored. */
    private static void tapUntilFinished(final Activity screen, final int button) throws Exception {
        // Each poll taps once and then reads isFinishing, so the number of taps depends on how
        // many polls the screen needs.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                screen.findViewById(button).performClick();
                return screen.isFinishing();
            }
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickedAvatarAndNameAreSent() throws Exception {
        host.register("Anna", "3331234567");
        ProfileActivity profile = host.launch(ProfileActivity.class);
        EditText name = (EditText) profile.findViewById(R.id.mNameEdit);
        assertEquals("Anna", name.getText().toString());
        name.setText("Anna Rossi");

        profile.findViewById(R.id.profile_picture).performClick();
        // follow returns the activity the profile just started, which is the avatar chooser.
        final ChooseAvatarActivity chooser = (ChooseAvatarActivity) host.follow(profile);
        chooser.findViewById(R.id.button_choose).performClick();
        IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        // The chooser asks for content with ACTION_GET_CONTENT, which the test answers itself
        // below.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = new File(host.app.getFilesDir(), "gallery.png");
        // A 400 by 300 bitmap filled red is saved as a full-quality PNG, and its file URI becomes
        // the picker's result data.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // After the picked image comes back, the chooser starts the crop screen for a result. That
        // intent is launched for real and its result handed back.
        IntentForResult crop = shadowOf(chooser).getNextStartedActivityForResult();
        CropImageActivity cropper = host.launch(CropImageActivity.class, crop.intent);
        tapUntilFinished(cropper, R.id.btn_done);
        // The cropper's own result code and intent go back to the chooser, just as the system
        // would deliver them.
        shadowOf(chooser).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        AppHost.idle();
        ((ViewGroup) chooser.findViewById(R.id.effectsImageViewsContainer)).getChildAt(2).performClick();
        chooser.findViewById(R.id.confirmPictureBtn).performClick();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chooser.isFinishing();
            }
        });
        // A confirmed chooser finishes with the avatar's URI in the avatar_uri extra.
        assertNotNull(shadowOf(chooser).getResultIntent().getParcelableExtra("avatar_uri"));

        profile.findViewById(R.id.button_go).performClick();
        // Going on from the profile leads to the calendar choice screen of registration.
        assertEquals(RegistrationCalendarActivity.class, host.follow(profile).getClass());
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the picked image empties the URL until the upload answers with the new one
                return !TextUtils.isEmpty(host.service.getCurrentUser().getAvatarUrl());
            }
        });
        Person user = host.service.getCurrentUser();
        // Asks the server's status check for the user's own phone. The result is a list whose
        // single entry describes that number.
        CallbackEvent check = APIHttp.ApiUsersStatusCheck(host.app, user, host.service.getAuthToken(),
                new ArrayList<>(Collections.singletonList(user.getPhone())), null);
        ResponseApiUsersCheck onServer = ((List<ResponseApiUsersCheck>) check.getResult()).get(0);
        assertEquals("Anna Rossi", onServer.getName());
        // The server must hold the same avatar URL that the app received after the upload.
        assertEquals(user.getAvatarUrl(), onServer.getAvatarUrl());
    }
}
