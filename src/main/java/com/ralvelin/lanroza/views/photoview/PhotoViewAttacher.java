/*
 * Gives an ImageView zoom and pan with three matrices. baseMatrix fits the drawable into the
 * padded view, suppMatrix holds the user's zoom and pan, and drawMatrix is their product, which is
 * handed to the view. Touch events reach a ScaleGestureDetector for pinches and a GestureDetector
 * for drags, double taps, taps and long presses through onTouch. Every change to suppMatrix ends
 * in applyMatrix, which pulls the image back to the view edges before drawing. update must run
 * after the drawable or the view size changes, because it resets both matrices.
 */
package com.ralvelin.lanroza.views.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Gives an ImageView pinch and double-tap zoom (1x to 3x) and dragging of the zoomed image. The
 * image is first fitted to the centre of the view. A single tap on the image is reported with its
 * place on the image as fractions (0..1) of its width and height; a long press performs the
 * view's long click.
 */
public class PhotoViewAttacher {
    /**
     * These limits are measured on suppMatrix alone, so 1 means the fitted size.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView view) {
        imageView = view;
        // The MATRIX scale type makes the view draw through setImageMatrix; under any other scale
        // type drawMatrix would be ignored.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the would-be scale and then recomputes the factor. At scale 2.8 with
                // factor 1.25, the target 3.5 is cut to 3, so the factor becomes 3 / 2.8 ≈ 1.07.
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScale() * factor));
                factor = target / getScale();
                // Scaling about the focal point keeps the spot between the fingers fixed on
                // screen.
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the GestureDetector go on to report scrolls and taps
                // for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At 1x the image fits the view, so drags are ignored; during a pinch, the scale
                // detector owns the movement.
                if (getScale() > MIN_SCALE && !scaleDetector.isInProgress()) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated to move the image with the finger.
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles the zoom: any scale below 2 goes to 2, and any scale at or above 2
                // returns to 1, e.g. 2.5 after a pinch goes back to 1.
                float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
                float factor = target / getScale();
                suppMatrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                // Taps in the empty area beside a letterboxed image are not reported. A tap 100 px
                // right of the left edge of a 400 px wide image gives x 0.25.
                if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    photoTapListener.onPhotoTap(imageView, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (imageView.isLongClickable()) {
                    imageView.performLongClick();
                }
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public float getScale() {
        // Reads the x scale only. Every postScale here scales x and y by the same factor, so x
        // stands for both.
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Feeds a touch event of the view to the gesture detectors. */
    public boolean onTouch(View v, MotionEvent ev) {
        ViewParent parent = v.getParent();
        // The parent is told whether to intercept only on the first down, or while more than one
        // pointer is down.
        if (parent != null && (ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getPointerCount() > 1)) {
            // A zoomed image keeps the drag to itself; at 1x the pager may still swipe.
            parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || ev.getPointerCount() > 1);
        }
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        // Always consumes the event, so the view receives the whole gesture.
        return true;
    }

    /** Fits the current drawable to the centre of the view and resets the zoom. */
    public void update() {
        Drawable d = imageView.getDrawable();
        // The usable area leaves out padding.
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        suppMatrix.reset();
        // With no drawable, a drawable of no intrinsic size, or a view not yet laid out, the base
        // matrix stays the identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            // CENTER scales uniformly to fit and then centres. A 1000x500 image in a 500x500 area
            // becomes 500x250, with 125 px above and below.
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Maps the drawable's intrinsic bounds through base then supp to where the image currently
     * lies. Returns null when there is no drawable.
     */
    private RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        // The base fit is applied first, with the user's zoom and pan on top of it.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    /** Keeps the image inside the view (centred where it is smaller) and shows it. */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            float dx = 0, dy = 0;
            // A side no larger than the view is centred: a 400 px wide image in 500 px gets left
            // 50. A larger side is moved only when one of its edges has come inside the view, so
            // no empty gap shows.
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            // The correction goes into suppMatrix itself, so a pan past an edge never persists.
            suppMatrix.postTranslate(dx, dy);
        }
        // Rebuilt after the correction, because suppMatrix may just have changed.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }
}
