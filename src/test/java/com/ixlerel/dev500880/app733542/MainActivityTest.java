/*
 * Checks the launcher: its list names the audio and website screens and a click on each starts the
 * matching activity, and Up from the website screen starts the launcher and finishes the screen.
 */
package com.ixlerel.dev500880.app733542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsBothScreensAndOpensEach() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Audio", list.getAdapter().getItem(0));
        assertEquals("Website", list.getAdapter().getItem(1));

        // The click reaches the list's item listener, and the started activity is recorded rather
        // than launched, so getNextStartedActivity returns it.
        shadowOf(list).performItemClick(0);
        Intent audio = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audioplayer_1589186652_89e99fd6e0.class.getName(), audio.getComponent().getClassName());

        shadowOf(list).performItemClick(1);
        Intent website = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Website_1589187010_6d09b88230.class.getName(), website.getComponent().getClassName());
    }

    @Test
    public void upFromAScreenGoesBackToTheLauncher() {
        Website_1589187010_6d09b88230 screen = Robolectric.setupActivity(Website_1589187010_6d09b88230.class);
        // android.R.id.home is the id the platform gives the Up button.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
