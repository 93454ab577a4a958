/*
 * Turns raw one- and two-finger MotionEvents into gesture callbacks for subclasses. touchState
 * holds the mode: 0 idle, 1 one finger down, 2 pinching. One finger reports press, moves and drag
 * deltas, a swipe each time it travels more than tapSlop past the last swipe point, and a tap when
 * lifted quickly near where it went down. A second finger switches to pinch, which maps the change
 * in finger spread to a scale in 0..1. Callback errors are logged and the event still counts as
 * consumed.
 */
package veltanor.alexey.pribcess_multi_race;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public abstract class TouchControl implements View.OnTouchListener{
    public int tapSlop = 0;
    long pressTime;
    int touchState = 0;
    /**
     * When locked, once a swipe fires no further drag or swipe is reported until the finger lifts.
     */
    public boolean locked;
    public boolean swiped;
    /**
     * Scale at the start of a pinch; each new pinch starts from the last scale.
     */
    private float baseScale = 0.5f;
    public float scale = baseScale;
    /**
     * Finger spread at the moment the second finger went down.
     */
    float pinchDistance = 1.0f;

    public PointF downPoint = new PointF();
    public PointF lastPoint = new PointF();
    public PointF prevPoint = new PointF();

    public abstract void onReleased(float x, float y);

    public abstract void onVerticalSwipe(boolean up);

    public abstract void onDiagonalSwipe(boolean leftToRight, boolean up);

    public abstract void onHorizontalSwipe(boolean leftToRight);

    public abstract void onPinch(float scale);

    public abstract void onDrag(float dx, float dy);

    public abstract void onMove(float x, float y);

    public abstract void onTap(float x, float y);

    public abstract void onPressed(float x, float y);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // Masking strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
            // finger.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    onPressed(event.getX(), event.getY());

                    downPoint.set(event.getX(), event.getY());
                    lastPoint.set(event.getX(), event.getY());
                    touchState = 1;
                    pressTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    onReleased(event.getX(), event.getY());
                    swiped = false;
                    int xDiff = (int) Math.abs(event.getX() - downPoint.x);
                    int yDiff = (int) Math.abs(event.getY() - downPoint.y);
                    // A tap is under 500 ms and under tapSlop on both axes: with tapSlop 150, a
                    // lift 40 px away after 200 ms is a tap, 160 px away is not.
                    if (System.currentTimeMillis() - pressTime < 500 && xDiff < tapSlop && yDiff < tapSlop) {
                        v.performClick();
                        onTap(event.getX(), event.getY());
                    }
                    // falls through: lifting the last finger also resets the touch state
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting either pinch finger returns to idle, so the finger still down
                    // neither drags nor swipes until a new ACTION_DOWN.
                    touchState = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    onMove(event.getX(), event.getY());
                    if (touchState == 1) {
                        if (locked && swiped) {
                            return true;
                        }
                        // Measured from lastPoint, which moves only when a swipe fires, so a slow
                        // steady drag gives one swipe per tapSlop of travel.
                        float xDiffF = lastPoint.x - event.getX();
                        float yDiffF = lastPoint.y - event.getY();
                        // The drag delta is taken from the previous event, apart from swipe
                        // detection.
                        onDrag(event.getX() - prevPoint.x, event.getY() - prevPoint.y);
                        if (Math.abs(xDiffF) > tapSlop) {
                            swiped = true;
                            // Diagonal when the other axis also moved past 0.7 of tapSlop; xDiffF
                            // < 0 means the finger moved right, yDiffF > 0 means it moved up.
                            if (Math.abs(yDiffF) > tapSlop * 0.7f) {
                                Log.i("MyTouchControl", "diagonal Swipe");
                                onDiagonalSwipe(xDiffF < 0 ,yDiffF > 0);
                            } else if (xDiffF < 0) {
                                Log.i("MyTouchControl", "Swipe Left to Right");
                                onHorizontalSwipe(true);
                            } else {
                                Log.i("MyTouchControl", "Swipe Right to Left");
                                onHorizontalSwipe(false);
                            }
                            // Only the swiped axis is reset, so travel on the other axis keeps
                            // adding up.
                            lastPoint.x = event.getX();
                        } else if (Math.abs(yDiffF) > tapSlop) {
                            swiped = true;
                            if (Math.abs(xDiffF) > tapSlop * 0.7f) {
                                Log.i("MyTouchControl", "diagonal Swipe");
                                onDiagonalSwipe(xDiffF < 0 ,yDiffF > 0);
                            } else if (yDiffF < 0) {
                                Log.i("MyTouchControl", "Swipe Top to Bottom");
                                onVerticalSwipe(false);
                            } else {
                                Log.i("MyTouchControl", "Swipe Bottom to Top");
                                onVerticalSwipe(true);
                            }
                            lastPoint.y = event.getY();
                        }
                    } else if (touchState == 2) {
                        float distance = pinchSpan(event);
                        // Spreads of 10 px or less are ignored.
                        if (distance > 10) {
                            // Wider fingers give a smaller scale: with baseScale 0.5 and a start
                            // spread of 200, a spread of 300 gives 0.5 + (1 - 1.5) = 0, and 100
                            // gives 1.0.
                            float scale = Math.min(1, Math.max(0, baseScale + (1f - distance / pinchDistance)));
                            this.scale = scale;
                            onPinch(scale);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    pinchDistance = pinchSpan(event);
                    // A pinch starts only with the fingers more than 10 px apart; otherwise
                    // touchState stays as it was.
                    if (pinchDistance > 10) {
                        baseScale = scale;
                        touchState = 2;
                    }
                    break;
            }
            // prevPoint follows the first pointer on every action, so drag deltas are relative to
            // the last event of any kind.
            prevPoint.x = event.getX();
            prevPoint.y = event.getY();
            return true;
        }
        catch (Throwable throwable){
            MyApplication.getInstance().getLogger().logExceptionInThread(throwable, "TouchControl");
            return true;
        }
    }

    private float pinchSpan(MotionEvent event) {
        // Uses pointers 0 and 1 only; further fingers do not count.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
