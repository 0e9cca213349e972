package com.ixtato.innossbyopesept;

	final class Audio587200$17 implements InfoCallback {
		final Audio587200 owner;
		final AudioItem item;

		Audio587200$17(Audio587200 audio587200, AudioItem audioitem) {
			owner = audio587200;
			item = audioitem;
		}

		/**
		 * Dialog 3 is removed before dialog 2 is shown. A null trackinfo leaves empty strings
		 * rather than nulls, and the shoutcast field is always cleared.
		 */
		@Override
		public final void onInfoLoaded(TrackInfo trackinfo) {
			owner.removeDialog(3);
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			if (trackinfo != null) {
				owner.trackInfoArtist = trackinfo.artist;
				owner.trackInfoAlbum = trackinfo.album;
				owner.trackInfoYear = trackinfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			// Set before showDialog(2), so the dialog sees track info as showing.
			owner.showingTrackInfo = true;
			owner.trackInfoTask = null;
			owner.showDialog(2);
		}
	}
