package com.ixtato.innossbyopesept;

	final class Audio587200$18 implements Runnable {
		final AudioItem item;
		final Audio587200 owner;

		Audio587200$18(Audio587200 audio587200, AudioItem audioitem) {
			owner = audio587200;
			item = audioitem;
		}

		/**
		 * Same result as a null trackinfo: only the title and description come from the item, and
		 * every other field is reset to an empty string.
		 */
		@Override
		public final void run() {
			owner.removeDialog(3);
			Audio587200.access$4900(owner);
			Audio587200.access$5200(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio587200.access$4700(owner);
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
