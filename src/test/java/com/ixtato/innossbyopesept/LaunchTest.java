/*
 * Starts the app as a launcher would. It resolves the package's MAIN/LAUNCHER activity, sets it up
 * with the launcher intent and lets the Host run the services the screen starts. It then prints
 * and checks the title, each laid-out row's title and the player's three control texts, destroying
 * the screen before closing the host.
 */
package com.ixtato.innossbyopesept;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a phone's launcher does and prints what its first screen shows:
 * mvn -B test -Dtest=LaunchTest
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    @SuppressWarnings("unchecked")
    public void theLauncherOpensTheFirstSectionWithItsTracksAndIdleControls() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // resolveActivity finds the activity in this package whose manifest filter matches MAIN
        // with the LAUNCHER category.
        ResolveInfo found = host.app.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(found.activityInfo.name);

        // setup() takes the screen through create, start, postCreate and resume, and makes it
        // visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, launcher.setClassName(host.app, found.activityInfo.name)).setup();
        Activity screen = controller.get();
        host.runStartedServices();

        StringBuilder shown = new StringBuilder("Title: " + screen.getTitle() + "\n");
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children.
        for (int i = 0; i < rows.getChildCount(); i++)
            shown.append("Row: ").append(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText()).append('\n');
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total})
            shown.append("Controls: ").append(((TextView) screen.findViewById(id)).getText()).append('\n');
        // The output is printed before the assertion, so a run shows the screen even when the
        // check fails.
        System.out.print(shown);
        controller.pause().stop().destroy();
        host.close();

        // Audio587196 is the screen the launcher opens.
        assertEquals(Audio587196.class, screenClass);
        assertEquals("Title: Tones\nRow: Tone\nRow: Chime\nRow: Live radio\n"
                     + "Controls: No track selected\nControls: 0:00\nControls: 0:00\n", shown.toString());
    }
}
