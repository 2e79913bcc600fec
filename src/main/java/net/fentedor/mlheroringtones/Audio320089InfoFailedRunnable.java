/*
 * Runnable that, for an Audio320089 screen, dismisses dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.fentedor.mlheroringtones;

import android.widget.Toast;

final class Audio320089InfoFailedRunnable
implements Runnable {
    final Audio320089 audio;

    Audio320089InfoFailedRunnable(Audio320089 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
