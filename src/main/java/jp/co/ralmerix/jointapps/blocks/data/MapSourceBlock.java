/*
 * Loads a map saved by MapSaveBlock from its .dir folder and passes its places on under PLACE. The
 * folder comes from the "file" property as a cache name, or from the "source" resource id, which
 * wins when it is above 0. A folder that does not exist leaves dirName empty, so getData returns
 * an empty map.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.widget.FrameLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.FileUtil;
import jp.co.ralmerix.jointapps.lib.data.PlaceData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class MapSourceBlock extends BlockData {
	private String dirName = "";
    private String MAP_DIR_ADD = ".dir";


	@Override
	public void onCreate() {
		super.onCreate();
		String resName = getProperty("file");
		if (null != resName) {
			dirName = getCachePath(resName) + MAP_DIR_ADD;
			if (!new File(dirName).exists()) {
				dirName = "";
			}
		}
		int source = getPropertyInt("source", 0);
		if (source > 0) {
			// Set from the source resource only when source > 0, and it replaces any folder found
			// for "file".
			dirName = getResourceUri(source).getPath() + MAP_DIR_ADD;
			if (!new File(dirName).exists()) {
				dirName = "";
			}
		}
	}

	@Override
	public void onDeactive() {
		super.onDeactive();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Map<String, Data> getData(FrameLayout layout) throws BlockRuntimeException {
		Map<String, Data> result = new HashMap<String, Data>();
		if (null == dirName || dirName.length() == 0) {
			return result;
		}

		File docFile = new File(dirName + "/doc.kml");
		if (docFile.exists()) {
			FileUtil util = new FileUtil();
			String xml = util.loadTextFile(docFile.getPath());
			PlaceData placeData = PlaceData.parseXml(xml);
			List<PlaceData.Place> dataList = placeData.getData();
	        for (PlaceData.Place place : dataList) {
				// Relative image paths become absolute under the map folder; paths containing ".."
				// are left unchanged.
				if (null != place.image && !place.image.equals("") && place.image.indexOf("..") < 0) {
					place.image = dirName + "/" + place.image;
				}
			}

	        result.put("PLACE", placeData);
		}
		return result;
	}

	@Override
	public void setData(FrameLayout layout, Map<String, Data> data) throws BlockRuntimeException {
	}
}
