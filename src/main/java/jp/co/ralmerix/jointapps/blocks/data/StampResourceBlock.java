/*
 * Lets the user pick a stamp image from files listed in the "source" property and returns it at a
 * chosen scale. Until a stamp is held, getData opens a dialog and returns an empty map. The dialog
 * has four scale radio buttons and a four-column grid of thumbnails decoded from each id's file. A
 * tap decodes that file again, draws it scaled into a new bitmap kept in stamp, and closes the
 * dialog. After that, every getData call returns a fresh mutable copy under IMAGE; onInitialize
 * and onDestroy recycle the stored bitmap.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralmerix.jointapps.blocks.R;
import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * スタンプリソースのブロック
 */
public class StampResourceBlock extends BlockData implements AdapterView.OnItemClickListener {
	
	/**
	 * ダイアログ
	 */
	private AlertDialog dialog = null;
	
	/**
	 * 画像
	 */
	private Bitmap stamp = null;
	
	/**
	 * デフォルトのサイズ
	 */
	private float DEFAULT_SIZE_SCALE = 1.0f;
	
	/**
	 * スタンプサイズ
	 */
	private RadioButton[] stampSize = null;
	
	/*
	 * (非 Javadoc)
	 * @see jp.co.ralmerix.jointapps.lib.blocks.BlockData#getData(
	 * android.widget.FrameLayout)
	 */
	@Override
	public Map<String, Data> getData(FrameLayout target)
			throws BlockRuntimeException {
		// Both branches build a new map; only the second adds an entry.
		Map<String, Data> data;
		
		if (stamp == null) {
			// ダイアログを表示する
			showDialog(target.getContext());
			
			data = new HashMap<String, Data>();
		} else {
			data = new HashMap<String, Data>();
			
			// 設定されたものを送信する(変更可能なイメージとして一度コピーを返す)
			BitmapData stampData = new BitmapData();
			// The receiver gets its own ARGB_8888 copy, so changing it leaves the stored stamp
			// intact for the next call.
			stampData.setData(stamp.copy(Bitmap.Config.ARGB_8888, true));
			data.put("IMAGE", stampData);
		}
		
		return data;
	}

	/**
	 * ダイアログを表示します。
	 * @param context 現在のコンテキスト
	 */
	private void showDialog(Context context) {
		// The dialog is rebuilt only when none is showing, so repeated calls do not open a second
		// one.
		if (dialog == null || !dialog.isShowing()) {
			AlertDialog.Builder builder  = new AlertDialog.Builder(context);
			// newView returns null when the "source" property is absent; then no dialog is shown
			// and getData keeps returning an empty map.
			View view = newView(context);
			// 画像ソースの設定が無い場合は表示しない
			if (view != null) {
				builder.setView(view);
				dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	/**
	 * 画面を生成します。
	 * @param context 現在のコンテキスト
	 * @return 画面
	 */
	private View newView(Context context) {
		// 横幅 全体、縦幅 全体で縦に並べます
		LinearLayout ret = new LinearLayout(context);
		
		// 画像リソースIDリストをプロパティから取得
		final String source = getProperty("source");
		// The check happens before any widgets are built, so a missing property costs only the
		// bare layout.
		if (source == null) return null;
		ret.setOrientation(LinearLayout.VERTICAL);
		
		//----------------------------
		// スタンプのサイズを選択
		RadioGroup sizeGroup = new RadioGroup(context);
		sizeGroup.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		RadioButton radio0 = new RadioButton(context);
		RadioButton radio1 = new RadioButton(context);
		RadioButton radio2 = new RadioButton(context);
		RadioButton radio3 = new RadioButton(context);
		// The array is kept in tag order for the scan in onItemClick.
		stampSize = new RadioButton[4];
		stampSize[0] = radio0;
		stampSize[1] = radio1;
		stampSize[2] = radio2;
		stampSize[3] = radio3;
		
		// The floats are boxed to Float as tags, and onItemClick casts them back; for example, the
		// first button scales by 0.3.
		radio0.setTag(0.3f);
		radio1.setTag(0.6f);
		radio2.setTag(DEFAULT_SIZE_SCALE);
		radio3.setTag(2.0f);
		sizeGroup.setOrientation(RadioGroup.HORIZONTAL);
		sizeGroup.addView(radio0);
		sizeGroup.addView(radio1);
		sizeGroup.addView(radio2);
		sizeGroup.addView(radio3);
		
		ret.addView(sizeGroup);
		
		// デフォルトを選択
		sizeGroup.check(radio2.getId());
		
		//----------------------------
		// スタンプ画像をグリッド表示
		String[] resourceIds = source.split(",", 0);
		
		// Ids come from splitting the property on commas, so "3,5" gives ids 3 and 5; an entry
		// that is not a plain integer, such as " 5", makes parseInt throw NumberFormatException.
		List<StampInfo> resourceList = new ArrayList<StampInfo>();
		for (int i = 0; i < resourceIds.length; i++) {
			int resId = Integer.parseInt(resourceIds[i]);
			Bitmap bmp = BitmapFactory.decodeFile(getResourceUri(resId).getPath());
			// Files that fail to decode are skipped, so grid positions can differ from positions
			// in the property; onItemClick therefore uses each item's resourceId, not the
			// position.
			if (bmp != null) {
				StampInfo info = new StampInfo(resId, bmp);
				resourceList.add(info);
			}
		}

		GridView gridView = new GridView(context);
		gridView.setNumColumns(4);
		gridView.setHorizontalSpacing(10);
		gridView.setVerticalSpacing(10);
		// getView builds its own ImageView, so the layout id is passed only to satisfy the
		// ArrayAdapter constructor.
		StampSelectAdapter adapter = new StampSelectAdapter(
				context, R.layout.pen_select, resourceList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		ret.addView(gridView);
		
		return ret;
	}
	
	/*
	 * (非 Javadoc)
	 * @see jp.co.ralmerix.jointapps.lib.blocks.Block#setData(
	 * android.widget.FrameLayout,
	 * java.util.Map<String,jp.co.ralmerix.jointapps.lib.data.Data>)
	 */
	@Override
	public void setData(FrameLayout target, Map<String, Data> data)
			throws BlockRuntimeException {
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.ralmerix.jointapps.lib.blocks.BlockData#onInitialize()
	 */
	@Override
	public void onInitialize() {
		super.onInitialize();
		if (stamp != null) {
			// The bitmap is recycled before being dropped, and the next getData call opens the
			// dialog again.
			stamp.recycle();
			stamp = null;
		}
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.ralmerix.jointapps.lib.blocks.Block#onDeactive()
	 */
	@Override
	public void onDeactive() {
		super.onDeactive();
		if (dialog != null) {
			// Only the dialog is released, so the chosen stamp survives deactivation.
			if (dialog.isShowing()) dialog.dismiss();
			dialog = null;
		}
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.ralmerix.jointapps.lib.blocks.BlockData#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (stamp != null) {
			stamp.recycle();
			stamp = null;
		}
		if (dialog != null) {
			if (dialog.isShowing()) dialog.dismiss();
			dialog = null;
		}
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener
	 * #onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// アイテムを取り出す
		StampInfo stampItem = (StampInfo)parent.getItemAtPosition(position);
		
		// 選択されたサイズを取り出す(Tag でサイズで指定する)
		float selectScale = DEFAULT_SIZE_SCALE;
		// Uses the first checked button; if none is checked, the scale stays at
		// DEFAULT_SIZE_SCALE.
		for (int i = 0; i < stampSize.length; i++) {
			if (stampSize[i].isChecked()) {
				selectScale = (Float)stampSize[i].getTag();
				break;
			}
		}
		
		// ファイルを取得
		Uri resourceUri = getResourceUri(stampItem.resourceId);
		Bitmap resourceBmp = BitmapFactory.decodeFile(resourceUri.getPath());
		// Sizes are truncated toward zero; a 200×150 file at scale 0.3 gives a 60×45 stamp.
		int stampWidth = (int)(resourceBmp.getWidth() * selectScale);
		int stampHeight = (int)(resourceBmp.getHeight() * selectScale);
		Bitmap stampBmp = Bitmap.createBitmap(
				stampWidth, stampHeight, Bitmap.Config.ARGB_8888);
		Canvas decoCanvas = new Canvas(stampBmp);
		// 選択された倍率で拡大縮小して描く
		Matrix matrix = new Matrix();
		// The matrix uses the same factor that sized the bitmap, so the drawn image fills it
		// exactly.
		matrix.postScale(selectScale, selectScale);
		decoCanvas.drawBitmap(resourceBmp, matrix, new Paint());
		// The full-size decode is no longer needed once it has been drawn into stampBmp.
		resourceBmp.recycle();
		
		// getData copies this bitmap on every call rather than handing it out.
		stamp = stampBmp;
		dialog.dismiss();
	}
	
	/**
	 * スタンプイメージ情報
	 */
	private class StampInfo {
		
		/**
		 * リソース ID
		 */
		public int resourceId = 0;
		
		/**
		 * イメージ
		 */
		public Bitmap imageBitmap = null;
		
		/**
		 * @param resId リソースID
		 * @param bmp イメージ
		 */
		public StampInfo(int resId, Bitmap bmp) {
			super();
			// The id is kept so a tap can decode the full file again; the bitmap serves only as
			// the grid thumbnail.
			this.resourceId = resId;
			this.imageBitmap = bmp;
		}
	}
	
	/**
	 * スタンプ選択アダプタ
	 */
	private class StampSelectAdapter extends ArrayAdapter<StampInfo> {

		/**
		 * @param context
		 * @param resource
		 * @param objects
		 */
		public StampSelectAdapter(
				Context context, int resource, List<StampInfo> objects) {
			super(context, resource, objects);
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ArrayAdapter<StampInfo>
		 * #getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is cast straight to ImageView, which holds because this getView only
			// returns ImageViews.
			ImageView stampImageView = (ImageView)(convertView != null ? 
					convertView : new ImageView(parent.getContext()));
			
			// 画像を設定
			StampInfo stampItem = getItem(position);
			// The thumbnail is the full decoded bitmap, scaled by the ImageView.
			stampImageView.setImageBitmap(stampItem.imageBitmap);
			
			return stampImageView;
		}
	}
}
