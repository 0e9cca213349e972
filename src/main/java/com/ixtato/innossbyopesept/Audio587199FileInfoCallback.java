/*
 * Takes the tag lookup result for one item of an Audio587199 screen and fills the screen's
 * trackInfo fields from the item and the tags. It then swaps the loading dialog for the track info
 * dialog.
 */
package com.ixtato.innossbyopesept;

final class Audio587199FileInfoCallback
  implements InfoCallback
{
  final Audio587199 outer;
  final AudioItem item;

  Audio587199FileInfoCallback(Audio587199 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo info)
  {
    // removeDialog discards the dialog, so the next showDialog for it builds a new one.
    this.outer.removeDialog(Audio587199.DIALOG_LOADING_TRACK_INFO);
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year blanked so an earlier
    // track's values are overwritten.
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // This path never fills the Shoutcast field.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Reset so the dialog opens at the top rather than at an earlier track's offset.
    this.outer.trackInfoScrollY = 0;
    this.outer.mShowingTrackInfo = true;
    this.outer.trackInfoTask = null;
    // Dialog 2 opens only after every trackInfo field and mShowingTrackInfo are set.
    this.outer.showDialog(Audio587199.DIALOG_TRACK_INFO);
  }
}
