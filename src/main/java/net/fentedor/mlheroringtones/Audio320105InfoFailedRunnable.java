/*
 * Runnable holding only an Audio320105 screen, used to report a failed track-info lookup with the
 * unable_to_get_track_info string.
 */
package net.fentedor.mlheroringtones;

import android.widget.Toast;

final class Audio320105InfoFailedRunnable
        implements Runnable {

    Audio320105InfoFailedRunnable(Audio320105 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and reports through a toast that track info is unavailable.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio320105 owner;
}
