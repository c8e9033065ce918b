/*
 * Tags one bitmap from the input for saving. A BITMAP under "IMAGE" is preferred; otherwise the
 * first BITMAP met while iterating the map is used. A copy goes into a new map under "SAVE-IMAGE"
 * beside all input entries. With no bitmap found, the input map itself is returned; null input
 * gives null.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class PhotographBlock extends BlockAction {

	
	@Override
	public Map<String, Data> onProcess(Map<String, Data> params) throws BlockRuntimeException {
		
		Map<String, Data> result = params;
		
		if(params==null){
			result = null;
		}
		else{
			BitmapData image = null;
			if((!params.containsKey("IMAGE"))||(!params.get("IMAGE").getType().equals(Data.DataType.BITMAP))){
				for(String keySetItem:params.keySet()){
					Data tmpData = params.get(keySetItem);
					if(tmpData.getType().equals(Data.DataType.BITMAP)){
						image = (BitmapData) tmpData.copy();
						break;
					}
				}
			}
			else{
				image = (BitmapData) params.get("IMAGE").copy();
			}
			if(image!=null){
				result = new HashMap<String, Data>(params);
				result.put("SAVE-IMAGE", image);
			}
		}
		
		return result;
	}

}
