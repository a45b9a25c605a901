package com.lormelia.takutDJ;

/**
 * The app's view attributes, as AspectRatioImageView reads them.
 */
final class ViewAttributes
{
  static final class styleable
  {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
