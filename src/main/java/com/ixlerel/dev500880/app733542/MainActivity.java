/*
 * Shows a plain list of the two screen titles and, on a tap, starts the activity at the same
 * position in SCREENS.
 */
package com.ixlerel.dev500880.app733542;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's two screens and opens the chosen one. It is the parent that
 * R.array.activity_000_classes names.
 */
public class MainActivity extends ListActivity {

    /**
     * The order must match the titles built in onCreate, because a tap's position indexes this
     * array directly.
     */
    static final Class<?>[] SCREENS = {Audioplayer_1589186652_89e99fd6e0.class, Website_1589187010_6d09b88230.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[] {
                getString(R.string.Audioplayer_1589186652_89e99fd6e0_activity_title),
                getString(R.string.Website_1589187010_6d09b88230_activity_title)}));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The adapter holds two rows, so position is 0 or 1 here.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
