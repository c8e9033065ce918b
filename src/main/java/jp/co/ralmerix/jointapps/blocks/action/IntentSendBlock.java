/*
 * Turns params into a numbered share-intent description and raises it as EVENT_SEND_INTENT,
 * returning params unchanged. At most one image is sent: the "SCREEN" entry if it holds a bitmap,
 * otherwise the first bitmap in iteration order, saved as a JPEG in the cache path. Every string
 * entry follows as a text item, and items are numbered from 1 through TYPE_n, EXTRA_NAME_n and
 * either EXTRA_FILE_n or EXTRA_DATA_n keys.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.StringData;
import jp.co.ralmerix.jointapps.lib.event.Event;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * インテント送信ブロック
 * 
 *
 */
public class IntentSendBlock extends BlockAction {

	@Override
	public Map<String, Data> onProcess(Map<String, Data> params)
			throws BlockRuntimeException {
		if(params == null) {
			return null;
		}
		// パラメタから画像データを取得
		BitmapData data = null;
		String SCREEN_IMAGE = "SCREEN";
		// "SCREEN" takes priority over any other bitmap entry.
		if(params.containsKey(SCREEN_IMAGE) && params.get(SCREEN_IMAGE).getType().equals(Data.DataType.BITMAP)) {
			data = (BitmapData)params.get(SCREEN_IMAGE).copy();
			Log.i(getClass().getName(), "image[" + SCREEN_IMAGE + "] send");
		} else {
			Iterator<String> key = params.keySet().iterator();
			while(key.hasNext()) {
				// キー値を取得
				String tmpKey = key.next();
				// キー値に紐付くデータを取得
				Data tempData = params.get(tmpKey);
				if(tempData.getType().equals(Data.DataType.BITMAP)) {
					data = (BitmapData)tempData.copy();
					Log.i(getClass().getName(), "image[" + tmpKey + "] send");
					break;
				}
			}
		}
		// 文字列一覧を作成
		List<StringData> textList = new ArrayList<StringData>();
		// Collects string entries under any key, in the map's iteration order.
		Iterator<String> key = params.keySet().iterator();
		while(key.hasNext()) {
			// キー値を取得
			String tmpKey = key.next();
			// キー値に紐付くデータを取得
			Data tempData = params.get(tmpKey);
			if(tempData.getType().equals(Data.DataType.STRING)) {
				textList.add((StringData)tempData);
			}
		}
		// 送信パケット
		Map<String, Data> sendData = new HashMap<String, Data>();
		int index = 0;
		// 画像データチェック
		if(data != null) {
			// 一時ファイルを作成
			SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
			// The file name is a 14-digit timestamp down to the second plus ".jpg".
			sdf.applyPattern("yyyyMMddHHmmss");
			String fileName = sdf.format(new Date()) + ".jpg";
			String saveFileName = getCachePath(fileName);
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			// 100 is the top of JPEG's 0–100 quality scale.
			int quality = 100;
			FileOutputStream stream;
			try {
				File saveFile = new File(saveFileName);
				stream = new FileOutputStream(saveFile);
			} catch (FileNotFoundException e) {
				throw new BlockRuntimeException(getClass().getName(), "出力ファイル名が開けません。[" + saveFileName + "]");
			}
			data.getData().compress(format, quality, stream);
			try {
				stream.close();
			} catch (IOException e) {
				throw new BlockRuntimeException(getClass().getName(), "出力ファイルが閉じられません。[" + saveFileName + "]");
			}
			// With an image and two strings the image is item 1 and the texts are items 2 and 3;
			// with no image the texts start at 1.
			index ++;
			sendData.put("TYPE_" + index, new StringData("image/jpeg"));
			sendData.put("EXTRA_NAME_" + index, new StringData("android.intent.extra.STREAM"));
			sendData.put("EXTRA_FILE_" + index, new StringData("file://" + saveFileName));
		}
		// 文字列データチェック
		for(StringData sdata:textList) {
			index ++;
			sendData.put("TYPE_" + index, new StringData("text/plain"));
			sendData.put("EXTRA_NAME_" + index, new StringData("android.intent.extra.TEXT"));
			sendData.put("EXTRA_DATA_" + index, new StringData(sdata.getData()));
		}
		// Raised even when neither an image nor text was found, in which case sendData is empty.
		onEvent(new Event(Event.EventType.EVENT_SEND_INTENT,sendData));
		return params;
	}

}
