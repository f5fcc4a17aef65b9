/*
 * Gives every screen the same setup order: the layout first, then the toolbar lookup, then Up, and
 * after onCreate a theme-colour call with -1 values. Pressing Up asks ParentChecker.findParent for
 * the first usable parent class. A found parent is started with CLEAR_TOP, and this screen then
 * finishes. Subclasses supply the layout and the answers about the toolbar and the parent through
 * the abstract methods.
 */
package com.mivorio.dev137436.app214243;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base screen of the app: sets the content view through {@link #setContentView()}, makes the
 * toolbar the action bar, and shows Up when the parent screen named by
 * {@link #getParentClassNamesArray()} is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * These are fully qualified names, because Class.forName loads them. The first one that loads,
     * is another Activity and is declared in the manifest becomes the parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Toolbar background and title colours; -1 takes them from the theme. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which searches the layout that this call sets.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has finished, so subclasses get the theme-colour case once the views
        // exist.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = ParentChecker.findParent(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // If the parent already runs in this task, CLEAR_TOP closes the screens above it, and
            // finish then removes this one.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether the parent screen of an activity exists and is declared in the manifest. */
    public static class ParentChecker {
        /**
         * Null until the first isReachable call, and afterwards the cached answer for this
         * checker.
         */
        private Boolean reachable;

        public boolean isReachable(Activity activity, String variant) {
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }

        static Class<?> findParent(Activity activity) {
            // The cast requires the activity to be a MivorioActivity.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                        // getActivityInfo throws NameNotFoundException for an activity the
                        // manifest does not declare, and the loop then moves on to the next name.
                        activity.getPackageManager().getActivityInfo(
                            new android.content.ComponentName(activity, parent), 0);
                        return parent;
                    }
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // not this one
                }
            }
            return null;
        }
    }
}
