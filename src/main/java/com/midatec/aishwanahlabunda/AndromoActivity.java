/*
 * Common base of the screens. onCreate lets the subclass build its views through the abstract
 * setContentView. It then shows the toolbar's up arrow or hides the bar, according to the
 * subclass's answers. onPostCreate hands the subclass the theme's primary colour and queues
 * onDelayedAdLoad on the main thread. Subclasses therefore override these hooks rather than the
 * lifecycle methods.
 */
package com.midatec.aishwanahlabunda;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base activity of the screens: it sets the content view, the toolbar (the action bar) with the
 * screen's title, and calls the screen's hooks once the screen has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  /**
   * Created along with the activity, so it posts to the Looper of the thread that builds the
   * activity.
   */
  private final Handler handler = new Handler();

  /**
   * Tells whether the parent activity of a screen can be reached with the up button.
   */
  public static class ParentChecker {
    /**
     * @param style the style of the up button; every style shows it the same way.
     */
    public boolean isReachable(Activity activity, String style) {
      return (NavUtils.getParentActivityName(activity) != null);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The screens look up their views right after this returns.
    setContentView();

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (isToolbarEnabled()) {
        // The up arrow needs at least one parent class name and a reachable parent; an empty array
        // hides it without asking isParentReachable.
        actionBar.setDisplayHomeAsUpEnabled((getParentClassNamesArray().length != 0) && isParentReachable());
      } else {
        actionBar.hide();
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The screen has inflated its controls by now, so they can take the toolbar's colours.
    onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    // The posted task runs after the current message, once creation has finished; the isFinishing
    // check skips it when the screen was closed in the meantime.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  protected void setToolbarTitle(int stringRes) {
    setTitle(stringRes);
  }

  /**
   * Called once the toolbar's colours are known; -1 means none.
   */
  protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
  }

  public void onDelayedAdLoad() {
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
    return (super.onCreateOptionsMenu(menu));
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();
}
