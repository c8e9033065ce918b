/*
 * Shared base for screens. It closes the subclass's Data when the activity is destroyed and offers
 * helpers that start other activities, optionally with an appId extra. It also routes the common
 * tab buttons to this activity's onClick, which subclasses must implement.
 */
package jp.co.ralmerix.jointapps.base;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.ralmerix.jointapps.R;

public abstract class BaseActivity
		extends Activity
		implements View.OnClickListener
{

	/**
	 * Subclasses set this; if it is non-null, onDestroy closes it, which releases its cursors and
	 * database.
	 */
	protected Data data = null;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (data != null) {
			data.close();
		}
	}

	protected void changeActivity(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		// REORDER_TO_FRONT brings an existing instance of the target to the top instead of
		// stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	protected void changeActivity(Class<?> activityClass, String appId) {
		Intent intent = new Intent(this, activityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("appId", appId);
		startActivity(intent);
	}

	/**
	 * Without the reorder flag, each call starts a new instance that carries its own appId.
	 */
	protected void changeNewActivity(Class<?> activityClass, String appId) {
		Intent intent = new Intent(BaseActivity.this, activityClass);
		intent.putExtra("appId", appId);
		startActivity(intent);
	}


	protected void setTitlebar(int title) {
		// どうするか未定
	}

	/**
	 * The current tab's button is disabled, and all four tab buttons report clicks to this
	 * activity.
	 */
	protected void setTabbar(int selectId) {
		findViewById(selectId).setEnabled(false);
		findViewById(R.id.common_btn_myapp).setOnClickListener(this);
		findViewById(R.id.common_btn_search).setOnClickListener(this);
		findViewById(R.id.common_btn_setting).setOnClickListener(this);
		findViewById(R.id.common_btn_news).setOnClickListener(this);
	}

}
