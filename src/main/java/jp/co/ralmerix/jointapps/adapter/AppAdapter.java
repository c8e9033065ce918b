/*
 * Binds each Cursor row to an app list item. newView builds the item from the app_list_item layout
 * through DataBinder. bindView fills in the name, summary and icon from the current row and tags
 * the view with the row's app_id.
 */
package jp.co.ralmerix.jointapps.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import jp.co.ralmerix.jointapps.R;
import jp.co.ralmerix.jointapps.base.DataBinder;

public class AppAdapter extends CursorAdapter {

	private DataBinder binder = null;

	public AppAdapter(Context context, Cursor c) {
		super(context, c);

		binder = DataBinder.getInstance();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = binder.getView(context, parent, R.layout.app_list_item);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The app_id is stored as the view's tag and is reused below to build the icon path.
		String appId = cursor.getString(cursor.getColumnIndex("app_id"));
		view.setTag(appId);

		binder.setTextView(cursor, view, R.id.app_list_item_name, "app_name");
		binder.setTextView(cursor, view, R.id.app_list_item_description, "summary");

		// The icon path is the external files directory plus /apps/<app_id>/icon.png, so app_id 42
		// gives a path ending in /apps/42/icon.png.
		String path = new StringBuilder()
			.append(context.getExternalFilesDir(null).getAbsolutePath())
			.append("/apps/").append(appId).append("/icon.png")
			.toString();
		Bitmap bitmap = binder.loadImageFile(path);

		binder.setImageView(view, R.id.app_list_item_icon, bitmap);
	}

}
