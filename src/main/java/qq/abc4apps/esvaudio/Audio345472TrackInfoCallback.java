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
        this.owner.removeDialog(3);
        // Fields are reset and refilled, then the views update, before dialog 2 opens.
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
        // The lookup task is dismissed before dialog 2 opens.
        owner.dismissTrackInfoTask();
        owner.showDialog(2);
    }
}
