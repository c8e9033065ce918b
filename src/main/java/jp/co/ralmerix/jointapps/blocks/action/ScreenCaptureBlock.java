/*
 * Passes one screen bitmap on for saving, then stops output until it is reinitialized. It picks a
 * BITMAP under "SCREEN", or else the first BITMAP in iteration order, and copies it into a new map
 * under "SAVE-IMAGE".
 */
package jp.co.ralmerix.jointapps.blocks.action;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class ScreenCaptureBlock extends BlockAction {
	private boolean isCaptured = false;

	@Override
	public Map<String, Data> onProcess(Map<String, Data> params) throws BlockRuntimeException {
		
		Map<String, Data> result = params;
		
		if(params==null){
			result = null;
		}
		else{
			// After one capture, every later call returns null until onInitialize clears the flag.
			if(isCaptured){
				result = null;
			}
			else{
				BitmapData screen = null;
				if((!params.containsKey("SCREEN"))||(!params.get("SCREEN").getType().equals(Data.DataType.BITMAP))){
					for(String keySetItem:params.keySet()){
						Data tmpData = params.get(keySetItem);
						if(tmpData.getType().equals(Data.DataType.BITMAP)){
							screen = (BitmapData) tmpData.copy();
							break;
						}
					}
				}
				else{
					screen = (BitmapData) params.get("SCREEN").copy();
				}
				if(screen!=null){
					result = new HashMap<String, Data>(params);
					result.put("SAVE-IMAGE", screen);
					// The flag is set only when a bitmap was found, so calls without one return
					// params and the capture stays pending.
					isCaptured = true;
				}
			}
		}
		
		return result;
	}

	@Override
	public void onInitialize() {
		super.onInitialize();
		isCaptured = false;
	}

}
