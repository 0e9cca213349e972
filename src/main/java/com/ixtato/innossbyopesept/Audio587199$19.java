package com.ixtato.innossbyopesept;

import android.widget.Toast;

final class Audio587199$19
  implements Runnable
{
  final Audio587199 outer;

  Audio587199$19(Audio587199 paramAudio587199)
  {
    this.outer = paramAudio587199;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Closes dialog 3 and shows a long toast (duration 1) in place of track info.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
