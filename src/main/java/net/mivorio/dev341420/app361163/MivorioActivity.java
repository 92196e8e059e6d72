/*
 * Base activity for the app's screens that ties the abstract hooks into the lifecycle. onCreate
 * calls super, then the subclass's setContentView, then sets up the support action bar from
 * isToolbarEnabled and isParentReachable. onPostCreate reports that there is no toolbar swatch.
 * onOptionsItemSelected turns the Up button into a return to LauncherActivity.
 */
package net.mivorio.dev341420.app361163;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: onCreate lets the screen set its content view and sets up the action bar
 * (Up to the launcher when the screen has it as parent); the screen's views exist when onCreate
 * returns, and onToolbarSwatchReady follows in onPostCreate.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether an activity can go Up to its parent, the launcher, in the given UI flavour. */
    public static class ParentChecker {
        /** True in the app's one UI flavour, "material", when the launcher lists the activity. */
        public boolean isReachable(Activity activity, String flavour) {
            // The cast is reached only after instanceof succeeds. The launcher's array must hold
            // the runtime class's fully qualified name, so a subclass of a listed screen does not
            // match.
            return "material".equals(flavour) && activity instanceof MivorioActivity
                    && Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray())
                            .contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has set up the AppCompat window, so the layout is in place
        // before the action bar is queried below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme gives no action bar; both toolbar settings
        // are then skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow follows the same isParentReachable answer that
                // onOptionsItemSelected checks before acting on a press.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from artwork: -1 = no swatch, and the screen takes its text colour
        // from the toolbar theme.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only for screens whose parent is reachable; any other press falls
        // through to super.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back an existing launcher and removes the screens above it instead
            // of stacking a new one; finish then closes this screen too.
            startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The screen has filled its options menu: it is shown (the screens pass false as flag). */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Returns true whatever the flag.
        return true;
    }

    protected void setToolbarTitle(int res) {
        setTitle(res);
    }

    /** Called with the toolbar colours once the screen's views exist; -1 = none. */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /** Deferred ad load: no ad service is rebuilt, so the base loads nothing. */
    public void onDelayedAdLoad() {
    }

    /** The launcher's list of screens, whose parent it is. */
    public String[] getParentClassNamesArray() {
        // The same array that ParentChecker searches for the activity's class name.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
