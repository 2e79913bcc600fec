/*
 * Runnable holding only the Audio320092 screen. Its run reports a failed track-info lookup with
 * the unable_to_get_track_info string resource.
 */
package net.fentedor.mlheroringtones;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast reporting the failure.
 */
final class Audio320092InfoFailedRunnable implements Runnable { final Audio320092 audio;
  Audio320092InfoFailedRunnable(Audio320092 screen) { audio = screen; }
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
