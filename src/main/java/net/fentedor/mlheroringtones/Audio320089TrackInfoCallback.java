/*
 * Callback bound to one Audio320089 screen and one item that presents the result of a track
 * metadata lookup. It resets and refills the screen's shared trackInfo fields and then replaces
 * dialog 3 with dialog 2. Because the fields are filled first, dialog 2 is opened only after they
 * hold this item's values.
 */
package net.fentedor.mlheroringtones;

final class Audio320089TrackInfoCallback
implements TrackInfoCallback {
    final Audio320089 audio;
    final AudioItem item;

    Audio320089TrackInfoCallback(Audio320089 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The title and description always come from the item. Artist, album and year come from
        // trackInfo, or are blank when it is null.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, so nothing from an earlier item is shown.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        // showingTrackInfo is set before showDialog(2), so the flag is already true when the
        // dialog is created.
        this.audio.showingTrackInfo = true;
        // Views refresh after every field is filled, so they read this item's values; the
        // basic-info runnable refreshes before filling instead.
        this.audio.refreshRingtoneViews();
        this.audio.showDialog(2);
    }
}
