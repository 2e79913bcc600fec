/*
 * Runnable holding only the Audio320097 screen. Its run reports a failed track-info lookup with
 * the unable_to_get_track_info string resource.
 */
package net.fentedor.mlheroringtones;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast reporting the failure.
 */
final class Audio320097InfoFailedRunnable implements Runnable { final Audio320097 audio;
  Audio320097InfoFailedRunnable(Audio320097 screen) { audio = screen; }
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
