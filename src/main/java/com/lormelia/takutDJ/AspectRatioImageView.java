/*
 * Sizes an image view so its drawable keeps its own aspect ratio, optionally limited to a fraction
 * of a chosen ancestor's size. The constructor reads the adjust flags, the ancestor id and the two
 * ratios from XML attributes once. onMeasure then shrinks the available content box by the
 * ancestor limit, computes the adjusted side or sides from the drawable's intrinsic size, and
 * passes EXACTLY specs to ImageView.onMeasure.
 */
package com.lormelia.takutDJ;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  private final boolean adjustWidth, adjustHeight;
  private final int aspectTargetId;
  private final double widthRatio, heightRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The adjust attribute is a bit field: bit value 1 adjusts width, 2 adjusts height, and 3 sets
    // both.
    int aspect = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
    adjustWidth = ((aspect & 1) == 1);
    adjustHeight = ((aspect & 2) == 2);
    // View.NO_ID means no ancestor cap.
    aspectTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);    
    a.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
 
    final int measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int measuredWidthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int measuredHeightSize = MeasureSpec.getSize(heightMeasureSpec);
    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();
    // Starts from the content size inside the padding; only the spec sizes are used, never the
    // modes.
    double finalWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double finalHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
    
    // With both ratios at 1.0 the ancestor limit is skipped, even when a target id is set.
    if ((aspectTargetId != View.NO_ID) &&
        ((widthRatio != 1.0) || (heightRatio != 1.0)))
    {
      View aspectTargetView = null;
      ViewParent vp = getParent();
      
      // Only ancestors are searched, so a sibling or child with the target id is never found. The
      // search stops at the root view, whose parent (the window's) is not a View.
      while (vp instanceof View) {
        if (((View) vp).getId() == aspectTargetId) {
          aspectTargetView = (View) vp;
          break;
        }
        vp = vp.getParent();
      }
      
      if (aspectTargetView != null) {
        final ViewGroup.LayoutParams layoutParams = aspectTargetView.getLayoutParams();
        if (layoutParams != null) {
          double tempWidth = -1.0, tempHeight = -1.0;
          // A positive layout width is a fixed pixel size and wins over the measured width.
          // MATCH_PARENT and WRAP_CONTENT are negative, so those fall back to the measured width.
          // Example: width 400, widthRatio 0.5 and padding 20 give 180.
          if (layoutParams.width > 0)
            tempWidth = (layoutParams.width * widthRatio) - paddingWidth;
          else
            tempWidth = (aspectTargetView.getMeasuredWidth() * widthRatio) - paddingWidth;
          if (layoutParams.height > 0)
            tempHeight = (layoutParams.height * heightRatio) - paddingHeight;
          else
            tempHeight = (aspectTargetView.getMeasuredHeight() * heightRatio) - paddingHeight;
          // The limit only ever narrows the box; a non-positive result, such as from an unmeasured
          // ancestor, leaves it unchanged.
          if (tempWidth > 0.0) {
            if (finalWidth > tempWidth) {
              finalWidth = tempWidth;             
            }
          }
          if (tempHeight > 0.0) {
            if (finalHeight > tempHeight) {
              finalHeight = tempHeight;
            }
          }
        }        
      }            
    }

    Drawable d = getDrawable();
    if (d != null) {
      if (adjustWidth && adjustHeight) {
        double intrinsicWidth = d.getIntrinsicWidth();
        double intrinsicHeight = d.getIntrinsicHeight();
        
        // Drawables without an intrinsic size report zero or negative values, so normal measuring
        // is used instead.
        if ((intrinsicWidth <= 0.0) || (intrinsicHeight <= 0.0)) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
                
        // The smaller scale makes the drawable fit both sides. Example: a 300x200 box and a
        // 100x100 drawable give ratios 3 and 2, so the result is 200x200 plus padding.
        double xRatio = Math.abs(finalWidth / intrinsicWidth);
        double yRatio = Math.abs(finalHeight / intrinsicHeight);
        double ratio = Math.min(xRatio, yRatio);
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
        final int newWidth = (int) ((intrinsicWidth * ratio) + 0.5) + paddingWidth;
        final int newHeight = (int) ((intrinsicHeight * ratio) + 0.5) + paddingHeight;
        super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));        
      }
      else if (adjustWidth) {
        final double origW = d.getIntrinsicWidth();
        if (origW <= 0.0)
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        final double origH = d.getIntrinsicHeight();
        // The width spec stays as given and the height follows from the drawable's shape. Example:
        // finalWidth 300 and a 200x100 drawable give 150 plus the vertical padding.
        final int newHeight = (int) (0.5 + ((finalWidth * origH) / origW)) + paddingHeight;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));        
      }
      else if (adjustHeight) {
        final double origH = d.getIntrinsicHeight();
        if (origH <= 0.0)
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        final double origW = d.getIntrinsicWidth();
        // Mirrors the width case: the height spec stays and the width is derived, e.g. finalHeight
        // 100 and a 200x100 drawable give 200 plus padding.
        final int newWidth = (int) (0.5 + ((finalHeight * origW) / origH)) + paddingWidth;
        super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
      }
      else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
