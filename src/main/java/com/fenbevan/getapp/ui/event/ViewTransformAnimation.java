package com.fenbevan.getapp.ui.event;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/***
 * Emulates view alpha and transform properties through an Animation
 * on devices older than Android 3.0.
 */
public class ViewTransformAnimation extends Animation {
    /**
     * Whether the platform lacks the native view property API
     */
    public static boolean legacyMode;

    static {
        // On API 11 and later legacyMode keeps its default of false, and callers use the native
        // View properties.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            legacyMode = true;
        }
    }

    /**
     * A mapping between View instances & their animation wrapper
     */
    private static final WeakHashMap<View, ViewTransformAnimation> instances =
            new WeakHashMap<View, ViewTransformAnimation>();
    /**
     * A reference to the view which drives this instance
     */
    private final WeakReference<View> viewRef;

    /**
     * Returns the wrapper for the provided view, creating it when needed
     */
    public static ViewTransformAnimation forView(final View view) {
        // The cached wrapper is reused only while it is still the view's animation or the view has
        // none. If another Animation replaced it, a fresh wrapper is made and the earlier alpha
        // and transform values are lost.
        ViewTransformAnimation proxy = instances.get(view);
        Animation anim = view.getAnimation();
        if (proxy == null || anim != proxy && anim != null) {
            proxy = new ViewTransformAnimation(view);
            instances.put(view, proxy);
        } else if (anim == null) {
            // Reattaching the existing wrapper keeps its stored values.
            view.setAnimation(proxy);
        }
        return proxy;
    }

    private ViewTransformAnimation(final View view) {
        // Zero duration with fillAfter keeps the transformation applied after the animation ends,
        // so the values act like static view properties.
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);

        // Held weakly, like the map keys, so the view can be collected. After that, setAlpha does
        // nothing and getTranslationX returns 0.
        this.viewRef = new WeakReference<View>(view);
    }

    /**
     * Apply a specific alpha to the view wrapped by this instance
     */
    public void setAlpha(final float alpha) {
        // Skips the invalidate when the value is unchanged.
        if (this.alpha != alpha) {
            this.alpha = alpha;

            final View view = this.viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    /**
     * The alpha applied to the view wrapped by this instance
     */
    private float alpha = 1.0f;

    /**
     * The camera used to perform 3D animations
     */
    private final Camera camera = new Camera();

    /**
     * The pivot point X coordinate
     */
    private float pivotX;

    /**
     * The pivot point Y coordinate
     */
    private float pivotY;

    /**
     * The X rotation (around the pivot point)
     */
    private float rotationX;

    /**
     * The Y rotation (around the pivot point)
     */
    private float rotationY;

    /**
     * The rotation (around the pivot point)
     */
    private float rotation;

    /**
     * The X scale factor
     */
    private float scaleX = 1;

    /**
     * The Y scale factor
     */
    private float scaleY = 1;

    /**
     * The X translation factor
     */
    private float translationX;

    /**
     * The Y translation factor
     */
    private float translationY;

    /**
     * True when the pivot point has been set manually
     */
    private boolean pivotSet;

    /**
     * @return The view's left position plus the X translation
     */
    public float getTranslationX() {
        final View view = this.viewRef.get();
        if (view != null) {
            // Returns an absolute position, not the raw translation. For example, left 100 plus
            // translation 20 gives 120.
            return view.getLeft() + this.translationX;
        } else {
            return 0;
        }
    }

    private final RectF tempRectF = new RectF();

    private final RectF tempRectF2 = new RectF();

    private final Matrix transformMatrix = new Matrix();

    /**
     * Configures the described transformations of the specified matrix
     */
    private void applyMatrix(final Matrix matrix, final View view) {
        final float width = view.getWidth();
        final float height = view.getHeight();
        // Without a manual pivot the view centre is used. For example, 200x100 gives a pivot of
        // (100, 50).
        final float pivotX = this.pivotSet ? this.pivotX : width / 2;
        final float pivotY = this.pivotSet ? this.pivotY : height / 2;
        final float rotationX = this.rotationX;
        final float rotationY = this.rotationY;
        final float rotation = this.rotation;
        if (rotationX != 0 || rotationY != 0 || rotation != 0) {
            final Camera camera = this.camera;

            // save and restore stop rotations from piling up on the shared camera across frames.
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotation);
            camera.getMatrix(matrix);
            camera.restore();
            // The pre and post translations make the rotation happen around the pivot instead of
            // the top-left corner.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
        final float scaleX = this.scaleX;
        final float scaleY = this.scaleY;
        if (scaleX != 1.0f || scaleY != 1.0f) {
            matrix.postScale(scaleX, scaleY);
            // Moves the scale back around the pivot. With width 200, pivotX 50 and scaleX 1.5, the
            // shift is -(50/200)*(300-200) = -25.
            matrix.postTranslate(-(pivotX / width) * ((scaleX * width) - width), -(pivotY / height) * ((scaleY * height) - height));
        }
        // Translation is applied last, so it is neither scaled nor rotated.
        matrix.postTranslate(this.translationX, this.translationY);
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation transformation) {
        final View view = this.viewRef.get();
        if (view != null) {
            // interpolatedTime is ignored, and the current stored values are applied on every
            // frame.
            transformation.setAlpha(this.alpha);
            applyMatrix(transformation.getMatrix(), view);
        }
    }
}
