/*
 * Lets the user make a square avatar, either by taking a photo from a live camera preview or by
 * picking and cropping a gallery image. The image is then shown through GPU filters chosen from a
 * row of thumbnails. Confirming saves the filtered image, returns its URI as the activity result
 * and posts the filtered bitmap on the event bus. The camera is opened when the preview surface is
 * created and released in onPause or surfaceDestroyed. The screen moves between camera mode and
 * image mode by switching the visibility of the surface, the action bars, the effects bar and the
 * image view, and that state is shared by the click handler, the picture callback and the crop
 * result.
 */
package com.fenbevan.getapp.ui.profile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

/**
 * The SurfaceHolder.Callback methods tie the camera's lifetime to the preview surface. A single
 * onClick switches on the view id to handle every button registered in onCreate.
 */
public class ChooseAvatarActivity extends ServiceBoundActivity implements SurfaceHolder.Callback, View.OnClickListener {

    private SurfaceView surfaceView;
    private View mainLayout;
    private View loadingView;
    /**
     * Full-size view that shows the captured or cropped image with the current filter. It is built
     * in code rather than inflated, and stays hidden until an image exists.
     */
    private GPUImageView gpuImageView;

    /**
     * Stays null while no camera is open, including after opening fails or after the camera is
     * released. onClick checks for null before using it.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;

    private View cameraActionsBar;
    private View imageActionsBar;
    private View cancelPictureButton;

    private LinearLayout effectsContainer;
    private View effectsBar;

    /**
     * Pass-through filter, shared by the "normal" option and by the cancel button, which restores
     * it on the main view.
     */
    private GPUImageFilter defaultFilter;
    /**
     * Holds the last non-null filter handed to applyFilter.
     */
    private GPUImageFilter currentFilter;

    private View takeOptions;

    /**
     * Current flash mode string. toggleFlash cycles it, and openCamera resets it to off when the
     * newly opened camera does not support it, so it survives a camera switch only when the new
     * camera supports it.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    private ImageView switchCameraButton;
    /**
     * Used as the camera index passed to Camera.open. It starts at the value of
     * CAMERA_FACING_BACK, which is 0, and switchCamera steps it through 0 to getNumberOfCameras()
     * - 1.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private ImageView flashIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_avatar);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);

        findViewById(R.id.button_capture).setOnClickListener(this);

        cameraActionsBar = findViewById(R.id.cameraActionsBar);
        cancelPictureButton = findViewById(R.id.cancelPictureBtn);
        cancelPictureButton.setOnClickListener(this);
        imageActionsBar = findViewById(R.id.imageActionsBar);

        // Registering the callback is what starts the camera: surfaceCreated calls openCamera, so
        // the preview cannot begin before the surface exists.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        findViewById(R.id.confirmPictureBtn).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_cancel2).setOnClickListener(this);
        findViewById(R.id.button_choose).setOnClickListener(this);

        takeOptions = findViewById(R.id.takeOptions);
        flashIcon = (ImageView) findViewById(R.id.flashIcon);
        flashIcon.setOnClickListener(this);
        switchCameraButton = (ImageView) findViewById(R.id.img_switch_camera);
        switchCameraButton.setOnClickListener(this);

        loadingView = findViewById(R.id.loadingWebView);
        mainLayout = findViewById(R.id.mainLayout);

        // The GPUImageView sits behind the children added after it, because a FrameLayout stacks
        // children in index order. Inserting at index 1 places it above the first child and below
        // the rest.
        gpuImageView = new GPUImageView(this);
        gpuImageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        gpuImageView.setBackgroundColor(getResources().getColor(R.color.background_green));
        gpuImageView.setVisibility(View.GONE);
        FrameLayout mainContainer = (FrameLayout) findViewById(R.id.mainContainer);
        mainContainer.addView(gpuImageView, 1);

        effectsContainer = (LinearLayout) findViewById(R.id.effectsImageViewsContainer);
        effectsBar = findViewById(R.id.effectsBar);

        defaultFilter = new GPUImageFilter();

        // Each one-filter list is wrapped in a GPUImageFilterGroup below and used as an option's
        // main-view filter.
        List<GPUImageFilter> richFilter = new LinkedList<>();
        richFilter.add(new GPUImageSaturationFilter(2.0f));

        List<GPUImageFilter> sepiaFilter = new LinkedList<>();
        sepiaFilter.add(new GPUImageSepiaFilter());

        List<GPUImageFilter> rawFilter = new LinkedList<>();
        rawFilter.add(new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0, 0, 0}, 0.4f, 0.8f));

        // A TreeMap iterates in key order, so the thumbnails are added as normal, rich, sepia,
        // raw, in keys 1 to 4.
        Map<Integer, FilterOption> effectOptions = new TreeMap<>();
        // Each thumbnail gets its own instance of the option's filter, since a filter is set up in
        // the GL context of one view only.
        effectOptions.put(1, new FilterOption(getResources().getString(R.string.camera_filter_normal), defaultFilter,
                new GPUImageFilter()));
        effectOptions.put(2, new FilterOption(getResources().getString(R.string.camera_filter_rich), new GPUImageFilterGroup(richFilter),
                new GPUImageSaturationFilter(2.0f)));
        effectOptions.put(3, new FilterOption(getResources().getString(R.string.camera_filter_sepia), new GPUImageFilterGroup(sepiaFilter),
                new GPUImageSepiaFilter()));
        effectOptions.put(4, new FilterOption(getResources().getString(R.string.camera_filter_raw), new GPUImageFilterGroup(rawFilter),
                new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0, 0, 0}, 0.4f, 0.8f)));

        // Converts 70 dp and 8 dp to pixels and truncates them. At a density of 2.0, for example,
        // this gives 140 px thumbnails with 16 px margins.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());

        // One params object is shared by every thumbnail view, so all of them get the same size
        // and margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);

        //set images
        for (final FilterOption filterOption : effectOptions.values()) {

            final GPUImageFilter filter = filterOption.getFilter();
            LinearLayout filterLayout = new LinearLayout(this);

            filterLayout.setOrientation(LinearLayout.VERTICAL);
            filterLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            filterLayout.setLayoutParams(lParams);

            // This local shadows the field. The "GPU" tag is how onClick, onActivityResult and
            // takePicture find each thumbnail view again through findViewWithTag.
            GPUImageView gpuImageView = new GPUImageView(this);

            gpuImageView.setLayoutParams(params);
            gpuImageView.setFilter(filterOption.getThumbnailFilter());
            gpuImageView.setTag("GPU");

            filterLayout.addView(gpuImageView);

            TextView filterLabel = new TextView(this);
            filterLabel.setAllCaps(true);
            filterLabel.setText(filterOption.getLabel());
            filterLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            filterLabel.setTextColor(getResources().getColor(R.color.text_white));

            filterLayout.addView(filterLabel);

            // The listener is on the whole column, so tapping either the thumbnail or its label
            // applies the filter.
            filterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The main view takes the option's filter, not the thumbnail's.
                    applyFilter(filter);
                }
            });

            effectsContainer.addView(filterLayout);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Returns to camera mode. It resets the main filter, restarts the preview on the
            // holder, swaps the bars back, and clears every thumbnail's image. If the preview
            // fails with an IOException, the error is logged and the UI still switches.
            case R.id.cancelPictureBtn:
                applyFilter(defaultFilter);
                if (camera != null)
                    try {
                        camera.setPreviewDisplay(surfaceHolder);
                        camera.startPreview();
                    } catch (IOException e) {
                        Log.e("SelectAvatar", "Error starting camera preview", e);
                    }
                effectsBar.setVisibility(View.GONE);
                gpuImageView.setVisibility(View.GONE);
                cameraActionsBar.setVisibility(View.VISIBLE);
                imageActionsBar.setVisibility(View.GONE);
                surfaceView.setVisibility(View.VISIBLE);
                takeOptions.setVisibility(View.VISIBLE);

                if (camera != null)
                    camera.startPreview();

                // Removes the image from each tagged thumbnail so that old pictures do not remain
                // under the filters until the next capture or crop fills them.
                for (int i = 0; i < effectsContainer.getChildCount(); i++) {
                    View v1 = effectsContainer.getChildAt(i).findViewWithTag("GPU");
                    if (v1 != null) {
                        GPUImageView gpuImageView = (GPUImageView) v1;
                        gpuImageView.getGPUImage().deleteImage();
                    }
                }
                break;
            case R.id.flashIcon:
                toggleFlash();
                break;
            case R.id.img_switch_camera:
                switchCamera();
                break;
            case R.id.confirmPictureBtn:
                // The file name is the current time in milliseconds plus ".png". The listener runs
                // once saving finishes: returnAvatar sets the result and calls finish, and the
                // rest of the callback still runs, reading the filtered bitmap and posting it as a
                // FRONTEND_USER_IMAGE event marked ok.
                gpuImageView.saveToPictures("eventapp", System.currentTimeMillis() + ".png", new GPUImageView.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(Uri uri) {
                        returnAvatar(uri);

                        CallbackEvent callbackEvent = new CallbackEvent(
                                CallbackEvent.RequestTypes.FRONTEND_USER_IMAGE,
                                CallbackEvent.ResultClass.BITMAP
                        );
                        callbackEvent.setResult(gpuImageView.getGPUImage().getBitmapWithFilterApplied());
                        callbackEvent.setOk(true);

                        BusProvider.getBus().post(callbackEvent);
                    }
                });
                break;
            case R.id.button_cancel:
                finish();
                break;
            case R.id.button_cancel2:
                finish();
                break;
            // In continuous-picture focus, which openCamera sets when the camera supports it, the
            // shot is taken at once. Otherwise it waits for one autofocus pass and shoots in the
            // callback whether or not focusing succeeded.
            case R.id.button_capture:
                if (camera != null) {

                    Camera.Parameters params = camera.getParameters();
                    String focusMode = params.getFocusMode();

                    if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        takePicture();
                    } else {

                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                takePicture();
                            }
                        });
                    }
                }
                break;
            case R.id.button_choose:
                // Opens the image picker. The chosen image comes back through onActivityResult,
                // where the pick and crop steps are chained.
                Crop.pickImage(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Canceled results and unmatched request codes fall through to the superclass.
        if (resultCode == RESULT_OK) {
            // image picked from the gallery
            if (requestCode == 9162) {
                // The picked image's URI is the data of the result intent. The crop is written to
                // the same cache file every time, replacing the previous one.
                Uri sourceUri = result.getData();
                Uri destinationUri = Uri.fromFile(
                        new File(getCacheDir(), "cropped.png"));

                // Asks for a square crop of at most 1280 by 1280. The crop's result comes back to
                // this method with the second request code.
                new Crop(sourceUri).output(destinationUri).asSquare().withMaxSize(1280, 1280).start(this);
                return;
            }
            // image cropped
            if (requestCode == 6709) {
                Uri filePath =
                        Crop.getOutput(result);
                // The main view and every thumbnail get the same cropped file. Each thumbnail is
                // cleared with deleteImage before its new image is set.
                gpuImageView.setImage(filePath);

                for (int i = 0; i < effectsContainer.getChildCount(); i++) {
                    View view = effectsContainer.getChildAt(i).findViewWithTag("GPU");
                    if (view != null) {
                        GPUImageView gpuImageView = (GPUImageView) view;
                        gpuImageView.getGPUImage().deleteImage();
                        gpuImageView.setImage(filePath);
                    }
                }

                // The same switch to image mode that takePicture performs after a capture.
                gpuImageView.setVisibility(View.VISIBLE);
                effectsBar.setVisibility(View.VISIBLE);
                surfaceView.setVisibility(View.GONE);
                cameraActionsBar.setVisibility(View.GONE);
                imageActionsBar.setVisibility(View.VISIBLE);
                takeOptions.setVisibility(View.GONE);
                return;
            }

        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Cycles the camera index and wraps back to 0 past the last camera. With two cameras, id 1
     * becomes 2, which is greater than 1, so it becomes 0. With one camera, the new id comes back
     * to 0, equals the current id, and nothing changes.
     */
    private void switchCamera() {
        int newCameraId = cameraId + 1;
        int flagResId = R.drawable.ic_rear_camera;

        if (newCameraId > (Camera.getNumberOfCameras() - 1))
            newCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

        if (newCameraId != cameraId) {
            cameraId = newCameraId;

            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, info);

            // The icon follows the facing of the camera being switched to, not of the old one.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                flagResId = R.drawable.ic_rear_camera;
            else
                flagResId = R.drawable.ic_front_camera;

            // The old camera is stopped and released before openCamera runs, so that Camera.open
            // can take the device. openCamera then reads flashMode and adjusts it for the new
            // camera.
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }

            openCamera();

            switchCameraButton.setImageDrawable(
                    getResources().getDrawable(flagResId));

        }
    }

    /**
     * The URI goes back to the caller in the "avatar_uri" extra with RESULT_OK, and the activity
     * closes.
     */
    private void returnAvatar(Uri uri) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("avatar_uri", uri);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    /**
     * The sensor orientation is read once here and captured for the picture callback, which uses
     * it to rotate the image.
     */
    private void takePicture() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        final int orientation = info.orientation;

        try {

            // Only the JPEG callback is given. The bytes are decoded to a bitmap in the callback,
            // which runs after this method has returned.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    Bitmap bitmapPicture = android.graphics.BitmapFactory
                            .decodeByteArray(data, 0, data.length);

                    int height = bitmapPicture.getHeight();
                    int width = bitmapPicture.getWidth();

                    int borderHeight = 0;
                    int borderWidth = 0;

                    // Center-crops to a square by trimming the longer side equally. For example,
                    // 4000x3000 gives borderWidth (4000 - 3000) / 2 = 500, so a 3000x3000 region
                    // starting at x = 500 is kept. An odd difference loses one extra pixel from
                    // the long side.
                    if (bitmapPicture.getWidth() > bitmapPicture.getHeight()) {

                        //square by width
                        borderWidth = (width - height) / 2;
                    } else {
                        //square by height
                        borderHeight = (height - width) / 2;
                    }

                    bitmapPicture = Bitmap.createBitmap(bitmapPicture, borderWidth, borderHeight,
                            width - borderWidth * 2, height - borderHeight * 2);

                    // The square is scaled to 1000x1000 only when it is wider than 1000. Smaller
                    // squares keep their size.
                    int newHeight = 1000;
                    int newWidth = 1000;

                    if (bitmapPicture.getWidth() > newWidth)
                        bitmapPicture = Bitmap.createScaledBitmap(bitmapPicture, newWidth, newHeight, false);

                    // Rotates by the sensor orientation so the image is shown upright. For
                    // example, an orientation of 90 turns the square a quarter turn.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);

                    bitmapPicture = android.graphics.Bitmap.createBitmap(bitmapPicture, 0, 0,
                            bitmapPicture.getWidth(), bitmapPicture.getHeight(), matrix, false);

                    // The main view gets the full square. The thumbnails receive a 150x150 copy,
                    // which is enough for 70 dp previews.
                    gpuImageView.getGPUImage().deleteImage();
                    gpuImageView.setImage(bitmapPicture);

                    bitmapPicture = Bitmap.createScaledBitmap(bitmapPicture, 150, 150, false);
                    for (int i = 0; i < effectsContainer.getChildCount(); i++) {
                        View view = effectsContainer.getChildAt(i).findViewWithTag("GPU");
                        if (view != null) {
                            GPUImageView gpuImageView = (GPUImageView) view;
                            gpuImageView.getGPUImage().deleteImage();
                            gpuImageView.setImage(bitmapPicture);
                        }
                    }

                    gpuImageView.setVisibility(View.VISIBLE);
                    effectsBar.setVisibility(View.VISIBLE);
                    surfaceView.setVisibility(View.GONE);
                    cameraActionsBar.setVisibility(View.GONE);
                    imageActionsBar.setVisibility(View.VISIBLE);
                    takeOptions.setVisibility(View.GONE);
                }
            });
        } catch (RuntimeException e) {
            Log.e("TAG", "Error taking shot: ", e);
        }
    }

    /**
     * A null filter is ignored. requestRender redraws the main view with the new filter.
     */
    private void applyFilter(GPUImageFilter filter) {
        if (filter != null) {
            currentFilter = filter;
            gpuImageView.setFilter(currentFilter);
            gpuImageView.requestRender();
        }
    }

    /**
     * Does nothing when no camera is open or the device reports no flash feature. A null list of
     * supported modes is treated as empty, which ends in the default branch and sets off.
     */
    private void toggleFlash() {
        if (camera != null) {
            PackageManager pm = getPackageManager();

            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Camera.Parameters params = camera.getParameters();
                List<String> supportedModes = params.getSupportedFlashModes();
                if (supportedModes == null) {
                    supportedModes = new ArrayList<>();
                }

                int drawableId = R.drawable.ic_flash_off;

                // cycles auto -> on -> off -> auto, skipping unsupported modes
                switch (flashMode) {
                    // Cases deliberately fall through when the next mode is unsupported. For
                    // example, with only off and on supported, off skips auto and moves to on, and
                    // on moves to off. When nothing matches, default sets off. drawableId already
                    // defaults to the flash-off icon, so the off branches leave the icon unset and
                    // it stays off.
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        if (supportedModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            flashMode = Camera.Parameters.FLASH_MODE_ON;
                            drawableId = R.drawable.ic_flash_on;
                            break;
                        }
                    case Camera.Parameters.FLASH_MODE_ON:
                        if (supportedModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            flashMode = Camera.Parameters.FLASH_MODE_OFF;
                            break;
                        }
                    case Camera.Parameters.FLASH_MODE_OFF:
                        if (supportedModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                            drawableId = R.drawable.ic_flash_auto;
                            break;
                        }
                        if (supportedModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            flashMode = Camera.Parameters.FLASH_MODE_ON;
                            drawableId = R.drawable.ic_flash_on;
                            break;
                        }
                    default:
                        flashMode = Camera.Parameters.FLASH_MODE_OFF;
                }

                flashIcon.setImageDrawable(getResources().getDrawable(drawableId));

                params.setFlashMode(flashMode);
                camera.setParameters(params);
            }
        }
    }

    /**
     * Picks the preview size. The first pass keeps only sizes whose width/height ratio is within
     * 0.1 of height/width, choosing the one whose height is closest to the height passed in. If
     * none qualifies, the second pass picks the closest height among all sizes. A width of 0 makes
     * targetRatio infinite or NaN, so the fallback pass decides.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> choices, int width, int height) {
        double targetRatio = (double) height / width;

        if (choices == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : choices) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.1)
                continue;
            // For example, a target height of 1920 and a 1920x1080 size give a difference of 840.
            // Ties keep the earlier size because the comparison is strict.
            if (Math.abs(size.height - height) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - height);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : choices) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }
        return optimalSize;
    }

    /**
     * If Camera.open throws, the error is logged and the method returns before configuring
     * anything, leaving the camera field unchanged.
     */
    private void openCamera() {
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e("SelectAvatar", "Open Camera exc: ", e);
            return;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // A front camera's display orientation is shifted by 180 degrees, so an orientation of 270
        // becomes 90. A back camera uses its orientation as is.
        int rotation = info.orientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            rotation = (info.orientation + 180) % 360;
        else
            rotation = info.orientation % 360;

        camera.setDisplayOrientation(rotation);

        Camera.Parameters params = camera.getParameters();

        List<Camera.Size> sizeList = params.getSupportedPictureSizes();

        // Takes the last entry of the supported picture sizes, in whatever order the camera
        // reports them.
        Camera.Size bestSize = sizeList.get(sizeList.size() - 1);

        params.setPictureSize(bestSize.width, bestSize.height);

        List<String> supportedFocusModes = params.getSupportedFocusModes();

        // The capture button checks for this focus mode to decide whether to skip autofocus.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        PackageManager pm = getPackageManager();

        // Keeps the current flash mode only if the new camera supports it. Otherwise the mode and
        // the icon are reset to off.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (params.getSupportedFlashModes() == null ||
                    !params.getSupportedFlashModes().contains(flashMode)) {

                //reset
                flashMode = Camera.Parameters.FLASH_MODE_OFF;

                flashIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
            } else
                params.setFlashMode(flashMode);
        } else {
            //reset
            flashMode = Camera.Parameters.FLASH_MODE_OFF;
            flashIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
        }

        final List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        // Uses the surface view's current size, which is available here because openCamera runs
        // once the surface exists.
        Camera.Size size = chooseOptimalSize(sizes, surfaceView.getWidth(), surfaceView.getHeight());

        // size is the result of chooseOptimalSize, which returns null when the camera reports no
        // preview sizes.
        params.setPreviewSize(size.width, size.height);

        camera.setParameters(params);

        // The preview starts on the holder registered in onCreate. Errors are logged, and the
        // camera stays open.
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("SelectAvatar", "surfaceCreated exc: ", e);
        }
    }

    /**
     * Opens the camera every time the preview surface is created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Log.e("SelectAvatar", "surfaceCreated");
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // When the surface changes, the preview is stopped and restarted on the holder. Exceptions
        // are swallowed, including the NullPointerException thrown when no camera is open.
        if (surfaceHolder.getSurface() == null) {
            return;
        }

        try {
            camera.stopPreview();
        } catch (Exception e) {
        }

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
        }
    }

    /**
     * Releases the camera when the activity pauses and sets the field to null, which makes the
     * flash and capture buttons do nothing until a camera is opened again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Same release as in onPause. The null check means that whichever of the two runs second does
     * nothing.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Pairs a label with the filter used on the main view and a separate filter instance used for
     * that option's thumbnail.
     */
    private class FilterOption {
        private GPUImageFilter filter;
        private GPUImageFilter thumbnailFilter;
        private String label;

        private FilterOption(String label, GPUImageFilter filter, GPUImageFilter thumbnailFilter) {
            this.filter = filter;
            this.thumbnailFilter = thumbnailFilter;
            this.label = label;
        }

        public GPUImageFilter getFilter() {
            return filter;
        }

        public GPUImageFilter getThumbnailFilter() {
            return thumbnailFilter;
        }

        public String getLabel() {
            return label;
        }
    }
}
