package com.ixtato.innossbyopesept;

	final class Audio587200$16 implements RemoteInfoTask.Listener {
		final Audio587200 owner;
		final AudioItem item;

		Audio587200$16(Audio587200 audio587200, AudioItem audioitem) {
			owner = audio587200;
			item = audioitem;
		}

		@Override
		public final void onTrackResult(ListenerStats liststats) {
			owner.showTrackInfo(item, liststats);
		}

		@Override
		public final void onFailure(String html, int code) {
			// Only codes -3 and -1 keep the html. Other codes are ignored.
			if (code == -3 || code == -1)
				owner.lastBadHtml = html;
		}
	}
