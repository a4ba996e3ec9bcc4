package qq.abc4apps.esvaudio;

/**
 * Passes a loaded track-detail result on to the owning Audio345466.
 */
final class Audio345466TrackInfoListener implements ItemLoadTask.Listener {
    private final Audio345466 owner;
    private final AudioItem item;
    
    Audio345466TrackInfoListener (Audio345466 pOwner, AudioItem pItem) {
        owner = pOwner;
        item = pItem;
    }

    @Override
    public final void onLoaded(TrackInfo ti) {
        owner.showTrackInfo(item, ti);
    }
    
    @Override
    public final void onFailure(String s, int i) {
        // Only failure codes -3 and -1 keep the string; other codes are dropped.
        if (i == -3 || i == -1) {
            owner.lastFailedUrl = s;
        }
    }
}
