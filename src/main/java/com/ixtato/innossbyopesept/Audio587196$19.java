package com.ixtato.innossbyopesept;

import android.widget.Toast;

final class Audio587196$19
  implements Runnable
{
  final Audio587196 outer;

  Audio587196$19(Audio587196 paramAudio587196)
  {
    this.outer = paramAudio587196;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Closes dialog 3 and shows a long toast (duration 1) in place of track info.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
