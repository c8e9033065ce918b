/*
 * SQLiteOpenHelper for the app database. The constructor used decides whether the public exec
 * handle is readable or writable. Creating and upgrading the schema is delegated to each table
 * class's SQL lists. The file name can be switched per login before the database is opened.
 */
package jp.co.ralmerix.jointapps.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.ralmerix.jointapps.data.AppTable;

public class Database
		extends SQLiteOpenHelper
{

	/**
	 * Not final, because setDatabaseName changes it; only helpers constructed afterwards use the
	 * new name. A login id of user1 gives user1.db.
	 */
	private static String DB_NAME = "jointapps.db";
	private static final int DB_VERSION = 1;

	public enum OpenMode {
		WRITABLE,
	};

	public SQLiteDatabase exec = null;

	public Database(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		exec = getReadableDatabase();
	}

	/**
	 * The mode value is never read; calling this overload is what opens a writable handle.
	 */
	public Database(Context context, OpenMode mode) {
		super(context, DB_NAME, null, DB_VERSION);
		exec = getWritableDatabase();
	}

	public static void init(Context context) {
		Database db = new Database(context);
		db.vacuum();
		db.close();
	}

	public static void setDatabaseName(String loginId) {
		DB_NAME = new StringBuilder()
					.append(loginId)
					.append(".db")
					.toString();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Data[] tables = new Data[] {
				new AppTable(),
		};

		for(Data table : tables) {
			// A new database counts as an upgrade from version 0, so tables are built from their
			// create SQL alone.
			String[] sql = table.getCreateSQL(0, DB_VERSION);
			if (sql != null) {
				for (String query : sql) {
					db.execSQL(query);
				}
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Data[] tables = new Data[] {
				new AppTable(),
		};

		for (Data table : tables) {
			// On upgrade, each table runs its create SQL and then its update SQL, both for the
			// same version range.
			String[] sqls = table.getCreateSQL(oldVersion, newVersion);
			if (sqls != null) {
				for (String sql : sqls) {
					db.execSQL(sql);
				}
			}

			sqls = table.getUpdateSQL(oldVersion, newVersion);
			if (sqls != null) {
				for (String sql : sqls) {
					db.execSQL(sql);
				}
			}
		}
	}

	@Override
	public void close() {
		super.close();
		// The helper is closed first, then the handle it opened, and the handle is then set to
		// null.
		if (exec != null) {
			exec.close();
		}
		exec = null;
	}

	public void vacuum() {
		exec.execSQL("vacuum");
	}

}
