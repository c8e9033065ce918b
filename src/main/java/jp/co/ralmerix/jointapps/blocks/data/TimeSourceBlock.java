/*
 * Returns the current time as text under "TEXT", formatted by the block's "format" property, with
 * "yyyy-MM-dd HH:mm:ss" as the default pattern.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.util.Log;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.StringData;

public class TimeSourceBlock extends BlockData {

	@Override
	public Map<String, Data> getData(FrameLayout layout) {
		String format = getProperty("format", "yyyy-MM-dd HH:mm:ss");
		// Guards against the property lookup returning null despite the default argument.
		if (format == null) {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		SimpleDateFormat dateFormat;
		try {
			// SimpleDateFormat throws IllegalArgumentException for a bad pattern; the catch logs a
			// warning and uses the default pattern instead.
			dateFormat = new SimpleDateFormat(format, Locale.getDefault());
		} catch (IllegalArgumentException e) {
			Log.w(this.getClass().getName(), "format is invalid.[" + format + "]");
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		}
		Data dateString = new StringData(dateFormat.format(new Date()));
		Map<String, Data> map = new HashMap<String, Data>();
		map.put("TEXT", dateString);
		return map;
	}

	@Override
	public void setData(FrameLayout layout, Map<String, Data> data) {
	}

}
