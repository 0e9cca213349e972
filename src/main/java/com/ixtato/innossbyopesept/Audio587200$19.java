package com.ixtato.innossbyopesept;

import android.widget.Toast;

	final class Audio587200$19 implements Runnable {
		final Audio587200 owner;

		Audio587200$19(Audio587200 audio587200) {
			owner = audio587200;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			// Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
			Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
			toast.show();
		}
	}
