package com.almedor.sja_ma;

import android.widget.Toast;

final class Audio500452$19
  implements Runnable
{
  final Audio500452 activity;

  Audio500452$19(Audio500452 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
