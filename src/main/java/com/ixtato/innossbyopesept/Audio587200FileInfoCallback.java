/*
 * Writes one item's tag lookup result into an Audio587200 screen's trackInfo fields, then replaces
 * the loading dialog with the track info dialog.
 */
package com.ixtato.innossbyopesept;

	final class Audio587200FileInfoCallback implements InfoCallback {
		final Audio587200 owner;
		final AudioItem item;

		Audio587200FileInfoCallback(Audio587200 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Dialog 3 is removed before dialog 2 is shown. A null info leaves empty strings
		 * rather than nulls, and the shoutcast field is always cleared.
		 */
		@Override
		public final void onInfoLoaded(TrackInfo info) {
			owner.removeDialog(3);
			// pendingItem here and trackInfoTask below are both cleared before the dialog opens.
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			if (info != null) {
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// Reset so the dialog opens at the top.
			owner.trackInfoScrollY = 0;
			// Set before showDialog(2), so the dialog sees track info as showing.
			owner.showingTrackInfo = true;
			owner.trackInfoTask = null;
			owner.showDialog(2);
		}
	}
