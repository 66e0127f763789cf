/*
 * Stand-in for the wallpad's sound device, which can't be had here: it logs the sound that the
 * device would play (tag WpadSound).
 */
package kr.co.icontrols.wallpadsupport;

import android.content.Context;
import android.util.Log;

public class WpadSound {
	public WpadSound(Context context) {
	}

	public void Play(int sound) {
		Log.i("WpadSound","play sound "+sound);
	}
}
