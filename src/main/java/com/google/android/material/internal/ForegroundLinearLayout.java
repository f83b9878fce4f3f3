package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

/** A {@link LinearLayoutCompat} that supports setting a foreground drawable and gravity similar to {@link android.widget.FrameLayout} */
public class ForegroundLinearLayout extends LinearLayoutCompat {

  /**
   * Drawn over the content in draw(); its bounds are recomputed only when needsLayout is set.
   */
  private Drawable foreground;
  private final Rect selfBounds = new Rect();
  private final Rect overlayBounds = new Rect();
  /**
   * Defaults to FILL, so the foreground stretches over the whole bounds unless the XML or
   * setForegroundGravity says otherwise.
   */
  private int foregroundGravity = Gravity.FILL;
  /**
   * When true, the foreground covers the whole view; when false, it stays inside the padding.
   */
  protected boolean fillParent = true;

  /** Creates a new instance of this class. */
  public ForegroundLinearLayout(
      Context context,  AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /** Creates a new instance of this class. */
  public ForegroundLinearLayout(
      Context context,  AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
   TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs,
            R.styleable.ForegroundLinearLayout,
        defStyle, 0);
    // An absent attribute keeps the FILL default.
    foregroundGravity =
        a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity,
            foregroundGravity);
    Drawable foreground = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
    if (foreground != null) {
      setForeground(foreground);
    }
     fillParent =
        a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding,
            true);
    // The TypedArray must be recycled after its last read, so this stays after all attribute
    // lookups.
    a.recycle();
  }

  @Override
  public void draw(Canvas canvas) {
    // The content is drawn first, so the foreground lands on top of it.
    super.draw(canvas);

    if (foreground != null) {
      final Drawable foreground = this.foreground;

      // The bounds are recomputed only after a size change or a changed layout, not on every
      // frame.
      if (needsLayout) {
        needsLayout = false;
        Rect selfBounds = this.selfBounds;
        Rect overlayBounds = this.overlayBounds;

        // Bounds are in view-local coordinates. For example, w=200, h=100 and 10px padding on
        // every side give selfBounds (10,10,190,90) when fillParent is false.
        int w = getRight() - getLeft();
        int h = getBottom() - getTop();

        if (fillParent) {
          // Use the entire area of this view.
          selfBounds.set(0, 0, w, h);
        } else {
          // Keep the foreground inside the padding.
          selfBounds.set(
              getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }

        // Places a box of the drawable's intrinsic size inside selfBounds according to the
        // gravity. FILL ignores the intrinsic size and takes all of selfBounds.
        Gravity.apply(
            foregroundGravity,
            foreground.getIntrinsicWidth(),
            foreground.getIntrinsicHeight(),
            selfBounds,
            overlayBounds);
        foreground.setBounds(overlayBounds);
      }

      foreground.draw(canvas);
    }
  }

  @Override
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);

    if (foreground != null) {
      foreground.setHotspot(x, y);
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    if (foreground != null) {
      final Drawable foreground = this.foreground;
      if (foreground != null && foreground.isStateful()) {
        foreground.setState(getDrawableState());
      }
    }
  }

  /**
   * Gets the drawable used to draw on top of the content.
   *
   * @return The drawable.
   */
   @Override
   public Drawable getForeground() { return foreground; }

  /**
   * Returns the gravity used to position or stretch the foreground drawable within this layout.
   *
   * @return The gravity, as defined by {@link Gravity}.
   */
  @Override
  public int getForegroundGravity() {
    return foregroundGravity;
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();

    if (foreground != null) {
      foreground.jumpToCurrentState();
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // OR-assigned so a pending flag from onSizeChanged is not cleared by a later unchanged layout
    // pass.
    needsLayout |= changed;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    needsLayout = true;
  }

  /**
   * Supply a Drawable that is to be rendered on top of all of the content in the view.
   *
   * @param drawable Drawable to be drawn on top of the content.
   */
  @Override
  public void setForeground(Drawable drawable) {
    // Setting the same drawable again does nothing.
    if (foreground != drawable) {
      if (foreground != null) {
        // Detaching the old drawable stops its invalidations and scheduled frames from reaching
        // this view.
        foreground.setCallback(null);
        unscheduleDrawable(foreground);
      }

      foreground = drawable;
      needsLayout = true;

      if (drawable != null) {
        // Without this, a view with no background may skip draw(), and the foreground would never
        // show.
        setWillNotDraw(false);
        drawable.setCallback(this);
        if (drawable.isStateful()) {
          drawable.setState(getDrawableState());
        }
        if (foregroundGravity == Gravity.FILL) {
          Rect padding = new Rect();
          drawable.getPadding(padding);
        }
      } else {
        setWillNotDraw(true);
      }
      requestLayout();
      invalidate();
    }
  }

  /**
   * Describes how the foreground is positioned. Defaults to {@code FILL}.
   *
   * @param foregroundGravity See {@link Gravity}.
   */
  @Override
  public void setForegroundGravity(int foregroundGravity) {
    if (this.foregroundGravity != foregroundGravity) {
      // A gravity missing a horizontal part gets START, and one missing a vertical part gets TOP.
      // For example, CENTER_VERTICAL becomes CENTER_VERTICAL|START.
      if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.START;
      }

      if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.TOP;
      }

      this.foregroundGravity = foregroundGravity;

      if (this.foregroundGravity == Gravity.FILL && foreground != null) {
        Rect padding = new Rect();
        foreground.getPadding(padding);
      }
      requestLayout();
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Accepting the foreground here lets its invalidate and schedule callbacks through to this
    // view.
    return super.verifyDrawable(who) || (who == foreground);
  }

  /**
   * Set by onSizeChanged and onLayout, and cleared by draw() once the bounds are updated.
   */
  boolean needsLayout = false;
}
