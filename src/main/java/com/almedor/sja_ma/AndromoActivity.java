package com.almedor.sja_ma;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the content view, puts the layout's toolbar in place of the
 * action bar, offers Up when a parent screen exists, hands the toolbar's colours to the screen
 * and loads the ads a little after the screen first shows.
 */
public abstract class AndromoActivity extends FragmentActivity {

    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler adHandler = new Handler();
    private boolean adLoaded;
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ParentChecker {

        /**
         * True when the activity's parent class names hold a screen other than itself. The style
         * names the navigation look; every style offers Up the same way.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents != null) {
                String prefix = activity.getPackageName() + ".";
                for (String parent : parents) {
                    if (!activity.getClass().getName().equals(prefix + parent)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * The toolbar's background (-1 when it has no plain colour) and text colour, once the screen
     * is built.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = getToolbar();
        if (isToolbarEnabled() && toolbar != null) {
            setActionBar(toolbar);
            if (isParentReachable() && getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = getToolbar();
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            int backgroundColor = background instanceof ColorDrawable
                ? ((ColorDrawable) background).getColor() : -1;
            int themeId = ThemeHelper.getThemeAttr(this, R.attr.toolbar_theme);
            int textColor = themeId != 0
                ? ThemeHelper.getThemeDefaultColor(ThemeHelper.resolveTheme(this, themeId)) : -1;
            onToolbarSwatchReady(backgroundColor, textColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoaded) {
            adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onPause() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Runs once, a moment after the screen first resumes.
     */
    public void onDelayedAdLoad() {
        adLoaded = true;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    /**
     * Finishes building the options menu; detail screens hide its items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideItems) {
        if (hideItems) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }
}
