/*
 * Opens an Audio587200 screen's track info dialog from the item alone, with no tag lookup.
 */
package com.ixtato.innossbyopesept;

	final class Audio587200ItemInfoRunnable implements Runnable {
		final AudioItem item;
		final Audio587200 owner;

		Audio587200ItemInfoRunnable(Audio587200 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Same result as a null info: only the title and description come from the item, and
		 * every other field is reset to an empty string.
		 */
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.pendingItem = null;
			// Cleared before showDialog, so the screen has no lookup attached when the dialog
			// opens.
			owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
