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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
