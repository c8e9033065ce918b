/*
 * Lets the user pick a drawing pen and reports the choice as a comma-joined text value. The first
 * getData call, while no pen is held, opens a dialog and returns an empty map. The dialog has a
 * row of four width radio buttons and a list of 44 preset pens, made of 11 entries in each of four
 * styles. Tapping a pen combines it with the checked width, keeps it in pen, hands it to sendData
 * and closes the dialog; later getData calls return the same text. onInitialize clears the pen,
 * onDeactive closes the dialog, and onDestroy does both.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralmerix.jointapps.blocks.R;
import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.StringData;

/**
 * ペンソースブロック
 */
public class PenSourceBlock extends BlockData implements AdapterView.OnItemClickListener {

	/**
	 * ペンリスト
	 */
	private static final PenInfo[] PEN_LIST = {
		new PenInfo("通常水色", "#FF00FFFF", "", R.drawable.pens_no_0001),
		new PenInfo("通常青色", "#FF0000FF", "", R.drawable.pens_no_0002),
		new PenInfo("通常黒色", "#FF000000", "", R.drawable.pens_no_0003),
		new PenInfo("通常緑色", "#FF00FF00", "", R.drawable.pens_no_0004),
		new PenInfo("通常灰色", "#FFCCCCCC", "", R.drawable.pens_no_0005),
		new PenInfo("通常橙色", "#FFFF8000", "", R.drawable.pens_no_0006),
		new PenInfo("通常紅紫色", "#FFFF00FF", "", R.drawable.pens_no_0007),
		new PenInfo("通常赤色", "#FFFF0000", "", R.drawable.pens_no_0008),
		new PenInfo("通常紫色", "#FF8000FF", "", R.drawable.pens_no_0009),
		new PenInfo("通常白色", "#FFFFFFFF", "", R.drawable.pens_no_0010),
		new PenInfo("通常黄色", "#FFFFFF00", "", R.drawable.pens_no_0011),
		new PenInfo("エンボス水色", "#FF00FFFF", "EMBOSS", R.drawable.pens_e_0001),
		new PenInfo("エンボス青色", "#FF0000FF", "EMBOSS", R.drawable.pens_e_0002),
		new PenInfo("エンボス黒色", "#FF000000", "EMBOSS", R.drawable.pens_e_0003),
		new PenInfo("エンボス緑色", "#FF00FF00", "EMBOSS", R.drawable.pens_e_0004),
		new PenInfo("エンボス灰色", "#FFCCCCCC", "EMBOSS", R.drawable.pens_e_0005),
		new PenInfo("エンボス橙色", "#FFFF8000", "EMBOSS", R.drawable.pens_e_0006),
		new PenInfo("エンボス紅紫色", "#FFFF00FF", "EMBOSS", R.drawable.pens_e_0007),
		new PenInfo("エンボス赤色", "#FFFF0000", "EMBOSS", R.drawable.pens_e_0008),
		new PenInfo("エンボス紫色", "#FF8000FF", "EMBOSS", R.drawable.pens_e_0009),
		new PenInfo("エンボス白色", "#FFFFFFFF", "EMBOSS", R.drawable.pens_e_0010),
		new PenInfo("エンボス黄色", "#FFFFFF00", "EMBOSS", R.drawable.pens_e_0011),
		new PenInfo("ネオン水色", "#FF00FFFF", "NEON", R.drawable.pens_ne_0001),
		new PenInfo("ネオン青色", "#FF0000FF", "NEON", R.drawable.pens_ne_0002),
		new PenInfo("ネオン黒色", "#FF000000", "NEON", R.drawable.pens_ne_0003),
		new PenInfo("ネオン緑色", "#FF00FF00", "NEON", R.drawable.pens_ne_0004),
		new PenInfo("ネオン灰色", "#FFCCCCCC", "NEON", R.drawable.pens_ne_0005),
		new PenInfo("ネオン橙色", "#FFFF8000", "NEON", R.drawable.pens_ne_0006),
		new PenInfo("ネオン紅紫色", "#FFFF00FF", "NEON", R.drawable.pens_ne_0007),
		new PenInfo("ネオン赤色", "#FFFF0000", "NEON", R.drawable.pens_ne_0008),
		new PenInfo("ネオン紫色", "#FF8000FF", "NEON", R.drawable.pens_ne_0009),
		new PenInfo("ネオン白色", "#FFFFFFFF", "NEON", R.drawable.pens_ne_0010),
		new PenInfo("ネオン黄色", "#FFFFFF00", "NEON", R.drawable.pens_ne_0011),
		new PenInfo("ぼかし水色", "#FF00FFFF", "BLUR", R.drawable.pens_b_0001),
		new PenInfo("ぼかし青色", "#FF0000FF", "BLUR", R.drawable.pens_b_0002),
		new PenInfo("ぼかし黒色", "#FF000000", "BLUR", R.drawable.pens_b_0003),
		new PenInfo("ぼかし緑色", "#FF00FF00", "BLUR", R.drawable.pens_b_0004),
		new PenInfo("ぼかし灰色", "#FFCCCCCC", "BLUR", R.drawable.pens_b_0005),
		new PenInfo("ぼかし橙色", "#FFFF8000", "BLUR", R.drawable.pens_b_0006),
		new PenInfo("ぼかし紅紫色", "#FFFF00FF", "BLUR", R.drawable.pens_b_0007),
		new PenInfo("ぼかし赤色", "#FFFF0000", "BLUR", R.drawable.pens_b_0008),
		new PenInfo("ぼかし紫色", "#FF8000FF", "BLUR", R.drawable.pens_b_0009),
		new PenInfo("ぼかし白色", "#FFFFFFFF", "BLUR", R.drawable.pens_b_0010),
		new PenInfo("ぼかし黄色", "#FFFFFF00", "BLUR", R.drawable.pens_b_0011),
	};
	
	/**
	 * ダイアログ
	 */
	private AlertDialog dialog = null;
	
	/**
	 * ペン情報
	 */
	private PenInfo pen = null;
	
	/**
	 * ペンサイズ
	 */
	private RadioButton[] penSize = null;
	
	/*
	 * (非 Javadoc)
	 * @see jp.co.ralmerix.jointapps.lib.blocks.BlockData#getData(
	 * android.widget.FrameLayout)
	 */
	@Override
	public Map<String, Data> getData(FrameLayout target) {
		// While pen is null this map stays empty, so the call that opens the dialog returns no
		// TEXT entry.
		Map<String, Data> data = new HashMap<String, Data>();
		
		// pen is set only by onItemClick and cleared by onInitialize and onDestroy, so the dialog
		// reappears after either reset.
		if (pen == null) {
			// ダイアログを表示する
			showDialog(target.getContext());
		} else {
			// 設定されたものを送信する
			data.put("TEXT", new StringData(pen.toString()));
		}
		
		return data;
	}

	/**
	 * ダイアログを表示します。
	 * @param context 現在のコンテキスト
	 */
	private void showDialog(Context context) {
		// A dialog that is already showing is left alone, so repeated getData calls do not stack
		// dialogs; once closed, a new dialog and new size buttons are built.
		if (dialog == null || !dialog.isShowing()) {
			AlertDialog.Builder builder  = new AlertDialog.Builder(context);
			// newView replaces penSize, so onItemClick always reads the buttons of the most
			// recently built dialog.
			View view = newView(context);
			builder.setView(view);
			dialog = builder.create();
			dialog.show();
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
		ret.setOrientation(LinearLayout.VERTICAL);
		
		//----------------------------
		// 線の太さを選択
		RadioGroup sizeGroup = new RadioGroup(context);
		// The group is given full width and height of the vertical layout; the buttons are then
		// placed side by side inside it.
		sizeGroup.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		RadioButton radio0 = new RadioButton(context);
		RadioButton radio1 = new RadioButton(context);
		RadioButton radio2 = new RadioButton(context);
		RadioButton radio3 = new RadioButton(context);
		// The array order matches the tag order below, and onItemClick scans it from first to
		// last.
		penSize = new RadioButton[4];
		penSize[0] = radio0;
		penSize[1] = radio1;
		penSize[2] = radio2;
		penSize[3] = radio3;
		
		// Tags are strings copied verbatim into the pen's width field; for example, picking the
		// third button yields "8.0".
		radio0.setTag("1.0");
		radio1.setTag("4.0");
		radio2.setTag("8.0");
		radio3.setTag("24.0");
		sizeGroup.setOrientation(RadioGroup.HORIZONTAL);
		sizeGroup.addView(radio0);
		sizeGroup.addView(radio1);
		sizeGroup.addView(radio2);
		sizeGroup.addView(radio3);
		
		// The buttons are added to the group before the default is checked below, because
		// RadioGroup gives id-less buttons an id as they are added; that id is what the check by
		// radio2's id depends on.
		ret.addView(sizeGroup);
		
		// デフォルトを選択
		sizeGroup.check(radio2.getId());
		
		//----------------------------
		// ペン情報をリスト表示
		
		// リストビューを定義します。
		ListView listView = new ListView(context);
		listView.setBackgroundColor(Color.parseColor("#E7E7E7"));

		// ペンリストのアダプタを定義
		PenSelectAdapter adapter = new PenSelectAdapter(
				context, R.layout.pen_select, Arrays.asList(PEN_LIST));
		// The adapter wraps PEN_LIST in its own order, so a list position is also an index into
		// PEN_LIST.
		listView.setAdapter(adapter);
		// Clicks reach onItemClick on this block, which uses the position directly as that
		// PEN_LIST index.
		listView.setOnItemClickListener(this);
		ret.addView(listView);
		
		return ret;
	}
	
	/*
	 * (非 Javadoc)
	 * @see jp.co.ralmerix.jointapps.lib.blocks.Block#setData(
	 * android.widget.FrameLayout,
	 * java.util.Map<String,jp.co.ralmerix.jointapps.lib.data.Data>)
	 */
	@Override
	public void setData(FrameLayout target, Map<String, Data> data) {
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.ralmerix.jointapps.lib.blocks.BlockData#onInitialize()
	 */
	@Override
	public void onInitialize() {
		// Dropping the held pen makes the next getData call open the picker again instead of
		// returning the old choice.
		super.onInitialize();
		pen = null;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.ralmerix.jointapps.lib.blocks.Block#onDeactive()
	 */
	@Override
	public void onDeactive() {
		super.onDeactive();
		// Only the dialog is released here; the chosen pen survives deactivation and is still
		// returned by getData afterwards.
		if (dialog != null) {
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
		// Unlike onDeactive, destruction also forgets the pen.
		pen = null;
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
		// 選択されたペンサイズを取り出す(Tag でサイズで指定する)
		String size = "";
		// The first checked button wins; if none is checked, size stays "" and the width field of
		// the string is empty.
		for (int i = 0; i < penSize.length; i++) {
			if (penSize[i].isChecked()) {
				size = penSize[i].getTag().toString();
				break;
			}
		}
		
		// 選択されたペンを保持
		pen = new PenInfo(PEN_LIST[position], size);
		
		// 選択されたペンを送信
		Map<String, Data> data = new HashMap<String, Data>();
		// With the first pen and the default third width the text is "通常水色,#FF00FFFF,8.0,", and
		// the empty style leaves a trailing comma.
		data.put("TEXT", new StringData(pen.toString()));
		// The same text is stored in pen, so getData later returns an identical TEXT value.
		sendData(data);
		// The dialog is closed only after the data has been sent.
		dialog.dismiss();
	}
	
	/**
	 * ペン情報。
	 * ペン名称,色,太さ,種類
	 */
	private static class PenInfo {
		
		/**
		 * ペン名称
		 */
		private String name = null;
		
		/**
		 * 色
		 */
		private String color = null;
		
		/**
		 * 種類
		 */
		private String type = null;
		
		/**
		 * 太さ
		 */
		private String bold = "";
		
		/**
		 * アイコン
		 */
		private int icon = 0;
		
		/**
		 * @param name
		 * @param color
		 * @param type
		 * @param icon
		 */
		public PenInfo(String name, String color, String type, int icon) {
			// Preset entries start with an empty width; a width is added only through the copying
			// constructor.
			super();
			this.name = name;
			this.color = color;
			this.type = type;
			this.bold = "";
			this.icon = icon;
		}

		/**
		 * @param pen
		 * @param bold
		 */
		public PenInfo(PenInfo pen, String bold) {
			// Takes every field from the preset except the width, so PEN_LIST entries themselves
			// are never changed.
			super();
			this.name = pen.name;
			this.color = pen.color;
			this.type = pen.type;
			this.bold = bold;
			this.icon = pen.icon;
		}
		
		/**
		 * @return icon
		 */
		public int getIcon() {
			// Read by the adapter to show each pen's picture.
			return icon;
		}
		
		/*
		 * (非 Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// The order is name, color, width, style; for example, a NEON preset with width "1.0"
			// ends in ",1.0,NEON".
			return name + "," + color + "," + bold + "," + type;
		}
	}
	
	/**
	 * アダプタクラス。
	 */
	private static class PenSelectAdapter extends ArrayAdapter<PenInfo> {
		
		/**
		 * ペン設定
		 */
		private List<PenInfo> penList = null;
		
		/**
		 * @param context
		 * @param view
		 * @param penList
		 */
		public PenSelectAdapter(Context context, int view, List<PenInfo> penList) {
			super(context, view, penList);
			// Holds the same list given to ArrayAdapter so that getItem can read from it directly.
			this.penList = penList;
		}
		
		/*
		 * (非 Javadoc)
		 * @see android.widget.ArrayAdapter<PenInfo>
		 * #getItem(int)
		 */
		@Override
		public PenInfo getItem(int position) {
			// Returns the entry at the list position, which is also the PEN_LIST index.
			return penList.get(position);
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ArrayAdapter<PenInfo>
		 * #getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if (view == null) {
				// A new row is built only when there is no recycled one; recycled rows already
				// carry their ViewHolder tag.
				view = newView(parent.getContext(), position, parent);
			}
			
			// 情報をバインド
			bindView(view, parent.getContext(), position);
			// Both fresh and recycled rows are bound before being returned, so a reused row never
			// shows a stale icon.
			return view;
		}
		
		/**
		 * ビューを生成します。
		 * @param context 現在のコンテキスト
		 * @param position 選択位置
		 * @param parent 親ビュー
		 * @return 新しいビュー
		 */
		private View newView(Context context, int position, ViewGroup parent) {
			LinearLayout ret = new LinearLayout(context);
			
			// setPadding takes pixels, so this spacing is not scaled for screen density.
			int padding = 10;
			ret.setPadding(padding, padding, padding, padding);
			
			ViewHolder holder = new ViewHolder();
			holder.penImage = new ImageView(context);
			holder.penImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ret.addView(holder.penImage);
			
			// The holder is stored as the row's tag so bindView can reach the ImageView without
			// searching the view tree.
			ret.setTag(holder);
			
			return ret;
		}
		
		/**
		 * リストビューのアイテム情報。
		 * @param view 選択位置のビュー
		 * @param context 現在のコンテキスト
		 * @param position 選択位置
		 */
		private void bindView(View view, Context context, final int position) {
			// The cast requires a row made by newView; the icon is then taken from PEN_LIST at the
			// same position, which matches penList because both come from PEN_LIST.
			ViewHolder holder = (ViewHolder) view.getTag();
			
			// 画像を設定
			holder.penImage.setImageResource(PEN_LIST[position].getIcon());
		}
	}

	/**
	 * ホルダクラス
	 */
	private static class ViewHolder {

		/**
		 * ペンイメージ
		 */
		private ImageView penImage = null;
	}
}
