/*
 * Base for the app's screens. In onCreate the subclass's setContentView runs first so the toolbar
 * view can be found, and the toolbar becomes the action bar only when the screen enables it.
 * onPostCreate runs after the subclass's own onCreate; it colours the toolbar and passes the
 * colours on through onToolbarSwatchReady. onStart logs a view through Tracker each time the
 * screen becomes visible. onOptionsItemSelected answers the settings entry and the up button, the
 * latter only when isParentReachable says a parent screen exists.
 */
package com.dranolix.songs.amardig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and the toolbar, hands the toolbar colours to the
 * screen, and adds the settings entry to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parent screens is part of this app.
     */
    public static class ParentChecker {
        /**
         * The activity must be an AndromoActivity. The first parent class name that loads answers
         * true; an empty array, or names none of which load, give false.
         */
        public boolean isReachable(Activity activity, String style) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }

    private Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the toolbar colour set's background and text colours, or -1 for each when the
     * theme has no colour set.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

    /**
     * Sets the screen's layout; it runs inside onCreate, before the screen's own onCreate goes on.
     */
    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, because the toolbar is looked up in the layout set
        // here; a layout without one leaves toolbar null.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // The up arrow shows only when a parent is reachable, which matches the home handling
            // in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after the subclass's onCreate, so the views it set up exist when
        // onToolbarSwatchReady is called. The text colour is derived so that it contrasts with the
        // background.
        int colorSet = ScreenUtils.getColorSetId(this, R.attr.toolbar_theme);
        if (colorSet != 0) {
            int background = ScreenUtils.getColorSetBaseColor(this, colorSet);
            if (toolbar != null) {
                toolbar.setBackgroundColor(background);
            }
            onToolbarSwatchReady(background, ScreenUtils.contrastColor(background));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    public void setToolbarTitle(int resId) {
        // With the toolbar disabled or missing there is no action bar, so the title goes to the
        // window instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Adds the settings entry when addSettings is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSettings) {
        if (addSettings) {
            menu.add(Menu.NONE, R.id.menu_settings, Menu.CATEGORY_SECONDARY, R.string.menu_settings);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Without a reachable parent, the home item falls through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
