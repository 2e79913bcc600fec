/*
 * Runnable that captures an Audio320092 screen and one item. When run, it resets the screen's
 * track-info state, refreshes its views, fills the fields, and sets showingTrackInfo before
 * replacing dialog 3 with dialog 2.
 */
package net.fentedor.mlheroringtones;

/**
 * Shows track details using only the item's title and description, with the other fields left
 * blank.
 */
final class Audio320092BasicInfoRunnable implements Runnable { final Audio320092 audio; final AudioItem item;
  Audio320092BasicInfoRunnable(Audio320092 screen, AudioItem audioItem) { audio = screen; item = audioItem; }
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.refreshRingtoneViews();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
