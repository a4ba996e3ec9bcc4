package qq.abc4apps.esvaudio;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio345466ErrorRunnable implements Runnable {
    private final Audio345466 owner;

    Audio345466ErrorRunnable(Audio345466 pOwner) {
        owner = pOwner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
