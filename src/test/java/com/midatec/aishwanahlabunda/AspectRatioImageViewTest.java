/*
 * Robolectric tests of AspectRatioImageView's measuring. Each test builds the view from an
 * attribute set with the given aspectFlags and widthRatio, a targetView of @id/recycler and a 200
 * × 100 drawable, then checks the measured size it gets for a measure spec.
 */
package com.midatec.aishwanahlabunda;

import static org.junit.Assert.assertEquals;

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
public class AspectRatioImageViewTest {
  private AspectRatioImageView build(String flags, String widthRatio) {
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags)
            .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.targetView, "@id/recycler").build());
    ShapeDrawable image = new ShapeDrawable();
    image.setIntrinsicWidth(200);
    image.setIntrinsicHeight(100);
    view.setImageDrawable(image);
    return (view);
  }

  @Test
  public void keepsTheWidthRatioOfItsImage() {
    AspectRatioImageView view = build("1", "1.0");
    // With flags "1", the exact 300 px width is kept and the height follows the 2:1 image: 300 ×
    // 100 / 200 = 150. The 1000 px AT_MOST height only bounds it.
    view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
    assertEquals(300, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void fitsBothWaysWithinItsShareOfTheTargetAncestor() {
    AspectRatioImageView view = build("3", "0.5");
    FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
    target.setId(R.id.recycler);
    // The ancestor is never measured, so its 400 px width is available only through these layout
    // params. Adding the view makes this FrameLayout its parent and the @id/recycler target.
    target.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
    target.addView(view);
    view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
    // Half of the 400 px ancestor is 200 px wide, so the 2:1 image is 200 x 100.
    assertEquals(200, view.getMeasuredWidth());
    assertEquals(100, view.getMeasuredHeight());
  }
}
