/*
 * Stores app listings in the SQLite table t_apps through the inherited select, insert and delete
 * helpers. getCreateSQL and getUpdateSQL supply schema statements for a fresh database and for an
 * upgrade. getCursor lists apps newest first, and getAppInfo and saveAppInfo move single rows to
 * and from AppInfo objects. saveAppInfo removes any row with the same app id before inserting, so
 * through this class each app id maps to one row.
 */
package jp.co.ralmerix.jointapps.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.Date;

import jp.co.ralmerix.jointapps.base.Data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリテーブルデータ
 *
 */
public class AppTable extends Data {

	/**
	 * テーブル作成SQL
	 */
	@Override
	public String[] getCreateSQL(int oldVersion, int newVersion) {
		String[] sql = {
			"CREATE TABLE IF NOT EXISTS t_apps ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "app_id TEXT, "			// アプリID
				+ "version INTEGER, "		// バージョン番号
				+ "category TEXT(1), "		// カテゴリ
				+ "app_name TEXT(50), "		// アプリ名
				+ "icon_uri TEXT, "			// アイコン画像URI
				+ "summary TEXT(10), "		// 概要
				+ "description TEXT, "		// 説明
				+ "public CHAR(1), "		// 公開設定
				+ "user_id TEXT, "			// ユーザID
				+ "nickname TEXT, "			// ニックネーム
				+ "myapp CHAR(1), "		// マイアプリかどうか
				+ "downloaded CHAR(1), "	// ダウンロードしたか
				+ "created INTEGER"			// 保存日
				+ ");"
		};
		// A positive old version means the database already exists, so no create statements are
		// returned.
		if ( oldVersion > 0 ) {
			sql = null;
		}
		return sql;
	}

	/**
	 * バージョンアップ時スキーマ更新
	 */
	@Override
	public String[] getUpdateSQL(int oldVersion, int newVersion) {
		String[] sql = null;
		// Only upgrades from version 2 or higher get statements: one DROP followed by the create
		// statements, so with one create statement the array holds 2 entries. Versions 1 and below
		// get null.
		if ( oldVersion > 1 ) {
			String[] createSql = this.getCreateSQL(0, newVersion);
			int size = createSql.length + 1;
			sql = new String[size];
			sql[0] = "DROP TABLE IF EXISTS folder;";
			for ( int i=0; i<createSql.length; i++ ) {
				sql[i+1] = createSql[i];
			}
		}
		return sql;
	}

	/**
	 * アプリ一覧のカーソルを取得します。
	 * @param context コンテキスト
	 * @return カーソル
	 */
	@Override
	public Cursor getCursor( Context context ) {
		String[] columns = { "_id", "app_id", "app_name", "summary", };
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		// Rows are ordered by save time in ms, so the most recently saved app comes first.
		String orderBy = "created desc";
		String limit = null;
		
		return this.select(
				context, "t_apps", columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	
	/**
	 * アプリ情報クラス(DB格納用)
	 */
	public static class AppInfo {
		public String appId = null;
		/**
		 * -1 marks an AppInfo built from an app id alone; the JSON constructor sets 0.
		 */
		public int version = -1;
		public String category = null;
		public String name = null;
		public String iconUri = null;
		public Bitmap icon = null;
		public String summary = null;
		public String description = null;
		public String userId = null;
		public String nickname = null;
		/**
		 * Three slots for image URLs and their bitmaps, indexes 0 to 2 matching imgUrl1 to
		 * imgUrl3.
		 */
		public String[] imgsUrl = new String[3];
		public Bitmap[] imgs = new Bitmap[3];
		public boolean isMyApp = false;
		public boolean downloaded = false;
		public Date created = null;
		
		/**
		 * Used only by getAppInfo, which fills the fields itself.
		 */
		private AppInfo() {
		}
		
		public AppInfo( String appId ) {
			this.appId = appId;
		}
		
		public AppInfo( JSONObject json ) throws JSONException {
			// getString and getJSONObject throw JSONException when a key is missing, so id, name,
			// icon, summary, description and the nested user id and nickname are all required.
			this.appId = json.getString("id");
			this.version = 0;	// DBVersion
			this.category = null;
			this.name = json.getString("name");
			this.iconUri = json.getString("icon");
			this.summary = json.getString("summary");
			this.description = json.getString("description");
			this.userId = json.getJSONObject("user").getString("id");
			this.nickname = json.getJSONObject("user").getString("nickname");
			// The image URLs are optional; an absent key or a JSON null leaves its slot null.
			if ( !json.isNull("imgUrl1") ) {
				this.imgsUrl[0] = json.getString("imgUrl1");
			}
			if ( !json.isNull("imgUrl2") ) {
				this.imgsUrl[1] = json.getString("imgUrl2");
			}
			if ( !json.isNull("imgUrl3") ) {
				this.imgsUrl[2] = json.getString("imgUrl3");
			}
			this.isMyApp = false;
			this.downloaded = false;
			this.created = null;	// DBInsert日格納
		}
	}

	/**
	 * アプリ情報を取得します。
	 * @param context コンテキスト
	 * @param appId アプリID
	 * @return アプリ情報
	 */
	public AppInfo getAppInfo( Context context, String appId ) {
		String[] columns = { "app_name", "nickname", "summary", "description", "downloaded", };
		String selection = "app_id = ?";
		String[] selectionArgs = { appId };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = "1";
		
		Cursor cursor = this.select(context, "t_apps", columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		AppInfo appInfo = null;
		// With no matching row, appInfo stays null and that is what the caller gets; the cursor is
		// closed either way.
		if ( cursor.moveToFirst() ) {
			appInfo = new AppInfo();
			appInfo.appId = appId;
			appInfo.name = cursor.getString( cursor.getColumnIndex("app_name") );
			appInfo.nickname = cursor.getString( cursor.getColumnIndex("nickname") );
			appInfo.summary = cursor.getString( cursor.getColumnIndex("summary") );
			appInfo.description = cursor.getString( cursor.getColumnIndex("description") );
			// The stored flag is read back as an integer, and any non-zero value means downloaded.
			appInfo.downloaded = ( cursor.getInt( cursor.getColumnIndex("downloaded") ) !=0 );
		}
		this.close(cursor);
		return appInfo;
	}
	
	/**
	 * アプリ情報を保存します。
	 * @param context コンテキスト
	 * @param appInfo アプリ情報
	 */
	public void saveAppInfo( Context context, AppInfo appInfo ) {
		try {
			// 既存データを削除
			this.deleteAppInfo(context, appInfo.appId);
			
			ContentValues values = new ContentValues();
            values.put( "app_id", appInfo.appId );
            // Version, category, public and user id are fixed values here and are not taken from
            // appInfo.
            values.put( "version", 1 );
            values.put( "category", "default" );
            values.put( "app_name", appInfo.name );
            values.put( "icon_uri", appInfo.iconUri );
            values.put( "summary", appInfo.summary );
            values.put( "description", appInfo.description );
            values.put( "public", 1 );
            values.put( "user_id", 1 );
            values.put( "nickname", appInfo.nickname );
            values.put( "myapp", 0 );
            values.put( "myapp", 0 );
            values.put( "downloaded", appInfo.downloaded );
            // The save time in ms drives the newest-first order in getCursor.
            values.put( "created", System.currentTimeMillis() );
			
			// A failed insert reaches the caller, so it can tell that the save did not happen.
			this.insert(context, "t_apps", values);
		}
		catch ( DataException e ) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * アプリ情報を削除します。
	 * @param context コンテキスト
	 * @param appId アプリID
	 */
	public void deleteAppInfo( Context context, String appId ) {
		String whereClause = "app_id = ?";
		String[] whereArgs = { appId };
		this.delete(context, "t_apps", whereClause, whereArgs);
	}
}
