/*
 * Drives the app under Robolectric as a walkthrough: it sets up MainActivity, prints its title and
 * each entry of its list, then clicks every entry in turn. For each click it builds and sets up
 * the activity that click started, prints that screen's visible views, and pauses, stops and
 * destroys it before the next click. host.settle() runs after each setup and after each teardown.
 */
package com.ixlerel.dev500880.app733542;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as its host: launches the launcher and prints its list, then
 * opens each screen from it and prints what the screen shows. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host host = new Host();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        System.out.println("== " + launcher.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass reads
            // only the intent its own click started.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            ActivityController<? extends Activity> screen = open(intent);
            host.settle();
            print(screen.get());
            screen.pause().stop().destroy();
            host.settle();
        }
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Intent intent) {
        try {
            // The target class is loaded by name from the intent's component; a name not on the
            // classpath ends the run with IllegalStateException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getTitle());
        printViews(screen.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void printViews(View view, String indent) {
        // A hidden or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView and RecyclerView are ViewGroups too, so they are tested before the generic
        // ViewGroup case, which would otherwise walk their children; a TextView with empty text
        // falls through to that case, fails it and prints nothing.
        if (view instanceof WebView) {
            System.out.println(indent + "page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) view;
            // Measuring and laying out at an exact 480 by 800 makes the RecyclerView bind the rows
            // that fit, so they exist as children to print; the count comes from the adapter and
            // can exceed the rows printed below it.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 800);
            int count = recycler.getAdapter() != null ? recycler.getAdapter().getItemCount() : 0;
            System.out.println(indent + "track list: " + count + " tracks");
            for (int i = 0; i < recycler.getChildCount(); i++) {
                printViews(recycler.getChildAt(i), indent + "  ");
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of plain groups keep the same indent; only RecyclerView rows are
                // indented further.
                printViews(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
