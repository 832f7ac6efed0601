package jp.widget.matrix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A stand-in for the jp.widget.matrix MatrixImageView library view, which no registry serves: an
 * ImageView drawn through the Matrix {@code matrix}. One finger pans the image, two fingers zoom
 * it about their midpoint and, while {@code freeRotate} is on, turn it with them.
 * {@code currentScale} is the zoom relative to the last reset of the matrix.
 */
public class MatrixImageView extends ImageView {
    protected Matrix matrix = new Matrix();
    protected float currentScale = 1F;
    protected boolean freeRotate = false;

    private static final int NONE = 0, DRAG = 1, ZOOM = 2;
    private int mode = NONE;
    private final Matrix startMatrix = new Matrix();
    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    private float startDistance, startAngle, startScale;

    public MatrixImageView(final Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public MatrixImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public MatrixImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Changes made to matrix since the last frame take effect here.
        setImageMatrix(matrix);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            startMatrix.set(matrix);
            start.set(event.getX(), event.getY());
            mode = DRAG;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            startDistance = distance(event);
            if (startDistance > 10F) {
                startMatrix.set(matrix);
                startAngle = angle(event);
                startScale = currentScale;
                mid.set((event.getX(0) + event.getX(1)) / 2F, (event.getY(0) + event.getY(1)) / 2F);
                mode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {
                matrix.set(startMatrix);
                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
            } else if (mode == ZOOM && event.getPointerCount() >= 2) {
                final float scale = distance(event) / startDistance;
                matrix.set(startMatrix);
                matrix.postScale(scale, scale, mid.x, mid.y);
                if (freeRotate) {
                    matrix.postRotate(angle(event) - startAngle, mid.x, mid.y);
                }
                currentScale = startScale * scale;
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            performClick();
            mode = NONE;
            break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            mode = NONE;
            break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static float distance(final MotionEvent event) {
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static float angle(final MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
