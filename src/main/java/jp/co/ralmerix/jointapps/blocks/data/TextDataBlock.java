/*
 * Supplies the block's "text" property as data: getData returns it under the TEXT key and returns
 * an empty map when the property is absent. setData ignores whatever it receives.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.StringData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * テキストデータを生成するブロック。
 */
public class TextDataBlock extends BlockData {

	/*
	 * (非 Javadoc)
	 * @see jp.co.ralmerix.jointapps.lib.blocks.BlockData#getData(
	 * android.widget.FrameLayout)
	 */
	@Override
	public Map<String, Data> getData(FrameLayout target)
			throws BlockRuntimeException {
		// プロパティに指定されたテキストをデータとして返す
		String data = getProperty("text");
		Map<String, Data> result = new HashMap<String, Data>();
		// An absent property yields an empty map rather than a TEXT entry with no value.
		if (data != null) {
			StringData textData = new StringData(data);
			result.put("TEXT", textData);
		}
		
		return result;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.ralmerix.jointapps.lib.blocks.Block#setData(
	 * android.widget.FrameLayout,
	 * java.util.Map<String,jp.co.ralmerix.jointapps.lib.data.Data>)
	 */
	@Override
	public void setData(FrameLayout target, Map<String, Data> data)
			throws BlockRuntimeException {
	}
}
