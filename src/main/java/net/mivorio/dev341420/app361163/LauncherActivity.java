/*
 * Shows the screens named in a resource array, under their manifest labels, and starts the one
 * tapped. Titles are built in the same order as the class names, so a list position indexes both
 * arrays.
 */
package net.mivorio.dev341420.app361163;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens named by R.array.activity_000_classes by their titles and
 * opens the one tapped. The screens' Up navigation returns here.
 */
public class LauncherActivity extends ListActivity {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                // The title is the activity's label from the package manager. A class name that
                // does not resolve to an activity is shown as it is.
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, classNames[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                titles[i] = classNames[i];
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The tapped position indexes classNames directly, because the adapter was built in the
        // same order.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
