/*
 * Routes a remote lookup's outcome for one item to an Audio587200 screen: results go to
 * showTrackInfo, and some failures record their html in lastBadHtml.
 */
package com.ixtato.innossbyopesept;

	final class Audio587200StreamInfoListener implements RemoteInfoTask.Listener {
		final Audio587200 owner;
		final AudioItem item;

		Audio587200StreamInfoListener(Audio587200 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackResult(ListenerStats stats) {
			owner.showTrackInfo(item, stats);
		}

		@Override
		public final void onFailure(String html, int code) {
			// Only codes -3 and -1 keep the html. Other codes are ignored.
			if (code == -3 || code == -1)
				owner.lastBadHtml = html;
		}
	}
