/*
 * Closes an Audio587196 screen's loading dialog and shows a long toast; pendingItem, trackInfoTask
 * and the trackInfo fields keep their values.
 */
package com.ixtato.innossbyopesept;

import android.widget.Toast;

final class Audio587196InfoErrorRunnable
  implements Runnable
{
  final Audio587196 outer;

  Audio587196InfoErrorRunnable(Audio587196 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio587199.DIALOG_LOADING_TRACK_INFO);
    // Closes dialog 3 and shows a long toast in place of track info.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
