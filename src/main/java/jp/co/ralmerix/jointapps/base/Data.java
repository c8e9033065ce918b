/*
 * Base for table classes. It lazily opens the SQLite database, runs queries and writes through it,
 * and tracks every cursor it returns so that close can release them. Reads use a readable handle.
 * Writes need a writable one, so the database is closed and reopened when the current handle is
 * read-only. Subclasses supply schema SQL for each version and their own cursor.
 */
package jp.co.ralmerix.jointapps.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.LinkedList;
import java.util.List;

public abstract class Data {

	private Database db = null;
	/**
	 * Holds the cursors returned by select; it is created on the first select and dropped in
	 * close.
	 */
	private List<Cursor> cursors = null;

	public void open(Context context) {
		if (db == null) {
			db = new Database(context);
		}
	}

	public void openWritableDB(Context context) {
		if (db != null) {
			// A handle that is already writable is reused. A read-only one is closed first, which
			// also closes every tracked cursor, so cursors from earlier selects close on the first
			// write.
			if (!db.exec.isReadOnly()) {
				return;
			}
			close();
		}
		db = new Database(context, Database.OpenMode.WRITABLE);
	}

	public void close() {
		if (cursors != null) {
			for (Cursor c : cursors) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
		cursors = null;
		if (db != null) {
			db.close();
		}
		db = null;
	}

	public void close(Cursor c) {
		// Only cursors created by this instance are closed and removed; any other cursor is left
		// untouched.
		if (cursors != null && cursors.contains(c)) {
			cursors.remove(c);
			if (!c.isClosed()) {
				c.close();
			}
		}
	}

	public abstract String[] getCreateSQL(int oldVersion, int newVersion);
	public abstract String[] getUpdateSQL(int oldVersion, int newVersion);
	public abstract Cursor getCursor(Context context);

	protected Cursor select(
			Context context,
			String table,
			String[] columns,
			String selection,
			String[] selectionArgs,
			String groupBy,
			String having,
			String orderBy,
			String limit
	) {
		if (cursors == null) {
			cursors = new LinkedList<Cursor>();
		}
		open(context);
		// The query runs on whichever handle is open, readable or writable.
		Cursor c = db.exec.query(
				table,
				columns,
				selection,
				selectionArgs,
				groupBy,
				having,
				orderBy,
				limit
	 	);
		cursors.add(c);
		return c;
	}

	protected long insert(Context context, String table, ContentValues values) throws DataException {
		openWritableDB(context);
		long id = db.exec.insert(table, null, values);
		// SQLite reports a failed insert as -1; that result is turned into a DataException naming
		// the table.
		if (id == -1) {
			throw new DataException(String.format("SQLiteInsertError: %s", table));
		}
		return id;
	}

	protected void update(Context context, String table, ContentValues values, String whereClause, String[] whereArgs) {
		openWritableDB(context);
		db.exec.update(table, values, whereClause, whereArgs);
	}

	protected void delete(Context context, String table, String whereClause, String[] whereArgs) {
		openWritableDB(context);
		db.exec.delete(table, whereClause, whereArgs);
	}

	protected void execute(Context context, String sql, String[] bindArgs) {
		openWritableDB(context);
		db.exec.execSQL(sql, bindArgs);
	}

	/**
	 * Call in this order: beginTransaction, the writes, commit, then endTransaction. Calling
	 * endTransaction without commit rolls the writes back.
	 */
	public void beginTransaction(Context context) {
		openWritableDB(context);
		db.exec.beginTransaction();
	}

	public void endTransaction() {
		db.exec.endTransaction();
	}

	public void commit() {
		db.exec.setTransactionSuccessful();
	}

	public static class DataException
		extends Exception
	{

		private static final long serialVersionUID = 6809145912234024978L;

		public DataException(String msg) {
			super(msg);
		}

	}

}
