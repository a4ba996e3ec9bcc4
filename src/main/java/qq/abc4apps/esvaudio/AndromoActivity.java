/*
 * Base activity that every screen extends. onCreate asks the subclass for its layout, installs the
 * toolbar as the action bar with Up shown when a parent is reachable, and about a second later
 * calls the onDelayedAdLoad hook unless the screen is closing. Up in the options menu goes through
 * ParentChecker, which picks the first loadable parent class from the subclass's name list and
 * brings that screen back. Subclasses supply the layout, parent names and flags through the
 * abstract methods; the other hooks do nothing here.
 */
package qq.abc4apps.esvaudio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView(), makes the
 * toolbar the action bar and shows Up when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Delay before onDelayedAdLoad runs, so the ad does not hold up the first layout. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Tells whether the activity's parent list names a screen class, other than its own, that is
     * present in the app.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            return getParentClass(activity) != null;
        }

        Class<?> getParentClass(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            // The null check in the loop condition makes a missing list mean no parent, and the
            // screen's own class name is skipped so it never counts as its own parent.
            for (int i = 0; names != null && i < names.length; i++) {
                if (!activity.getClass().getName().equals(names[i])) {
                    try {
                        // The first name that loads wins: for names {A, B} where A is absent from
                        // the app, B's class is returned.
                        return Class.forName(names[i]);
                    } catch (ClassNotFoundException e) {
                        // Not in this app: try the next name.
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup so that R.id.toolbar can be found in the layout the
        // subclass sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // The Handler posts to the main thread's looper, and the isFinishing check skips the load
        // when the screen was closed during the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no swatch of its own: -1 lets the screen take its colors from the theme.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back a parent already in the task and closes the screens above it,
            // and finish removes this one, so Up does not stack a new copy of the parent.
            Intent intent = new Intent(this, new ParentChecker().getParentClass(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            // Without an action bar, when the toolbar is disabled or not in the layout, the window
            // title is set instead.
            setTitle(titleRes);
        }
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
