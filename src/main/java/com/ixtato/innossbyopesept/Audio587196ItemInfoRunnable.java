/*
 * Opens an Audio587196 screen's track info dialog from the item alone, with no tag lookup, after
 * closing the loading dialog.
 */
package com.ixtato.innossbyopesept;

final class Audio587196ItemInfoRunnable
  implements Runnable
{
  final Audio587196 outer;
  final AudioItem item;

  Audio587196ItemInfoRunnable(Audio587196 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio587199.DIALOG_LOADING_TRACK_INFO);
    this.outer.pendingItem = null;
    // Both are cleared before the dialog opens, as the file callback also does once its lookup
    // ends.
    this.outer.trackInfoTask = null;
    // Only title and description come from the item; artist, album, year and Shoutcast are blanked
    // so no earlier track's values show.
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Scroll offset reset so the dialog starts at the top.
    this.outer.trackInfoScrollY = 0;
    this.outer.mShowingTrackInfo = true;
    this.outer.showDialog(Audio587199.DIALOG_TRACK_INFO);
  }
}
