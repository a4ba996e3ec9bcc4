/*
 * Forwards ItemLoadTask results for one item to its owner. A loaded TrackInfo goes to
 * onTrackInfoReady together with that item, and read or parse failures store the failing URL in
 * lastBadHtml.
 */
package qq.abc4apps.esvaudio;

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
    public final void onFailure(String url, int code) {
        // Only read and parse failures keep the URL; other codes are dropped.
        if (code == ItemLoadTask.NOT_PARSED || code == ItemLoadTask.NOT_READ) {
            // Each such failure overwrites any URL stored earlier.
            owner.lastBadHtml = url;
        }
    }
}
