package qq.abc4apps.esvaudio;

/**
 * Fills the track info dialog from a lookup result; a null result leaves artist, album and year
 * blank.
 */
final class Audio345472TrackInfoCallback implements TrackInfoCallback {
    private final Audio345472 owner;
    private final AudioItem item;
    
    Audio345472TrackInfoCallback(Audio345472 pOwner, AudioItem audioitem) {
        this.owner = pOwner;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.owner.removeDialog(Audio345472.DIALOG_PROGRESS);
        // Fields are reset and refilled, then the views update, before the info dialog opens.
        this.owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The lookup task is dismissed before the info dialog opens.
        owner.dismissTrackInfoTask();
        owner.showDialog(Audio345472.DIALOG_TRACK_INFO);
    }
}
