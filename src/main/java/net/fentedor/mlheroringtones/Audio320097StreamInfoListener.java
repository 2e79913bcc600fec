/*
 * Listener that captures the Audio320097 screen and the item a download was started for.
 * onResponse may record a failing stream URL on the screen, and onResult forwards the result
 * together with that item.
 */
package net.fentedor.mlheroringtones;

import net.fentedor.mlheroringtones.Downloader.DownloadListener;

/**
 * Download listener for one item on the Audio320097 screen. A successful result is passed to
 * showTrackInfo for that same item.
 */
final class Audio320097StreamInfoListener implements DownloadListener { final Audio320097 audio; final AudioItem item;
  Audio320097StreamInfoListener(Audio320097 screen, AudioItem audioItem) { audio = screen; item = audioItem; }
  @Override
  public final void onResponse(String streamUrl, int result) {
    // only error codes -3 and -1 keep the stream URL
    switch (result) { case -3: case -1: audio.lastBadStreamUrl = streamUrl; break; }
  }
  @Override
  public final void onResult(DownloadResult result) { audio.showTrackInfo(item, result); }
}
