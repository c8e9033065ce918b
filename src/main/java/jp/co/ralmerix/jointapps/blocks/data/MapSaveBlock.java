/*
 * Saves the places received under SAVE-PLACE as a KML map packed into a KMZ archive, and can also
 * upload that archive to the server and register it as a resource. onCreate reads the destination
 * and a filename-safe map name. setData shows a progress dialog and starts UploadTask, which logs
 * in if needed and then runs saveKml, zipKmz and, for the resource destination, upload and
 * resource. saveKml must run before zipKmz, because toKmlString writes the resized images that
 * zipKmz looks for under the shared <cache path>.dir folder. UploadTask returns null on success or
 * an error message, and onPostExecute closes the dialog and shows the matching toast.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.ralmerix.jointapps.blocks.R;
import jp.co.ralmerix.jointapps.lib.app.Connection;
import jp.co.ralmerix.jointapps.lib.app.Login;
import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.FileUtil;
import jp.co.ralmerix.jointapps.lib.data.PlaceData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MapSaveBlock extends BlockData {
	/**
	 * Sent as the "type" form field when the KMZ is uploaded.
	 */
	private final String RESOURCE_FILE_TYPE_MAP     = "B";

	/**
	 * Sent as the "category" of the resource registered after a successful upload.
	 */
	private final String RESOURCE_CATEGORY_TYPE_MAP = "400";

    /**
     * Destination values read from the "destination" property: 0 leaves the KMZ and its working
     * folder on the device, while 1 uploads and registers the archive and then deletes both local
     * copies.
     */
    private final int    DISTINATION_TERMINAL       = 0;
    private final int    DISTINATION_RESOURCE       = 1;

    private int          destination = DISTINATION_TERMINAL;
    /**
     * Suffix of the working folder next to the KMZ path; MapSourceBlock appends the same suffix to
     * find the saved doc.kml again.
     */
    private String       MAP_DIR_ADD = ".dir";
    private String       mapName     = "";


	@Override
	public void onCreate() {
		super.onCreate();
		destination = getPropertyInt("destination", DISTINATION_TERMINAL);
		mapName = getProperty("file", "地図データ");
		if (mapName == null) {
			mapName = "";
		}
		// Characters that are not allowed in file names become underscores, because mapName is
		// passed to getCachePath as a file name.
		mapName = mapName.replace("\\", "_");
		mapName = mapName.replace("/",  "_");
		mapName = mapName.replace("*",  "_");
		mapName = mapName.replace("<",  "_");
		mapName = mapName.replace(">",  "_");
		mapName = mapName.replace("|",  "_");
		mapName = mapName.replace("?",  "_");
		// "." and ".." would resolve to the current or parent folder, so they are replaced with
		// the same number of underscores.
		if (mapName.equals(".")) {
			mapName = "_";
		}
		else if (mapName.equals("..")) {
			mapName = "__";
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
		return null;
	}

	@Override
	public void setData(FrameLayout layout, Map<String, Data> data) throws BlockRuntimeException {
		// With no data or an empty name nothing is written, and no dialog appears.
		if (null == data || mapName == null || mapName.length() == 0) {
			return;
		}
		Data in = data.get("SAVE-PLACE");
		if (null != in) {
			// The value is cast without a check, so SAVE-PLACE must hold a PlaceData.
			PlaceData placeData = (PlaceData) in;
			String resPath = this.getCachePath(mapName);
			if (null != resPath) {
				ProgressDialog progress = new ProgressDialog(parentApp.getActivity());
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setCancelable(false);
				progress.setTitle(parentApp.getActivity().getResources().getString(R.string.map_save_dialog_title));
				progress.setMessage(parentApp.getActivity().getResources().getString(R.string.map_save_dialog_message));
				// The dialog is shown before the login check; on the success path it stays up
				// until onPostExecute dismisses it.
				progress.show();

            	Login login = new Login(parentApp.getActivity());
            	// When no user info is stored the task never starts, so the dialog is closed here
            	// and a settings prompt is shown.
            	if (login.didSetUserInfo()) {
            		UploadTask task = new UploadTask();
            		task.progress = progress;
            		task.login = login;
            		task.placeData = placeData;
            		task.mapName = mapName;
            		task.resPath = resPath;
            		task.destination = destination;
            		task.execute();
            	}
            	else {
        			progress.dismiss();
            		Toast.makeText(parentApp.getActivity(), parentApp.getActivity().getResources().getString(R.string.map_save_setting_message), Toast.LENGTH_SHORT).show();
            	}
			}
		}
	}


    /**
     * 実行タスク
     *　サーバ認証・KML保存・KMZ圧縮・アップロード・リソース登録
     *　処理を非同期に実行する。
     */
    private class UploadTask extends AsyncTask<Void, Void, String> {
    	/**
    	 * Filled in by setData before execute(); doInBackground reads them on the worker thread.
    	 */
    	public ProgressDialog progress    = null;
    	public Login          login       = null;
    	public PlaceData      placeData   = null;
    	public String         mapName     = null;
    	public String         resPath     = null;
    	public int            destination = 0;

    	/**
    	 * 非同期処理
    	 * @see android.os.AsyncTask#doInBackground(Params[])
    	 */
		@Override
		protected String doInBackground(Void... params) {
			// Stays unassigned unless the first try block finishes, and every failure path in that
			// block returns early, so the second block always sees a file.
			File zipFile;
			try {
				// サーバにログイン
            	if (!login.check()) {
            		// The stored session is reused when check() accepts it; a new login happens
            		// only otherwise.
            		if (!login.login()) {
            			return parentApp.getActivity().getString(R.string.map_save_login_fail_message);
            		}
            	}

            	// 地図データを保存
            	saveKml(resPath, placeData);

            	// 地図データをZIPに圧縮
            	zipFile = zipKmz(resPath, placeData);
            	// A failed zip and any exception from saving the KML both produce the same
            	// zip-failure message.
            	if (null == zipFile) {
    				return parentApp.getActivity().getResources().getString(R.string.map_save_zip_fail_message);
            	}
            }
            catch (Exception e) {
    			Log.e("JointApps", e.getClass().getName() + ";" + e.getMessage(), e);
            	return parentApp.getActivity().getResources().getString(R.string.map_save_zip_fail_message);
            }

			try {
            	// For the terminal destination this block is skipped, and the KMZ and the .dir
            	// folder stay in the cache.
            	if (destination == DISTINATION_RESOURCE) {
            		// ZIPをサーバにアップロード
                	String fileId = upload(zipFile);
                	// The ZIP file and the .dir folder are deleted whether or not a file id came
                	// back; an exception from upload or resource skips both deletes.
                	if (null != fileId) {
                		// リソースを登録
                		resource(fileId);
                	}

                	// ZIPファイルを削除
                	zipFile.delete();

                	// 地図データを削除
        			FileUtil util = new FileUtil();
                	util.deleteDir(new File(resPath + MAP_DIR_ADD));
            	}

            	// A null result tells onPostExecute to show the completion message.
            	return null;
            }
            catch (Exception e) {
    			Log.e("JointApps", e.getClass().getName() + ";" + e.getMessage(), e);
            	return parentApp.getActivity().getResources().getString(R.string.map_save_upload_fail_message);
    		}
		}

    	/**
		 * サーバにKMZをアップロード
    	 * @param zipFile ZIPファイル
    	 *
    	 * @return ファイルID
		 */
		private String upload(File zipFile) throws ClientProtocolException, URISyntaxException, IOException, JSONException, BlockRuntimeException {
			Connection con = new Connection();

	        // ajax:ファイルアップロード
	        String url = con.getUrlForFileUpload();

	        // Cookieヘッダにsessionを指定する
	        con.addHeader("Cookie", String.format("session=%s", login.getSession()));
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("type", RESOURCE_FILE_TYPE_MAP);
    		Map<String, File> files = new HashMap<String, File>();
    		files.put("file", zipFile);
            con.postFile(url, params, files);

            int statusCode = con.getStatusCode();
            // A non-200 status closes the connection before throwing, so no response body is read.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                // 失敗
                con.closeForPostFile();
            	throw new BlockRuntimeException(getClass().getName(), "Server error. statusCode:" + statusCode);
            }

            JSONObject resp = new JSONObject(con.getString());
            con.closeForPostFile();

            // ステータスを判定
            String status = resp.getString("status");
            // The server reports success in the body as status "0"; any other value is an error
            // even with HTTP 200.
            if (!status.equals("0")) {
            	throw new BlockRuntimeException(getClass().getName(), "File upload error. status:" + status);
            }

            // ファイルIDを取得
            return resp.getString("fileId");
		}

		/**
		 * リソースを登録
		 * @param fileId ファイルID
		 */
		private void resource(String fileId) throws JSONException, ClientProtocolException, URISyntaxException, IOException, BlockRuntimeException {
			// Month, day and time fields are not zero-padded; the stamp makes each registered name
			// distinct per second.
			DateFormat df = new SimpleDateFormat("yyyy-M-d H:m:s", Locale.JAPANESE);
			String nowDate = df.format(new Date());

			// JSONデータ生成
    		JSONObject json = new JSONObject();
			json.put("category", RESOURCE_CATEGORY_TYPE_MAP);
			json.put("name",     mapName + "(" + nowDate + ")");
			json.put("contentId", fileId);

			// The JSON is sent as a single form-style field named json, encoded as UTF-8.
			StringEntity data = new StringEntity("json=" + json.toString(), "UTF-8");

			Connection con = new Connection();

	        // ajax:リソース登録
	        String url = con.getUrlForResourceRegist();
	        // Cookieヘッダにsessionを指定する
	        con.addHeader("Cookie", String.format("session=%s", login.getSession()));
            con.post(url, data);

            int statusCode = con.getStatusCode();
            // Of the error statuses, only 403 is reported separately, as an invalid session; both
            // error branches close the connection before throwing.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // JSON解析
                String str = con.getString();
                con.closeForPostFile();
                JSONObject resp = new JSONObject(str);

	            // ステータスを判定
                String status = resp.getString("status");
	            if (!status.equals("0")) {
	            	throw new BlockRuntimeException(getClass().getName(), "Resource regist error. status:" + status);
	            }
            }
            else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // 不正なセッション
                con.closeForPostFile();
            	throw new BlockRuntimeException(getClass().getName(), "Login error.");
            }
            else {
                con.closeForPostFile();
            	throw new BlockRuntimeException(getClass().getName(), "Server error. statusCode:" + statusCode);
            }
		}


    	/* (非 Javadoc)
    	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
    	 */
		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			if (null != result) {
				// The toast uses the dialog's context, which was created from the activity.
				Toast.makeText(progress.getContext(), result, Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(progress.getContext(), parentApp.getActivity().getResources().getString(R.string.map_save_complete_message), Toast.LENGTH_SHORT).show();
			}
		}

    }

    /**
     * KMZ形式で保存
	 * doc.kmlと画像ファイルをZIPアーカイブに追加
	 *
     * @param resPath 保存先パス
	 * @param placeData 地図データ
     *
     * @return ZIPファイル
     */
    private File zipKmz(String resPath, PlaceData placeData) {
        // Pairs of archive entry name and source file, in the order they are added to the KMZ.
        List<Pair<String, File>> zipDataList = new LinkedList<Pair<String, File>>();
        String dirName = resPath + MAP_DIR_ADD;

        // KMLファイルを追加
        zipDataList.add(Pair.create("doc.kml", new File(dirName, "doc.kml")));
        // A "files/" entry with no source file is always added, even when no place has an image.
        zipDataList.add(Pair.create("files/", (File)null));

        // 画像ファイルを追加
    	List<PlaceData.Place> dataList = placeData.getData();
        for (int i = 0; i < dataList.size(); i ++) {
            PlaceData.Place place = dataList.get(i);
            if (null != place.image && !place.image.equals("")) {
	            // The name must match the one saveImage writes for the same index, e.g. i = 3
	            // gives files/img0003.jpg. Places whose image failed to save have no file, so they
	            // are skipped.
	            String imgName = String.format(Locale.JAPANESE, "files/img%04d.jpg", i);
	            File imgFile = new File(dirName, imgName);
	            if (imgFile.exists()) {
	                zipDataList.add(Pair.create(imgName, imgFile));
	            }
            }
        }

        FileUtil util      = new FileUtil();
        // Returns whatever FileUtil.zip gives back; doInBackground treats null as a zip failure.
        File     zipFile   = util.zip(resPath + ".kmz", zipDataList);

        return zipFile;
    }

    /**
     * KMLを保存
     * @param resPath 保存先パス
	 * @param placeData 地図データ
     */
    private void saveKml(String resPath, PlaceData placeData) throws BlockRuntimeException {
        String dirName = resPath + MAP_DIR_ADD;
    	File dir = new File(dirName);
    	if (!dir.exists()) {
    		// The folder must exist before doc.kml and the files subfolder are written.
    		dir.mkdir();
    	}
    	String filePath = new File(dirName, "doc.kml").getAbsolutePath();
		FileUtil util = new FileUtil();
		try {
			// Building the string also writes each place's resized image into the folder as a side
			// effect.
			String kmlStr = toKmlString(dirName, placeData);
			if (null != kmlStr) {
				util.saveTextFile(filePath, kmlStr);
			}
		}
		catch (Exception e) {
			// Any failure, including one from image handling, is rethrown with the doc.kml path
			// put into the localized message.
			throw new BlockRuntimeException(getClass().getName(), String.format(parentApp.getActivity().getResources().getString(R.string.map_save_write_fail_message), filePath), e);
		}
    }

    /**
     * 地図画像ファイルを保存
     *
     * @param index   番号
     * @param srcFilePath 画像ファイル
     * @param dstDirName     保存ディレクトリ
     *
     * @return 保存したファイル名
     */
    private String saveImage(int index, String srcFilePath, String dstDirName) {
    	int imgWidth  = 640;
    	int imgHeight = 640;

    	// 画像をリサイズ
    	BitmapFactory.Options option = new BitmapFactory.Options();
    	// The first decode only reads the image size, so the full bitmap is not loaded before the
    	// sample size is chosen.
    	option.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(srcFilePath, option);
   		int sampleSize = 1;
    	// The sample size is taken from the shorter side. For example, 4000x3000 gives
    	// round(3000/640) = 5, which decodes to 800x600.
    	if (option.outHeight > imgHeight || option.outWidth > imgWidth) {
			if (option.outWidth > option.outHeight) {
				sampleSize = Math.round((float)option.outHeight / imgHeight);
			}
			else {
				sampleSize = Math.round((float)option.outWidth / imgWidth);
			}
    	}
    	option.inSampleSize = sampleSize;
    	option.inJustDecodeBounds = false;
    	Bitmap src;
    	try {
			src = BitmapFactory.decodeFile(srcFilePath, option);
		}
    	catch(Exception e) {
    		return null;
    	}
    	// A missing or undecodable file gives null, and the place is saved without its image.
    	if (src == null) {
    		return null;
    	}

    	// After the full decode, outWidth and outHeight hold the sampled size. In the example,
    	// scale = min(640/800, 640/600) = 0.8, so the JPEG becomes 640x480.
    	float scale = getFitScale(imgWidth, imgHeight, option.outWidth, option.outHeight);
    	Matrix matrix = new Matrix();
    	matrix.postScale(scale, scale);
    	Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

    	File dir = new File(dstDirName, "files");
    	if (!dir.exists()) {
    		dir.mkdir();
    	}
    	String imgName = String.format(Locale.JAPANESE, "img%04d.jpg", index);
    	try {
    		FileOutputStream imgFile = new FileOutputStream(new File(dir, imgName));
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imgFile);
    		imgFile.close();
    	}
    	catch (Exception e) {
    		return null;
    	}
    	finally {
    		// Both bitmaps are recycled even if writing the JPEG fails.
    		src.recycle();
    		bitmap.recycle();
    	}

    	// The path is relative to the .dir folder; it goes into imageUri, and MapSourceBlock later
    	// puts the folder path in front of it.
    	return "files/" + imgName;
    }

    /**
     * KMLの文字列
     * @param dirName ディレクトリ名
	 * @param placeData 地図データ
     */
    private String toKmlString(String dirName, PlaceData placeData) {
    	StringBuilder xml = new StringBuilder();
		xml.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">");
    	List<PlaceData.Place> dataList = placeData.getData();
		for (int i = 0; i < dataList.size(); i ++) {
			PlaceData.Place place = dataList.get(i);
			xml.append("\t<Placemark>");
			// The name and description go inside CDATA so that markup characters in them do not
			// break the XML.
			xml.append("\t\t<name><![CDATA["); xml.append(place.name); xml.append("]]></name>");
			xml.append("\t\t<description><![CDATA[");
			if (null != place.description && !place.description.equals("")) {
				// Line breaks in the description become <br> tags.
				xml.append(place.description.replace("\n", "<br>"));
			}
			xml.append("]]></description>");
			if (null != place.image && !place.image.equals("")) {
				// The loop index doubles as the image number, which keeps the file names in step
				// with zipKmz.
				String image = saveImage(i, place.image, dirName);
				if (null != image) {
					xml.append("\t\t<imageUri>"); xml.append(image); xml.append("</imageUri>");
				}
			}
			if (null != place.url && !place.url.equals("")) {
				xml.append("\t\t<url><![CDATA["); xml.append(place.url); xml.append("]]></url>");
			}
			xml.append("\t\t<Point>");
			// KML puts longitude before latitude; the altitude is always 0.
			xml.append("\t\t\t<coordinates>"); xml.append(place.longitude); xml.append(","); xml.append(place.latitude); xml.append(",0</coordinates>");
			xml.append("\t\t</Point>");
			xml.append("\t</Placemark>");
			xml.append("\n");
		}
		xml.append("</kml>");
	    return xml.toString();
    }

    /**
     * 拡大縮小率を計算
     * @param dest_width  縮小先幅
     * @param dest_height 縮小先高さ
     * @param src_width   縮小元幅
     * @param src_height  縮小元高さ
     */
    private static float getFitScale(int dest_width, int dest_height, int src_width, int src_height) {
        // Returns the factor that fits the source inside the target while keeping its aspect
        // ratio, and never enlarges: 300x200 into 640x640 gives 1.0.
        float xscale = (float)dest_width  / (float)src_width;
        float yscale = (float)dest_height / (float)src_height;
        if (xscale >= 1.0f && yscale >= 1.0f) {
        	return 1.0f;
		}
        else {
        	return Math.min(xscale, yscale);
		}
    }
}
