package com.melvarex;

import android.os.Environment;
import android.os.StatFs;

public class SDCardSizeUtil {

	/**
	 * True when external storage is mounted and has more free bytes than size.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAvaiableSpace(long size) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The cast to long comes before the multiply, so a large card's block count times block
		// size cannot overflow int.
		long available = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		return available > size;
	}
}
