/*
 * Shows one app's details and lets the user run, download, update or delete it, or add a launcher
 * shortcut for it. onCreate takes the app id from a VIEW URI's app_id parameter or from an appId
 * extra, then looks it up in the local AppTable. If there is no local record, AppInfoLoader posts
 * the id to the search API and fetches the icon and screenshots. Both paths end in onPostExecute,
 * which fills the appinfo layout from the shared info field. AppLoader fetches the app's XML,
 * saves it and the images under the external files apps/<appId>/ directory, downloads each
 * Resource component and marks the record downloaded.
 */
package jp.co.ralmerix.jointapps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import jp.co.ralmerix.jointapps.base.BaseActivity;
import jp.co.ralmerix.jointapps.base.Connection;
import jp.co.ralmerix.jointapps.base.DataBinder;
import jp.co.ralmerix.jointapps.data.AppTable;
import jp.co.ralmerix.jointapps.lib.app.Parser;
import jp.co.ralmerix.jointapps.lib.data.FileUtil;
import jp.co.ralmerix.jointapps.service.LoginTask;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfoActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Record for the app on screen. It stays null until the local lookup or AppInfoLoader sets it,
	 * and onClick, installShortcut and AppLoader all read it, which is why the buttons are wired
	 * only after it is set.
	 */
	AppTable.AppInfo info = null;
	DataBinder binder = DataBinder.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appinfo_loading);
		setTitlebar(R.string.appinfo_title);
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		Bundle extras = getIntent().getExtras();
		String appId = null;

		// A URI launch is checked before the extras. With neither source there is no id to show,
		// so the activity closes before it opens the database.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null) {
			// URIにより起動した場合
			appId = uri.getQueryParameter("app_id");
		}else if(extras != null){
			appId = extras.getString("appId");
		}else{
			finish();
			return;
		}

		AppTable app = new AppTable();
		this.info = app.getAppInfo(this, appId);
		app.close();

		// A local record needs no network request, so onPostExecute is called directly and both
		// paths render through the same method.
		if(this.info == null){
			AppInfoLoader loader = new AppInfoLoader();
			loader.execute(appId);
		}else{
			onPostExecute();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Pairs with the animation in finish(): screens arriving here slide in from the right and
		// leaving slides out to the right.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void finish(){
		super.finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.appinfo_btn_run){
			changeNewActivity(RuntimeActivity.class, info.appId);
			finish();
		}else if(id == R.id.appinfo_btn_update){
			// Update discards the local record and files, then reloads through AppLoader.
			// AppLoader saves from the in-memory info, which still holds the icon and screenshots
			// loaded for display.
			setContentView(R.layout.appinfo_loading);
			String msg = getString(R.string.appinfo_toast_update);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

			AppTable app = new AppTable();
			app.deleteAppInfo(this, info.appId);
			app.close();
			
			String path = getExternalFilesDir(null).getAbsolutePath()+"/apps/"+info.appId+"/";
			binder.deleteFile(path+"app.xml");
			binder.deleteFile(path+"icon.png");
			binder.deleteFile(path+"img1.png");
			binder.deleteFile(path+"img2.png");
			binder.deleteFile(path+"img3.png");
			// The directory itself is deleted last, after the five files that AppLoader writes
			// into it.
			binder.deleteFile(path);

			AppLoader loader = new AppLoader();
			loader.execute();
		}else if(id == R.id.appinfo_btn_delete){
			AppTable app = new AppTable();
			app.deleteAppInfo(this, info.appId);
			app.close();

			String path = getExternalFilesDir(null).getAbsolutePath()+"/apps/"+info.appId+"/";
			binder.deleteFile(path+"app.xml");
			binder.deleteFile(path+"icon.png");
			binder.deleteFile(path+"img1.png");
			binder.deleteFile(path+"img2.png");
			binder.deleteFile(path+"img3.png");
			binder.deleteFile(path);
			
			String msg = getString(R.string.appinfo_toast_delete);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			finish();
		}else if(id == R.id.appinfo_btn_shortcut){
			installShortcut();
		}else if(id == R.id.appinfo_btn_download){
			setContentView(R.layout.appinfo_loading);
			AppLoader loader = new AppLoader();
			loader.execute();
		}else if(id == R.id.appinfo_btn_back){
			finish();
		}else if(id == R.id.appinfo_name){
			finish();
		}else if(id == R.id.appinfo_icon){
			finish();
		}
	}
	
	private void installShortcut(){
		
		Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
		shortcutIntent.setClassName(this, RuntimeActivity.class.getName());
		shortcutIntent.putExtra("appId", info.appId);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, info.name);

		// Scales the icon to 72x72 pixels for the shortcut, so info.icon must already hold a
		// bitmap.
		Bitmap bitmap = Bitmap.createScaledBitmap(info.icon, 72, 72, true);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
		// The launcher's install-shortcut broadcast. The embedded intent opens RuntimeActivity
		// with the same appId extra name that onCreate reads.
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		sendBroadcast(intent);
		Toast.makeText(this, "ショートカットを作成しました。", Toast.LENGTH_SHORT).show();
	}

	private void onPostExecute(){
		// Null here means that neither the local table nor AppInfoLoader produced a record.
		if(this.info == null){
			finish();
		}else{
			setContentView(R.layout.appinfo);
			
			// For downloaded apps, the images AppLoader saved to files replace whatever is held in
			// memory.
			if(info.downloaded){
				String path = getExternalFilesDir(null).getAbsolutePath()+"/apps/"+info.appId;
				info.icon = binder.loadImageFile(path+"/icon.png");
				info.imgs[0] = binder.loadImageFile(path+"/img1.png");
				info.imgs[1] = binder.loadImageFile(path+"/img2.png");
				info.imgs[2] = binder.loadImageFile(path+"/img3.png");
			}
			
			View contentView = findViewById(android.R.id.content);
			binder.setTextView(contentView, R.id.appinfo_name, info.name);
			binder.setTextView(contentView, R.id.appinfo_nickname, info.nickname);
			binder.setTextView(contentView, R.id.appinfo_summary, info.summary);
			binder.setTextView(contentView, R.id.appinfo_description, info.description);
			binder.setImageView(contentView, R.id.appinfo_icon, info.icon);
			binder.setImageView(contentView, R.id.appinfo_image1, info.imgs[0]);
			binder.setImageView(contentView, R.id.appinfo_image2, info.imgs[1]);
			binder.setImageView(contentView, R.id.appinfo_image3, info.imgs[2]);
			
			// Apps that are not downloaded hide the run, update, delete and shortcut row and show
			// only the download button.
			if(!info.downloaded){
				// 未ダウンロードの場合はダウンロードボタンのみ表示
				findViewById(R.id.appinfo_btn_layout).setVisibility(View.GONE);
				findViewById(R.id.appinfo_btn_download_layout).setVisibility(View.VISIBLE);
			}
			
			findViewById(R.id.appinfo_btn_run).setOnClickListener(this);
			findViewById(R.id.appinfo_btn_download).setOnClickListener(this);
			findViewById(R.id.appinfo_btn_update).setOnClickListener(this);
			findViewById(R.id.appinfo_btn_shortcut).setOnClickListener(this);
			findViewById(R.id.appinfo_btn_delete).setOnClickListener(this);
			findViewById(R.id.appinfo_btn_back).setOnClickListener(this);
			findViewById(R.id.appinfo_name).setOnClickListener(this);
			findViewById(R.id.appinfo_icon).setOnClickListener(this);
		}
	}
	
	private class AppInfoLoader extends AsyncTask<String, Void, AppTable.AppInfo>{

		@Override
		protected AppTable.AppInfo doInBackground(String... params) {
			AppTable.AppInfo appInfo = null;
			String appId = params[0];
			
			try{
				// The body is form-style text: "json=" followed by the JSON object, e.g.
				// json={"id":"42"} for id 42.
				String url = getString(R.string.domain_api)+getString(R.string.url_app_search);
				JSONObject json = new JSONObject();
				json.put("id", appId);
				StringEntity data = new StringEntity("json="+json.toString());

				Connection con = new Connection(AppInfoActivity.this);

				LoginTask loginTask = new LoginTask(AppInfoActivity.this);
				// The session cookie is added only when LoginTask holds a session, so anonymous
				// requests are still sent.
				if (loginTask.getSession() != null) {
					con.addHeader("Cookie",
						String.format("session=%s", loginTask.getSession()));
				}

				con.post(url, data);
				
				if(con.getStatusCode() == Connection.OK){
					String result = con.getString();
					JSONObject jsonObj = new JSONObject(result);
					JSONArray apps = jsonObj.getJSONArray("apps");
					// Only the first entry of the response's "apps" array is used.
					appInfo = new AppTable.AppInfo(apps.getJSONObject(0));
				}

				con.load(appInfo.iconUri);
				if(con.getStatusCode() == Connection.OK){
					appInfo.icon = con.getBitmap();
				}
				
				// imgs and imgsUrl share indexes, and a slot whose URL is null keeps no image.
				for(int i=0;i<appInfo.imgs.length;i++){
					if(appInfo.imgsUrl[i] != null){
						con.load(appInfo.imgsUrl[i]);
						if(con.getStatusCode() == Connection.OK){
							appInfo.imgs[i] = con.getBitmapScale(2);
						}
					}
				}
			}catch(Exception e){
				// Any failure is logged, and whatever appInfo held at that point is returned; null
				// makes onPostExecute close the activity.
				Log.w("JointApps", "load info"+ e.getClass().getName() + ";" +e.getMessage());
			}
			return appInfo;
		}

		@Override
		protected void onPostExecute(AppTable.AppInfo appInfo){
			// Runs on the UI thread, so info is written there before the layout is rebuilt.
			info = appInfo;
			AppInfoActivity.this.onPostExecute();
		}
	}
	
	private class AppLoader extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			String errMsg = null;
			Connection con;
			
			try{
				String url = getString(R.string.domain_api)+getString(R.string.url_app_detail);
				JSONObject json = new JSONObject();
				json.put("id", info.appId);
				StringEntity data = new StringEntity("json="+json.toString());

				con = new Connection(AppInfoActivity.this);

				LoginTask loginTask = new LoginTask(AppInfoActivity.this);
				if (loginTask.getSession() != null) {
					con.addHeader("Cookie",
							String.format("session=%s", loginTask.getSession()));
				}

				con.post(url, data);
				
				String appXml = null;

				if(con.getStatusCode() == Connection.OK){
					String getXml = con.getString();
					JSONObject jsonObj = new JSONObject(getXml);
					appXml = jsonObj.getString("xml");
				}else{
					// A non-OK status is turned into an exception so the catch block reports the
					// download error.
					throw new Exception("detail status:" + con.getStatusCode());
				}
				
				if(appXml != null){
					String path = getExternalFilesDir(null).getAbsolutePath()+"/apps/"+info.appId+"/";
					// Saves the images from the in-memory info next to the XML, so later visits
					// can reload them from files.
					binder.saveTextFile(path+"app.xml", appXml);
					binder.saveImageFile(path+"icon.png", info.icon);
					binder.saveImageFile(path+"img1.png", info.imgs[0]);
					binder.saveImageFile(path+"img2.png", info.imgs[1]);
					binder.saveImageFile(path+"img3.png", info.imgs[2]);

					Parser parser = new Parser(AppInfoActivity.this);
					List<Parser.Component> components = parser.parseComponents(appXml);
					
					// リソースのダウンロード
					for(Parser.Component component : components){
						// Block components need no download; only Resource components trigger a
						// request.
						if(component.element.equals("Block")){
							
						}else if(component.element.equals("Resource")){
							url = getString(R.string.domain_api)+getString(R.string.url_resource_download);
							json = new JSONObject();
							json.put("id", component.id);
							json.put("ver", component.version);
							data = new StringEntity("json="+json.toString());
							con.post(url, data);
							if(con.getStatusCode() == Connection.OK){
								// Resources are grouped into folders by integer division of the
								// numeric id, e.g. id "123456" goes to resources/12/123456. A
								// non-numeric id throws and aborts the whole download.
								int dir = Integer.parseInt(component.id)/10000;
								String tmpPath = Environment.getExternalStorageDirectory().getPath()+"/jointapps/resources/"+dir+"/";
								String fileName = tmpPath + component.id;
								binder.saveBinaryFile(fileName, con.getInputStream());
								
								// type 5 のリソースは展開して元ファイルを削除
								if(component.type != null && component.type.equals("5")){
									String dirName = tmpPath+component.id+".dir/";
									FileUtil fileUtil = new FileUtil();
									File resDir = new File(dirName);
									// Any earlier extracted folder is deleted before unzipping so
									// old files do not mix with the new contents. The zip file is
									// then removed, leaving only the .dir folder.
									if(resDir.exists()){
										fileUtil.deleteDir(resDir);
									}
									fileUtil.unzip(fileName, dirName);
									fileUtil.deleteFile(fileName);
								}
							}else{
								// One failed resource aborts the loop, so the record is never
								// marked downloaded with missing resources.
								throw new Exception("resource status:" + con.getStatusCode());
							}
						}
					}
					
					AppTable app = new AppTable();
					// downloaded becomes true only after every resource has succeeded; the catch
					// block resets it to false.
					info.downloaded = true;
					app.saveAppInfo(AppInfoActivity.this, info);
					app.close();
				}
			}catch(Exception e){
				errMsg = getString(R.string.appinfo_toast_download_error);
				info.downloaded = false;
				Log.w("JointApps", "load app:" + e.getClass().getName() + ";" +e.getMessage());
			}
			return errMsg;
		}

		@Override
		protected void onPostExecute(String errMsg){
			if(errMsg == null){
				String msg = getString(R.string.appinfo_toast_downloaded);
				Toast.makeText(AppInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(AppInfoActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			}
			// The screen is rebuilt either way. After a success, the downloaded flag makes
			// onPostExecute load the images from the saved files.
			AppInfoActivity.this.onPostExecute();
		}
	}
}
