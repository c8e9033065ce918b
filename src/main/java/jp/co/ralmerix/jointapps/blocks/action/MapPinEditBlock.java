/*
 * Sets the EDIT action on every place entry in params and returns the same map; null params give
 * null.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import java.util.Iterator;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.PlaceData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * ピン編集ブロック
 * 
 *
 */
public class MapPinEditBlock extends BlockAction {

	@Override
	public Map<String, Data> onProcess(Map<String, Data> params)
			throws BlockRuntimeException {
		if(params == null) {
			return null;
		}
		Iterator<String> itr = params.keySet().iterator();
		while(itr.hasNext()) {
			String key = itr.next();
			Data tmpData = params.get(key);
			if(tmpData.getType().equals(Data.DataType.PLACE)) {
				PlaceData data = (PlaceData)tmpData;
				// The action is set on the entry object itself; the map is not changed.
				data.setAction(PlaceData.PlaceDataAction.EDIT);
			}
		}
		return params;
	}

}
