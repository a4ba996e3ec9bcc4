/*
 * Closes the progress dialog and opens the track info dialog for one item from its title and
 * description alone, blanking the artist, album, year and shoutcast fields. The lookup task is
 * dismissed first, and the views are refreshed before the dialog is shown.
 */
package qq.abc4apps.esvaudio;

final class Audio345466ShowInfoRunnable implements Runnable {
    private final Audio345466 owner;
    private final AudioItem item;
    
    Audio345466ShowInfoRunnable(Audio345466 audio, AudioItem audioitem) {
        this.owner = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio345466.DIALOG_GETTING_TRACK_INFO);
        this.owner.resetTrackInfo();
        this.owner.dismissTrackInfoTask();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is set before showDialog so the owner knows the info dialog is up.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio345466.DIALOG_TRACK_INFO);
    }
}
