/*
 * Forwards ItemLoadTask results for one item to its owner. A loaded TrackInfo goes to
 * showTrackInfo together with that item, and read or parse failures store the failing URL on the
 * owner.
 */
package qq.abc4apps.esvaudio;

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
    public final void onFailure(String url, int code) {
        // Only read and parse failures keep the URL; other codes are dropped.
        if (code == ItemLoadTask.NOT_PARSED || code == ItemLoadTask.NOT_READ) {
            // Each such failure overwrites any URL stored earlier.
            owner.lastFailedUrl = url;
        }
    }
}
