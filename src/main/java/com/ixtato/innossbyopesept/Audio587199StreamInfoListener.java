/*
 * Receives a remote lookup's outcome for one item of an Audio587199 screen: a result goes to
 * showTrackInfo, and some failures record the URL.
 */
package com.ixtato.innossbyopesept;

final class Audio587199StreamInfoListener
  implements RemoteInfoTask.Listener
{
  final Audio587199 outer;
  final AudioItem item;

  Audio587199StreamInfoListener(Audio587199 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackResult(ListenerStats stats)
  {
    // The item and stats are passed on unchanged; no dialog is touched here.
    this.outer.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onFailure(String urlFailedToLoad, int reason)
  {
    // Only reasons -3 and -1 fall through to record the URL in lastBad7Html; any other reason
    // leaves it unchanged.
    switch (reason)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastBad7Html = urlFailedToLoad;
  }
}
