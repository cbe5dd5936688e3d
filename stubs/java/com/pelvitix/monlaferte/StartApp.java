/*
 * Starts the app in its host here, Robolectric, as a launcher would: starts the stand-in server,
 * launches the launcher activity named by -Dscreen (default Audio626964) through AppHost, and prints
 * what the screen shows: its title, the track rows and the state of the player controls.
 *   mvn -q test -Dtest=StartApp [-Dscreen=Audio626964]
 */
package com.pelvitix.monlaferte;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvitix.monlaferte.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/media"));
        server.start();
        AppHost host = new AppHost();
        // The screen class is taken straight from -Dscreen and only checked to be an Activity,
        // whereas a launcher starts only an activity whose manifest entry has the MAIN action and
        // LAUNCHER category.
        Class<? extends Activity> screen = Class.forName("com.pelvitix.monlaferte." + System.getProperty("screen", "Audio626964"))
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        host.run();
        System.out.println(describe(controller.get()));
        // The screen is torn down right after one snapshot, unlike a launcher, which leaves it
        // running until the user moves away.
        controller.pause().stop().destroy();
        host.stop();
        server.stop();
    }

    /** What the screen shows, as text. */
    static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("Screen: ").append(activity.getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append(row.findViewById(R.id.row_play_state).getVisibility() == View.VISIBLE ? "  > " : "    ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
        }
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        text.append("Now: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append("  [").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText())
                .append("]  seek ").append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                .append("  button: ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause");
        return text.toString();
    }
}
