/*
 * Puts a copy of the first bitmap entry met in the map's iteration order under "LAYER" and removes
 * the original key; other entries pass through, and null params give null.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * フレーム描画ブロック
 * 
 *
 */
public class FrameDrawBlock extends BlockAction {

	@Override
	public Map<String, Data> onProcess(Map<String, Data> params)
			throws BlockRuntimeException {
		if(params == null) {
			Log.i(getClass().getName(),"param is null");
			return null;
		} else {
			Iterator<String> key = params.keySet().iterator();
			while(key.hasNext()) {
				// キー値を取得
				String tmpKey = key.next();
				// キー値に紐付くデータを取得
				Data tempData = params.get(tmpKey);
				if(tempData.getType().equals(Data.DataType.BITMAP)) {
					// 画像データを発見
					BitmapData dataTop = (BitmapData)tempData;
					// The copy, not the original object, is stored under "LAYER".
					BitmapData dataLayer = (BitmapData)dataTop.copy();
					params.put("LAYER", dataLayer);
					params.remove(tmpKey);
					// Leaving the loop right after changing the map keeps the iterator from being
					// advanced again, which standard maps reject after a modification.
					break;
				}
			}
		}
		return params;
	}

}
