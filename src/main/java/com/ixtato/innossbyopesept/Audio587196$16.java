package com.ixtato.innossbyopesept;

final class Audio587196$16
  implements RemoteInfoTask.Listener
{
  final Audio587196 outer;
  final AudioItem item;

  Audio587196$16(Audio587196 paramAudio587196, AudioItem paramAudioItem)
  {
    this.outer = paramAudio587196;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackResult(ListenerStats paramListenerStats)
  {
    this.outer.showTrackInfo(this.item, paramListenerStats);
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
