package qq.abc4apps.esvaudio;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio345466ErrorRunnable implements Runnable {
    private final Audio345466 owner;

    Audio345466ErrorRunnable(Audio345466 pOwner) {
        owner = pOwner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio345466.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
