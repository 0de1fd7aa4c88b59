/*
 * Loading marks an ad ready at once; showing only logs and clears it.
 */
package ads;

import android.util.Log;

/**
 * Stand-in for the full-screen ad service, which is not rebuilt here. It loads no ad and shows
 * none: loadFullScreen readies one at once, showFullScreen only logs and uses it up.
 */
public class FullScreenAd {

	private boolean loaded;

	public void loadFullScreen() {
		loaded = true;
	}

	public boolean isFullScreenLoaded() {
		return loaded;
	}

	public void showFullScreen() {
		if (!loaded) return;
		loaded = false;
		Log.i("FullScreenAd", "full-screen ad shown");
	}
}
