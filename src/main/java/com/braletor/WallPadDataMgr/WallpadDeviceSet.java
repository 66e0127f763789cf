/*
 * Answers whether the new_danji_server setting row holds exactly "1"; a fresh database holds "0".
 */
package com.braletor.WallPadDataMgr;

import android.content.Context;

public class WallpadDeviceSet extends wallpaddbmgr {
	public WallpadDeviceSet(Context context) {
		super(context);
	}

	/** Whether the danji runs the new (2.x) server. */
	public boolean GetNewDanjiServer() {
		return "1".equals(Get("new_danji_server"));
	}
}
