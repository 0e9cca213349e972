package com.ixtato.innossbyopesept;

final class Audio587199$18
  implements Runnable
{
  final Audio587199 outer;
  final AudioItem item;

  Audio587199$18(Audio587199 paramAudio587199, AudioItem paramAudioItem)
  {
    this.outer = paramAudio587199;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.pendingItem = null;
    this.outer.trackInfoTask = null;
    // Only title and description come from the item; artist, album, year and Shoutcast are blanked
    // so no earlier track's values show.
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.mShowingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
