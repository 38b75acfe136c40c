/*
 * Moves, scales and turns one bitmap on screen by keeping a single Matrix that onDraw paints
 * through. On ACTION_DOWN or ACTION_POINTER_DOWN, onTouchEvent copies the live matrix into
 * savedMatrix and records the start point, or the finger spacing, angle and midpoint. Each
 * ACTION_MOVE then rebuilds the matrix from that copy plus the whole offset since the gesture
 * began, so rounding error from earlier moves never builds up. updateimage leaves the matrix
 * alone.
 */
package com.ralnorex.ghostphotomaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * One ghost over the photo. Its bitmap is drawn through the view's own matrix: one finger drags
 * the ghost, two fingers scale it and turn it about their midpoint.
 */
public class SandboxView extends View {
	/**
	 * Only DRAG and ZOOM change the matrix on a move; NONE ignores moves until the next finger
	 * goes down.
	 */
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;

	Bitmap bitmap;
	Matrix matrix = new Matrix();
	/**
	 * Matrix at the start of the current gesture; every move starts again from it.
	 */
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing in pixels and finger angle in degrees, both read when the second finger went
	 * down.
	 */
	float oldDist, oldAngle;
	int mode = NONE;

	public SandboxView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
	}

	// swaps the bitmap, keeping the ghost's place, size and turn
	public void updateimage(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(bitmap, matrix, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The drag is measured from this first touch. For example, a touch at (64,64)
				// followed by a move to (164,114) translates the saved matrix by (100,50).
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Two fingers on the same spot give a spacing of 0, which would divide by zero in
				// the scale below. In that case mode stays DRAG, and the first finger keeps
				// dragging.
				if (oldDist > 0) {
					oldAngle = angle(event);
					mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					// Taking the snapshot again lets the zoom build on any drag already made with
					// one finger.
					savedMatrix.set(matrix);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				} else if (mode == ZOOM && event.getPointerCount() > 1) {
					// Example: fingers at (150,100) and (180,100) give a spacing of 30 and an
					// angle of 0°. Spreading them to (120,100) and (210,100) gives 90/30, a scale
					// of 3 about the midpoint (165,100), and no turn.
					float scale = spacing(event) / oldDist;
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
					matrix.postRotate(angle(event) - oldAngle, mid.x, mid.y);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			// Lifting either finger ends the gesture. The finger left down does not drag until a
			// new ACTION_DOWN arrives.
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;
		}
		// Returning true for every action keeps this view receiving the rest of the gesture's MOVE
		// and UP events.
		return true;
	}

	/**
	 * Only pointers 0 and 1 are read, so a third finger has no effect.
	 */
	private float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private float angle(MotionEvent event) {
		// Gives the angle of the vector from pointer 0 to pointer 1. For example, (30,0) is 0° and
		// (0,30) is 90°.
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
