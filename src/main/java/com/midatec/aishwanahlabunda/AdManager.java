/*
 * Ad hooks the screens call: loadContentAd empties the given ad layout and skips a null one, and
 * refresh does nothing, so no ad view is ever added.
 */
package com.midatec.aishwanahlabunda;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ad and leaves the ad
 * slot empty.
 */
public final class AdManager {
  private AdManager() {
  }

  public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.removeAllViews();
    }
  }

  public static void refresh() {
  }
}
