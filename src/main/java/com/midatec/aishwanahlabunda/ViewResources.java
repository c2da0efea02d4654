package com.midatec.aishwanahlabunda;

/**
 * The attribute arrays of the app's custom views.
 */
public final class ViewResources {
  private ViewResources() {
  }

  public static final class Styleable {
    /** Flags, height ratio, target view, width ratio: the order AspectRatioImageView reads. */
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleable() {
    }
  }
}
