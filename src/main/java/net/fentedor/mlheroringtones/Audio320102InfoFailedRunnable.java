package net.fentedor.mlheroringtones;

import android.widget.Toast;

final class Audio320102InfoFailedRunnable implements Runnable
{
    final Audio320102 owner;

    Audio320102InfoFailedRunnable(Audio320102 audio1)
    {
        owner = audio1;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, net.fentedor.mlheroringtones.R.string.unable_to_get_track_info, 1).show();
    }
}
