package qq.abc4apps.esvaudio;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio345472ErrorRunnable implements Runnable {
    private final Audio345472 owner;
    
    Audio345472ErrorRunnable(Audio345472 pOwner) {
        this.owner = pOwner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio345472.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
