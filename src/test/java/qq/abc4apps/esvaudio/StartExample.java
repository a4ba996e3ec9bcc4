/*
 * Finds every launcher activity of this app's own package, then handles each in turn under
 * Robolectric. For each one it builds and sets up the activity, prints the support action bar
 * title and the title and description of each RecyclerView row, and draws the window's decor view
 * into a bitmap saved as a PNG under target. It then pauses, stops and destroys that activity
 * before the next one is opened. Host.bindAll runs once before the loop, and Host.settle runs
 * after each setup, before anything on the screen is read. NATIVE graphics mode lets the draw call
 * produce real pixels.
 */
package qq.abc4apps.esvaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as a host would (`mvn -B test -Dtest=StartExample`). It
 * opens each launcher screen that the manifest declares, prints its title and rows, and writes a
 * picture of it to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        // setPackage limits the query to this application, so launcher activities of other
        // installed packages never appear.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        Host.bindAll();
        for (ResolveInfo screen : screens) {
            // Loads the class named in the manifest; asSubclass throws ClassCastException if that
            // class is not an Activity.
            Class<? extends Activity> cls = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
            Host.settle();
            // The cast and the action bar calls assume every launcher screen is an
            // AppCompatActivity that has a support action bar; otherwise this throws.
            AppCompatActivity activity = (AppCompatActivity) controller.get();
            // For example, display options that include DISPLAY_HOME_AS_UP print "== <title> (Up
            // shown)".
            System.out.println("== " + activity.getSupportActionBar().getTitle()
                    + ((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? " (Up shown)" : ""));
            RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
            // Only the children the RecyclerView has currently laid out are visited, so rows
            // outside the visible area are not printed.
            for (int i = 0; i < recycler.getChildCount(); i++) {
                View row = recycler.getChildAt(i);
                System.out.println("   " + ((TextView) row.findViewById(R.id.title)).getText()
                        + " - " + ((TextView) row.findViewById(R.id.description)).getText());
            }
            View decor = activity.getWindow().getDecorView();
            // createBitmap throws if the decor view has zero width or height, so this relies on
            // setup having measured and laid out the window.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // FileOutputStream creates no directories, so the target folder must already exist;
            // the name comes from the activity's simple class name.
            File png = new File("target", cls.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png.getPath());
            controller.pause().stop().destroy();
        }
    }
}
