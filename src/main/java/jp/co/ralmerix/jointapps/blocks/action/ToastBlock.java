/*
 * Shows a short toast on the parent app's activity. A StringData under "TEXT" takes priority over
 * the "text" property, and nothing is shown when neither is present. Params must be non-null and
 * are returned unchanged.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import android.widget.Toast;

import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.StringData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class ToastBlock extends BlockAction {
	
	@Override
	public Map<String, Data> onProcess(Map<String, Data> params) throws BlockRuntimeException {
		
		Data param = params.get("TEXT");
		String text = getProperty("text");
		
		if((param!=null)&&(param instanceof StringData)){
			StringData stringData = (StringData)param;
			Toast.makeText(parentApp.getActivity(), stringData.getData(), Toast.LENGTH_SHORT).show();
		}
		else if(text!=null){
			Toast.makeText(parentApp.getActivity(), text, Toast.LENGTH_SHORT).show();
		}
		
		return params;
	}
}
