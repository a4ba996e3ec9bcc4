package qq.abc4apps.esvaudio;

/**
 * Passes a loaded track-detail result on to the owning Audio345472.
 */
final class Audio345472TrackInfoListener implements ItemLoadTask.Listener {
    private final Audio345472 owner;
    private final AudioItem item;
    
    Audio345472TrackInfoListener (Audio345472 pOwner, AudioItem pItem) {
        owner = pOwner;
        item = pItem;
    }

    @Override
    public final void onLoaded(TrackInfo ti) {
        owner.onTrackInfoReady(item, ti);
    }
    
    @Override
    public final void onFailure(String s, int i) {
        // Only failure codes -3 and -1 keep the string; other codes are dropped.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
