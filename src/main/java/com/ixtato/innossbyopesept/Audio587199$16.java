package com.ixtato.innossbyopesept;

final class Audio587199$16
  implements RemoteInfoTask.Listener
{
  final Audio587199 outer;
  final AudioItem item;

  Audio587199$16(Audio587199 paramAudio587199, AudioItem paramAudioItem)
  {
    this.outer = paramAudio587199;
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
