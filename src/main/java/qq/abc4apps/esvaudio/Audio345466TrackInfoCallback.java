package qq.abc4apps.esvaudio;

/**
 * Fills the track info dialog from a lookup result; a null result leaves artist, album and year
 * blank.
 */
final class Audio345466TrackInfoCallback implements TrackInfoCallback {
    private final Audio345466 owner;
    private final AudioItem item;
    
    Audio345466TrackInfoCallback(Audio345466 audio, AudioItem audioitem) {
        this.owner = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.owner.removeDialog(Audio345466.DIALOG_GETTING_TRACK_INFO);
        // Fields are reset and refilled before the views update, and the views update before
        // the info dialog opens, so it shows this item.
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            this.owner.trackInfoArtist = trackinfo.artist;
            this.owner.trackInfoAlbum = trackinfo.album;
            this.owner.trackInfoYear = trackinfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // The lookup task is dismissed before the info dialog opens.
        this.owner.dismissTrackInfoTask();
        this.owner.showDialog(Audio345466.DIALOG_TRACK_INFO);
    }
}
