package com.ixtato.innossbyopesept;

final class Audio587199$17
  implements InfoCallback
{
  final Audio587199 outer;
  final AudioItem item;

  Audio587199$17(Audio587199 paramAudio587199, AudioItem paramAudioItem)
  {
    this.outer = paramAudio587199;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year blanked so an earlier
    // track's values are overwritten.
    if (paramTrackInfo != null)
    {
      this.outer.trackInfoArtist = paramTrackInfo.artist;
      this.outer.trackInfoAlbum = paramTrackInfo.album;
      this.outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.mShowingTrackInfo = true;
    this.outer.trackInfoTask = null;
    // Dialog 2 opens only after every trackInfo field and mShowingTrackInfo are set.
    this.outer.showDialog(2);
  }
}
