/*
 * Builds AspectRatioImageViews from attribute sets that name the adjust flags and, optionally, a
 * ratio target. It gives them drawables with a fixed intrinsic size and checks the measured sizes
 * under exact and at-most specs.
 */
package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
  private static final int EXACTLY = MeasureSpec.EXACTLY;
  private static final int AT_MOST = MeasureSpec.AT_MOST;

  private static AspectRatioImageView view(String adjust, Drawable drawable, String... ratios)
  {
    org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
    if (ratios.length > 0)
    {
      // The ratio attributes always name @id/music_controls as their target, and ratios must hold
      // two values when given.
      attrs.addAttribute(R.attr.ratioTarget, "@id/music_controls").addAttribute(R.attr.widthRatio, ratios[0]).addAttribute(R.attr.heightRatio, ratios[1]);
    }
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
    view.setImageDrawable(drawable);
    return view;
  }

  private static Drawable picture(int width, int height)
  {
    ShapeDrawable drawable = new ShapeDrawable();
    // The intrinsic size sets the ratio; 100x50, used in every test here, is 2:1.
    drawable.setIntrinsicWidth(width);
    drawable.setIntrinsicHeight(height);
    return drawable;
  }

  private static void measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode)
  {
    view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
  }

  @Test
  public void heightFromWidthKeepsTheRatioInsidePadding()
  {
    AspectRatioImageView view = view("heightFromWidth", picture(100, 50));
    view.setPadding(10, 10, 10, 10);
    measure(view, 300, EXACTLY, 500, AT_MOST);
    assertEquals(300, view.getMeasuredWidth());
    // 300 wide minus 20 of padding leaves 280; half of that is 140, and 20 of padding brings it to
    // 160.
    assertEquals(160, view.getMeasuredHeight());
  }

  @Test
  public void widthFromHeight()
  {
    AspectRatioImageView view = view("widthFromHeight", picture(100, 50));
    measure(view, 1000, AT_MOST, 200, EXACTLY);
    // The exact height of 200, doubled, gives a width of 400, within the 1000 allowed.
    assertEquals(400, view.getMeasuredWidth());
    assertEquals(200, view.getMeasuredHeight());
  }

  @Test
  public void bothFlagsFitInsideBothBounds()
  {
    AspectRatioImageView view = view("heightFromWidth|widthFromHeight", picture(100, 50));
    measure(view, 300, AT_MOST, 100, AT_MOST);
    // From the 300 width the height would be 150, over the 100 allowed, so a height of 100 sets
    // the width to 200.
    assertEquals(200, view.getMeasuredWidth());
    assertEquals(100, view.getMeasuredHeight());
  }

  @Test
  public void ancestorWithTheTargetIdCapsTheSize()
  {
    AspectRatioImageView view = view("heightFromWidth", picture(100, 50), "0.5", "1.0");
    FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
    target.setId(R.id.music_controls);
    target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
    target.addView(middle);
    middle.addView(view);
    measure(view, 300, EXACTLY, 500, AT_MOST);
    // The 400x400 target with ratios 0.5 and 1.0 must bring the height down to 100, below the 150
    // the width alone gives.
    assertEquals(100, view.getMeasuredHeight());

    // the same id on a sibling is not an ancestor: no cap, and the search ends at the window
    target.removeView(middle);
    FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    parent.addView(target);
    ((ViewGroup)view.getParent()).removeView(view);
    parent.addView(view);
    // setContentView attaches parent to an activity window, so the upward search has a root to
    // stop at.
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
    measure(view, 300, EXACTLY, 500, AT_MOST);
    // Without the cap, the height follows the 300 width: 150.
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void drawableWithoutIntrinsicSizeMeasuresAsAnImageView()
  {
    AspectRatioImageView view = view("heightFromWidth", new ColorDrawable(0xFF000000));
    // A ColorDrawable reports -1 as its intrinsic size.
    measure(view, 300, EXACTLY, 500, AT_MOST);
    // ImageView's own measure: one pixel for a drawable without a size, not 300 from the ratio
    assertEquals(1, view.getMeasuredHeight());
  }
}
