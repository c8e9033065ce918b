/*
 * Picks a page number and raises EVENT_PAGE_CHANGE carrying it as the string "PAGE", then returns
 * null. A "PAGE" entry in params wins over the random range, which wins over the "page" property,
 * default 1.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.StringData;
import jp.co.ralmerix.jointapps.lib.event.Event;

/**
 * ページ変更ブロック
 * 
 *
 */
public class PageChangeBlock extends BlockAction {

	@Override
	public Map<String, Data> onProcess(Map<String, Data> params) {
		// どのページ？
		int pageNo = getPropertyInt("page",1);
		// 引数の設定
		int rmin = getPropertyInt("random-from",0);
		int rmax = getPropertyInt("random-to",0);
		// The range is used only when both bounds are positive and in order.
		if(rmin > 0 && rmax > 0 && rmin <= rmax) {
			// ページをランダムに指定
			double dRamdom = Math.random();
			// Inclusive range, e.g. 2 to 5: the random value in [0,1) times 4 truncates to 0–3,
			// plus 2 gives 2–5.
			pageNo = ((int)(dRamdom * (rmax-rmin+1)))+rmin;
		}
		// 送信パケット
		Map<String, Data> sendData = new HashMap<String, Data>();
		// 文字列データを検索
		if(params != null && params.containsKey("PAGE")) {
			StringData data = (StringData)params.get("PAGE");
			pageNo = Integer.parseInt(data.getData());
		}
		sendData.put("PAGE", new StringData(String.valueOf(pageNo)));
		onEvent(new Event(Event.EventType.EVENT_PAGE_CHANGE,sendData));
		return null;
	}

}
