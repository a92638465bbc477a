package com.fenbevan.getapp.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout that, when its own area is tapped, lays a hover view over its content on a blurred
 * copy of that content. The hover's children named in addAppearAnimator animate in; on
 * dismissHover, or a tap on the hover outside its buttons, those in addDisappearAnimator animate
 * out and the hover is removed.
 */
public class BlurLayout extends FrameLayout {

    private static final long DURATION = 400;
    private static final int BLUR_DOWNSCALE = 8;

    private View hoverView;
    private ImageView blurView;
    private boolean hoverShown;
    private final List<Animator> appearAnimators = new ArrayList<>();
    private final List<Animator> disappearAnimators = new ArrayList<>();

    /**
     * One child of the hover and the animation it plays.
     */
    private static class Animator {
        final View hover;
        final int childId;
        final Techniques technique;

        Animator(View hover, int childId, Techniques technique) {
            this.hover = hover;
            this.childId = childId;
            this.technique = technique;
        }
    }

    public BlurLayout(Context context) {
        super(context);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHoverView(View hover) {
        hoverView = hover;
        hoverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissHover();
            }
        });
    }

    public void addAppearAnimator(View hover, int childId, Techniques technique) {
        appearAnimators.add(new Animator(hover, childId, technique));
    }

    public void addDisappearAnimator(View hover, int childId, Techniques technique) {
        disappearAnimators.add(new Animator(hover, childId, technique));
    }

    /**
     * A tap that no child took shows the hover.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            showHover();
        }
        return hoverView != null;
    }

    private void showHover() {
        // A hover still fading out is still attached and can't be added again yet.
        if (hoverView == null || hoverView.getParent() != null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        hoverShown = true;
        // A small snapshot stretched back to full size with filtering reads as a blur.
        Bitmap snapshot = Bitmap.createBitmap(Math.max(1, getWidth() / BLUR_DOWNSCALE),
                Math.max(1, getHeight() / BLUR_DOWNSCALE), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        canvas.scale(1f / BLUR_DOWNSCALE, 1f / BLUR_DOWNSCALE);
        draw(canvas);
        blurView = new ImageView(getContext());
        blurView.setScaleType(ImageView.ScaleType.FIT_XY);
        blurView.setImageDrawable(new BitmapDrawable(getResources(), snapshot));
        addView(blurView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(hoverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        play(appearAnimators);
    }

    public void dismissHover() {
        if (!hoverShown) {
            return;
        }
        hoverShown = false;
        play(disappearAnimators);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                removeView(hoverView);
                removeView(blurView);
            }
        }, disappearAnimators.isEmpty() ? 0 : DURATION);
    }

    private static void play(List<Animator> animators) {
        for (Animator animator : animators) {
            View child = animator.hover.findViewById(animator.childId);
            if (child != null) {
                YoYo.with(animator.technique).duration(DURATION).playOn(child);
            }
        }
    }
}
