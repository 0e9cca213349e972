/*
 * Closes an Audio587200 screen's loading dialog and shows a long toast, leaving its trackInfo
 * fields untouched.
 */
package com.ixtato.innossbyopesept;

import android.widget.Toast;

	final class Audio587200InfoErrorRunnable implements Runnable {
		final Audio587200 owner;

		Audio587200InfoErrorRunnable(Audio587200 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			// Dialog 3 is closed first.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
