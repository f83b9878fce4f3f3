package com.ixledor.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;

/**
 * A small on/off switch: a rounded track with a round button that sits on the left when
 * unchecked and on the right when checked. A tap is handed to the parent row (whose click
 * listener stores the setting and calls {@link #setChecked(boolean)}); a held press lets the
 * button be dragged to the other side.
 */
public class SwitchButton extends View {
    // Animation states; SwitchAnimatorListener moves from one to the next when an animation ends.
    private static final int STATE_NONE = 0;
    private static final int STATE_PENDING_DRAG = 1;
    private static final int STATE_DRAGGING = 2;
    private static final int STATE_PENDING_RESET = 3;
    private static final int STATE_PENDING_SETTLE = 4;
    private static final int STATE_SWITCH = 5;

    private static final long MOVE_DURATION_MS = 300;
    private static final long GRAB_DURATION_MS = 150;
    private static final long PENDING_DRAG_DELAY_MS = 100;

    private static final int CHECKED_TRACK_COLOR = 0xFF4CAF50;
    private static final int UNCHECKED_TRACK_COLOR = 0xFFE0E0E0;
    private static final int BUTTON_COLOR = Color.WHITE;
    private static final int BUTTON_OUTLINE_COLOR = 0xFFBDBDBD;
    private static final int CHECKED_LINE_COLOR = Color.WHITE;

    private static final int DEFAULT_WIDTH_DP = 48;
    private static final int DEFAULT_HEIGHT_DP = 28;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private final float strokeWidth;
    private final int touchSlop;

    // What is drawn, and the two ends of the running animation.
    private final ViewState viewState = new ViewState();
    private final ViewState beforeState = new ViewState();
    private final ViewState afterState = new ViewState();
    private final ValueAnimator animator;
    private final SwitchRunnable pendingDragRunnable = new SwitchRunnable(this);

    private int animateState = STATE_NONE;
    // During STATE_SWITCH this still holds the old value; the listener flips it at the end.
    private boolean checkedState;
    private boolean lastBroadcastChecked;

    private float trackRadius;
    private float buttonRadius;
    private float restRadius;
    private float uncheckedX;
    private float checkedX;
    private float centerY;

    private float downX;
    private float dragStartX;
    private boolean movedBeyondSlop;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = dp(1);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addListener(new SwitchAnimatorListener(this));
        animator.addUpdateListener(animation -> {
            viewState.interpolate(beforeState, afterState, animation.getAnimatedFraction());
            invalidate();
        });
        setRestState(viewState, checkedState);
    }

    static int getStateNone(SwitchButton sb) {
        return STATE_NONE;
    }

    static int getStatePendingDrag(SwitchButton sb) {
        return STATE_PENDING_DRAG;
    }

    static int getStateDragging(SwitchButton sb) {
        return STATE_DRAGGING;
    }

    static int getStatePendingReset(SwitchButton sb) {
        return STATE_PENDING_RESET;
    }

    static int getStatePendingSettle(SwitchButton sb) {
        return STATE_PENDING_SETTLE;
    }

    static int getStateSwitch(SwitchButton sb) {
        return STATE_SWITCH;
    }

    static int getAnimateState(SwitchButton sb) {
        return sb.animateState;
    }

    static void setAnimateState(SwitchButton sb, int state) {
        sb.animateState = state;
    }

    static ViewState getViewState(SwitchButton sb) {
        return sb.viewState;
    }

    static float getButtonRadius(SwitchButton sb) {
        return sb.buttonRadius;
    }

    static boolean isInAnimating(SwitchButton sb) {
        return sb.animateState != STATE_NONE;
    }

    static void setCheckedState(SwitchButton sb, boolean checked) {
        sb.checkedState = checked;
    }

    static boolean isCheckedState(SwitchButton sb) {
        return sb.checkedState;
    }

    /** Called by SwitchRunnable when a press has been held: "grab" the button for dragging. */
    static void startPendingDrag(SwitchButton sb) {
        // Keep a ScrollView from stealing the horizontal drag.
        ViewParent parent = sb.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        sb.dragStartX = sb.viewState.buttonX;
        ViewState grabbed = new ViewState();
        grabbed.copyFrom(sb.viewState);
        grabbed.setRadius(sb.buttonRadius);
        grabbed.setCheckedLineColor(0);
        sb.animateTo(STATE_PENDING_DRAG, grabbed, GRAB_DURATION_MS);
    }

    /** Reports a change of the checked state, once per change, as an accessibility event. */
    static void broadcastEvent(SwitchButton sb) {
        if (sb.checkedState != sb.lastBroadcastChecked) {
            sb.lastBroadcastChecked = sb.checkedState;
            sb.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        }
    }

    public void setChecked(boolean checked) {
        if (getWidth() == 0 || !isAttachedToWindow()) {
            // Nothing to animate on screen yet: take the state directly.
            removeCallbacks(pendingDragRunnable);
            stopAnimation();
            checkedState = checked;
            lastBroadcastChecked = checked;
            setRestState(viewState, checked);
            invalidate();
            return;
        }
        // The side the button is resting on or already heading to.
        boolean target = animateState == STATE_SWITCH ? !checkedState : checkedState;
        if (checked == target) {
            invalidate();
            return;
        }
        ViewState end = new ViewState();
        setRestState(end, checked);
        if (checked == checkedState) {
            // Reversing a switch that has not flipped the state yet: go back without flipping.
            animateTo(STATE_PENDING_RESET, end, MOVE_DURATION_MS);
        } else {
            animateTo(STATE_SWITCH, end, MOVE_DURATION_MS);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(dp(DEFAULT_WIDTH_DP)) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(dp(DEFAULT_HEIGHT_DP)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float contentWidth = w - getPaddingLeft() - getPaddingRight();
        float contentHeight = h - getPaddingTop() - getPaddingBottom();
        // The track outline is drawn centred on the rect edge, so keep it inside by a stroke width.
        float trackHeight = Math.max(0f, Math.min(contentHeight, contentWidth) - strokeWidth);
        float trackWidth = Math.max(trackHeight, contentWidth - strokeWidth);
        float left = getPaddingLeft() + (contentWidth - trackWidth) / 2f;
        float top = getPaddingTop() + (contentHeight - trackHeight) / 2f;
        trackRect.set(left, top, left + trackWidth, top + trackHeight);
        trackRadius = trackHeight / 2f;
        centerY = trackRect.centerY();
        // buttonRadius is the grabbed/dragging size; at rest the button is drawn a little smaller.
        buttonRadius = Math.max(0f, trackRadius - strokeWidth * 1.5f);
        restRadius = buttonRadius * 0.85f;
        uncheckedX = trackRect.left + trackRadius;
        checkedX = trackRect.right - trackRadius;
        finishAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(pendingDragRunnable);
        finishAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Track: fill, then a slightly darker outline.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(viewState.trackColor);
        canvas.drawRoundRect(trackRect, trackRadius, trackRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(blend(viewState.trackColor, Color.BLACK, 0.15f));
        canvas.drawRoundRect(trackRect, trackRadius, trackRadius, paint);

        // "On" mark on the left of the track, uncovered when the button moves right.
        if (Color.alpha(viewState.checkedLineColor) != 0) {
            float half = restRadius * 0.45f;
            paint.setColor(viewState.checkedLineColor);
            paint.setStrokeWidth(strokeWidth * 2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(uncheckedX, centerY - half, uncheckedX, centerY + half, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
        }

        // Button: white circle with a grey outline.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BUTTON_COLOR);
        canvas.drawCircle(viewState.buttonX, centerY, viewState.radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(BUTTON_OUTLINE_COLOR);
        canvas.drawCircle(viewState.buttonX, centerY, viewState.radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                movedBeyondSlop = false;
                removeCallbacks(pendingDragRunnable);
                postDelayed(pendingDragRunnable, PENDING_DRAG_DELAY_MS);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    movedBeyondSlop = true;
                }
                if (animateState == STATE_DRAGGING) {
                    float x = dragStartX + event.getX() - downX;
                    viewState.buttonX = Math.max(uncheckedX, Math.min(checkedX, x));
                    viewState.trackColor = blend(UNCHECKED_TRACK_COLOR, CHECKED_TRACK_COLOR, dragFraction());
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(pendingDragRunnable);
                if (onRelease()) {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(pendingDragRunnable);
                // An aborted gesture changes nothing: just put a grabbed button back.
                if (animateState == STATE_PENDING_DRAG || animateState == STATE_DRAGGING) {
                    animateToRest(STATE_PENDING_RESET);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // The row owns the setting: its click listener stores it and calls setChecked.
        ViewParent parent = getParent();
        if (parent instanceof View) {
            handled = ((View) parent).performClick() || handled;
        }
        return handled;
    }

    // Ends the press; returns true when the row should be clicked.
    private boolean onRelease() {
        if (animateState == STATE_DRAGGING && movedBeyondSlop) {
            boolean side = dragFraction() > 0.5f;
            if (side != checkedState) {
                // Dropped on the other side: take that state and settle there; the click lets the
                // row store it (its setChecked then finds the switch already heading there).
                checkedState = side;
                animateToRest(STATE_PENDING_SETTLE);
                return true;
            }
            animateToRest(STATE_PENDING_RESET);
            return false;
        }
        if (animateState == STATE_PENDING_DRAG || animateState == STATE_DRAGGING) {
            animateToRest(STATE_PENDING_RESET);
            // A held press that never moved still counts as a tap.
            return !movedBeyondSlop;
        }
        // A short press: the row's listener flips the setting and calls setChecked.
        return true;
    }

    private float dragFraction() {
        float range = checkedX - uncheckedX;
        return range <= 0f ? (checkedState ? 1f : 0f) : (viewState.buttonX - uncheckedX) / range;
    }

    private void animateToRest(int state) {
        ViewState end = new ViewState();
        setRestState(end, checkedState);
        animateTo(state, end, MOVE_DURATION_MS);
    }

    private void animateTo(int state, ViewState end, long duration) {
        stopAnimation();
        beforeState.copyFrom(viewState);
        afterState.copyFrom(end);
        animateState = state;
        animator.setDuration(duration);
        animator.start();
    }

    // Cancel quietly: with the state set to NONE first, the end callback that cancel() fires
    // does nothing.
    private void stopAnimation() {
        animateState = STATE_NONE;
        animator.cancel();
    }

    // Jump to where the current animation would have ended, with the same effect on the state.
    private void finishAnimation() {
        int state = animateState;
        stopAnimation();
        if (state == STATE_SWITCH) {
            checkedState = !checkedState;
        }
        setRestState(viewState, checkedState);
        invalidate();
        broadcastEvent(this);
    }

    private void setRestState(ViewState state, boolean checked) {
        state.buttonX = checked ? checkedX : uncheckedX;
        state.radius = restRadius;
        state.trackColor = checked ? CHECKED_TRACK_COLOR : UNCHECKED_TRACK_COLOR;
        state.checkedLineColor = checked ? CHECKED_LINE_COLOR : 0;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private static int blend(int from, int to, float fraction) {
        float f = Math.max(0f, Math.min(1f, fraction));
        int a = Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f);
        int r = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f);
        int g = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f);
        int b = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f);
        return Color.argb(a, r, g, b);
    }

    /** What is drawn: button position and size, track colour and the colour of the "on" mark. */
    static final class ViewState {
        private float buttonX;
        private float radius;
        private int trackColor;
        private int checkedLineColor;

        void setCheckedLineColor(int color) {
            checkedLineColor = color;
        }

        void setRadius(float radius) {
            this.radius = radius;
        }

        private void copyFrom(ViewState other) {
            buttonX = other.buttonX;
            radius = other.radius;
            trackColor = other.trackColor;
            checkedLineColor = other.checkedLineColor;
        }

        private void interpolate(ViewState from, ViewState to, float fraction) {
            buttonX = from.buttonX + (to.buttonX - from.buttonX) * fraction;
            radius = from.radius + (to.radius - from.radius) * fraction;
            trackColor = blend(from.trackColor, to.trackColor, fraction);
            checkedLineColor = blend(from.checkedLineColor, to.checkedLineColor, fraction);
        }
    }
}
