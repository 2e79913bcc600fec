/*
 * Runnable holding only the Audio320102 screen. Its run dismisses dialog 3 and shows a long toast
 * with the unable_to_get_track_info string.
 */
package net.fentedor.mlheroringtones;

import android.widget.Toast;

final class Audio320102InfoFailedRunnable implements Runnable
{
    final Audio320102 owner;

    Audio320102InfoFailedRunnable(Audio320102 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, net.fentedor.mlheroringtones.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
