/*
 * Robolectric tests that take each screen through its full lifecycle and check its toolbar title,
 * its music-control views and whether the Up indicator shows. They also check that Up starts the
 * parent screen and finishes the child. The last test adds an AspectRatioImageView by hand to see
 * how it measures without a matching ancestor.
 */
package qq.abc4apps.esvaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The app shell: each screen opens with its toolbar title and music controls; Up only where a parent is. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    @Before
    public void setUp() {
        // Paired with Host.reset in tearDown, which JUnit runs after every test, even a failing
        // one.
        Host.bindAll();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private static <T extends AppCompatActivity> T open(Class<T> cls) {
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible; Host.settle then runs before any assertion.
        T activity = Robolectric.buildActivity(cls).setup().get();
        Host.settle();
        return activity;
    }

    private static boolean upShown(AppCompatActivity activity) {
        // The Up arrow shows only when the DISPLAY_HOME_AS_UP bit is set in the action bar's
        // display options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void audio345466OpensWithTitleControlsAndNoUp() {
        Audio345466 activity = open(Audio345466.class);
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.music_controls));
        assertNotNull(activity.findViewById(R.id.seekbar));
        assertFalse(upShown(activity));
    }

    @Test
    public void audio345472OpensWithTitleControlsAndUp() {
        Audio345472 activity = open(Audio345472.class);
        assertEquals("Audio Playlist", activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.music_controls));
        assertTrue(upShown(activity));
    }

    @Test
    public void upReturnsToAudio345466() {
        Audio345472 activity = open(Audio345472.class);
        MenuItem up = new RoboMenuItem(android.R.id.home);
        // True means the screen handled Up itself; the test expects it to have started Audio345466
        // and to be finishing.
        assertTrue(activity.onOptionsItemSelected(up));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio345466.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratioImageWithNoSuchAncestorKeepsTheGivenSize() {
        Audio345466 activity = open(Audio345466.class);
        // The seekbar sits inside the layout, not above the image, so parentId names no ancestor;
        // with an exact 100 by 50 spec, the measured width is expected to stay 100 despite
        // widthRatio 0.5.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@id/seekbar").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(image);
        image.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, image.getMeasuredWidth());
    }
}
