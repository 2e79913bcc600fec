/*
 * Lookup callback for one item on an Audio320097 screen. It rebuilds the screen's shared trackInfo
 * fields from the item and the optional TrackInfo, always empties the shoutcast field, sets
 * showingTrackInfo, and opens dialog 2.
 */
package net.fentedor.mlheroringtones;

/**
 * Fills the Audio320097 track details from the fetched info, falling back to the item's own
 * fields.
 */
final class Audio320097TrackInfoCallback implements TrackInfoCallback {
  final Audio320097 audio; final AudioItem item;
  Audio320097TrackInfoCallback(Audio320097 screen, AudioItem audioItem) { audio = screen; item = audioItem; }
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 opens with the new details.
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;
    // If no track info came back, artist, album and year are blanked, while the title and
    // description still show.
    if (info != null) { audio.trackInfoArtist = info.artist; audio.trackInfoAlbum = info.album; audio.trackInfoYear = info.year; }
    else { audio.trackInfoArtist = ""; audio.trackInfoAlbum = ""; audio.trackInfoYear = ""; }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    // The refresh comes after every field is set, so the views read this item's values; the
    // basic-info runnable refreshes first.
    audio.refreshRingtoneViews();
    audio.showDialog(2);
  }
}
