/*
 * Helps fill rows and similar views: it inflates a layout without attaching it, then sets text
 * from a string or a cursor column, and sets bitmaps on views found by id under that root. The
 * setters cast the found view, so the id must name a TextView or ImageView inside root.
 */
package jp.co.ralmerix.jointapps.base;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.ralmerix.jointapps.lib.data.FileUtil;

/**
 * Binds values to views. The file members (save, load, delete) are FileUtil's.
 */
public class DataBinder extends FileUtil {

	private static DataBinder instance = null;

	private DataBinder() {
	}

	/**
	 * Synchronized, so two first calls at the same time still create only one instance.
	 */
	public static synchronized DataBinder getInstance() {
		if (instance == null) {
			instance = new DataBinder();
		}
		return instance;
	}

	public View getView(Context context, ViewGroup parent, int layoutId) {
		// Passing false returns the view unattached while parent still supplies its layout
		// parameters, so the caller adds it itself.
		return LayoutInflater.from(context).inflate(layoutId, parent, false);
	}

	public void setTextView(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	public void setTextView(Cursor cursor, View root, int id, String column) {
		setTextView(root, id, cursor.getString(cursor.getColumnIndex(column)));
	}

	public void setImageView(View root, int id, Bitmap bitmap) {
		((ImageView) root.findViewById(id)).setImageBitmap(bitmap);
	}

}
