/*
 * Provides the base for the app's screens and fixes the order of their setup steps. onCreate first
 * calls the subclass's content-view hook, then either shows Up or hides the action bar, based on
 * the toolbar and parent hooks. onPostCreate reports the bar's colours to the subclass and then
 * posts the ad hook to the decor view. Choosing Up in the options menu starts the first parent
 * class by name and finishes this screen. Subclasses supply every flag and the parent list through
 * the abstract methods.
 */
package com.pelvitix.monlaferte;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base. Its onCreate sets the screen's content view through the setContentView() hook
 * and sets up the action bar; once the screen's own onCreate has run, it hands the action bar's
 * colours to onToolbarSwatchReady and then posts onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screen can be reached: only under the theme of the given name.
     */
    public static class ThemeResolver {

        /**
         * Reads the theme resource declared for this activity's own component and compares that
         * resource's entry name with themeName, ignoring case. A component that declares no theme
         * reports 0, which is never reachable.
         */
        public boolean isReachable(Activity activity, String themeName) {
            try {
                int theme = activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return (theme != 0)
                        && activity.getResources().getResourceEntryName(theme).equalsIgnoreCase(themeName);
            } catch (PackageManager.NameNotFoundException e) {
                // A component the package manager cannot find counts as unreachable, so the screen
                // simply shows no Up arrow instead of failing.
                return false;
            }
        }
    }

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the screens Up leads to, the first one first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Gets the action bar's background and title colours once the screen's controls exist; -1
     * stands for none (no action bar).
     */
    protected abstract void onToolbarSwatchReady(int toolbarBackRgb, int textTitleRgb);

    /** Called by the base when ads may load, after the screen is laid out. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set here, before the action bar is read. A subclass that calls
        // super.onCreate first therefore already has its layout when it starts looking up views.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is shown only when the subclass reports its parent as reachable. A screen
                // with the toolbar disabled has its bar hidden, and that later makes onPostCreate
                // report -1 colours.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // isShowing is false for a bar that onCreate hid, so screens with the toolbar disabled
        // receive the -1 pair even though the bar object exists.
        if ((actionBar != null) && actionBar.isShowing()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.getForegroundColor(actionBar.getThemedContext()));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
        // Posting to the decor view makes the ad hook run on a later pass of the main thread, not
        // inside onPostCreate. The subclass's onCreate and the swatch call have both finished by
        // then.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * The base adds no items of its own; the flag (false from every screen) changes nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up always opens the first class name from the array and finishes this screen, so the
            // back stack is not used. An empty array throws ArrayIndexOutOfBoundsException.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
