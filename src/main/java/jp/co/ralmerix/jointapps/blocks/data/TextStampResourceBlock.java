/*
 * Turns typed text into a bitmap stamp. The first getData call finds no stamp, opens a dialog and
 * returns an empty map. The dialog has four size buttons, a grid of ten colours, a text field and
 * a commit button. Commit renders the text with the chosen size and colour into the stamp field
 * and closes the dialog, so later getData calls return a copy under "IMAGE". onInitialize and
 * onDestroy recycle the stamp, after which getData asks again; onDeactive and onDestroy close any
 * open dialog.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.PaintDrawable;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralmerix.jointapps.blocks.R;
import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class TextStampResourceBlock extends BlockData
										implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Kept so that showDialog opens no second dialog while one is visible, and so that onClick and
	 * the lifecycle methods can close it.
	 */
	private AlertDialog dialog = null;
	/**
	 * Null until the commit button renders text; getData uses null to decide between opening the
	 * dialog and returning the image.
	 */
	private Bitmap stamp = null;
	private float DEFAULT_FONT_SIZE = 64.f;
	private final int LABEL_MAX_LENGTH = 20;
	
	private RadioButton[] stampSize = null;
	private GridView colorGridView = null;
	/**
	 * Index into COLOR_LIST, starting at 0 (black). newView never resets it, so a reopened dialog
	 * keeps the last colour chosen.
	 */
	private int colorGridSelectIndex = 0;
	private EditText editText = null;
	
	/**
	 * Ten colours in a five-column grid, so two rows.
	 */
	private final int[] COLOR_LIST = {
			Color.BLACK, Color.BLUE,	Color.CYAN,	 Color.GRAY, Color.GREEN, 
			Color.MAGENTA, Color.RED,	Color.YELLOW, Color.LTGRAY, Color.WHITE
			};
	
	public TextStampResourceBlock() {
	}
	
	@Override
	public Map<String, Data> getData(FrameLayout layout)
			throws BlockRuntimeException {

		Map<String, Data> data = new HashMap<String, Data>();
		// No image yet: the caller gets an empty map now and only receives "IMAGE" on a call made
		// after the user commits.
		if (this.stamp == null) {
			showDialog(layout.getContext());
		} else {
			BitmapData image = new BitmapData();
			// A new mutable ARGB_8888 bitmap is handed out, so recycling the stored stamp later
			// does not touch what the caller received.
			image.setData(this.stamp.copy(Bitmap.Config.ARGB_8888, true));
			data.put("IMAGE", image);
		}
		
		return data;
	}

	@Override
	public void setData(FrameLayout layout, Map<String, Data> data)
			throws BlockRuntimeException {

	}
	

	/**
	 * Each opening builds a fresh view, which rebinds stampSize, colorGridView and editText to the
	 * new widgets that onClick reads.
	 */
	private void showDialog(Context context) {
		// ダイアログが一度も表示されていないか、表示されていない場合のみ実行する
		if (this.dialog == null || !this.dialog.isShowing()) {

			AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);
			View view = newView(context);
			
			if (view != null) {
				mDialogBuilder.setView(view);
				this.dialog = mDialogBuilder.create();
				this.dialog.show();
			}
		}
	}
	
	private View newView(Context context) {
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		addLabel("大きさ", layout);
		RadioGroup rdoGrp = new RadioGroup(context);
		rdoGrp.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		RadioButton size1 = new RadioButton(context);
		RadioButton size2 = new RadioButton(context);		
		RadioButton size3 = new RadioButton(context);
		RadioButton size4 = new RadioButton(context);

		this.stampSize = new RadioButton[4];
		this.stampSize[0] = size1;
		this.stampSize[1] = size2;
		this.stampSize[2] = size3;
		this.stampSize[3] = size4;
		
		// Each tag holds a Float font size (48, 64, 96, 128) that onClick reads back with a cast
		// to Float.
		size1.setTag(48.f);
		size2.setTag(DEFAULT_FONT_SIZE);
		size3.setTag(96.f);
		size4.setTag(128.f);
		
		rdoGrp.setOrientation(RadioGroup.HORIZONTAL);
		rdoGrp.addView(size1);
		rdoGrp.addView(size2);
		rdoGrp.addView(size3);
		rdoGrp.addView(size4);
		layout.addView(rdoGrp);
		// Runs after the buttons are added, because RadioGroup gives an id to each added child
		// that has none; the 64 button starts checked.
		rdoGrp.check(size2.getId());

		addLabel("色", layout);
		List<StampInfo> resourceList = new ArrayList<StampInfo>();
		for (int i = 0; i < COLOR_LIST.length; i++) {

			StampInfo stampInfo = new StampInfo(COLOR_LIST[i]);
			resourceList.add(stampInfo);
		}

		this.colorGridView = new GridView(context);
		this.colorGridView.setNumColumns(5);
		this.colorGridView.setHorizontalSpacing(20);
		this.colorGridView.setVerticalSpacing(20);
		
		StampSelectAdapter adapter = new StampSelectAdapter(context, R.layout.pen_select, resourceList);

		this.colorGridView.setAdapter(adapter);
		this.colorGridView.setClickable(false);
		this.colorGridView.setLongClickable(false);
		this.colorGridView.setOnItemClickListener(this);
		// Same translucent grey that getView and onItemClick use for the selected cell.
		PaintDrawable bg = new PaintDrawable(Color.argb(0xc8,0xc8,0xc8,0xc8));
		this.colorGridView.setSelector(bg);
		layout.addView(this.colorGridView);

		addLabel("文字", layout);
		this.editText = new EditText(context);
		this.editText.setSingleLine();
		this.editText.setMaxLines(1);
		this.editText.setFocusableInTouchMode(true);
		this.editText.setHeight(50);
		this.editText.setHint("文字を入力してください");

		// Limits typing to 20 characters; onClick checks the length again before rendering.
		InputFilter[] inputFilter =	{new InputFilter.LengthFilter(LABEL_MAX_LENGTH)};
		this.editText.setFilters(inputFilter);

		layout.addView(this.editText);

		Button commitButton = new Button(context);
		commitButton.setText("入力完了");
		commitButton.setOnClickListener(this);
		layout.addView(commitButton);
		return layout;
	}

	private void addLabel(String text, LinearLayout parent) {
		TextView label = new TextView(parent.getContext());
		label.setText(text);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(10, 10, 10, 0);
		label.setLayoutParams(params);
		parent.addView(label);
	}
	
	@Override
	public void onInitialize() {
		// Dropping the stamp makes the next getData open the dialog again.
		super.onInitialize();
		if (this.stamp != null) {
			this.stamp.recycle();
			this.stamp = null;
		}
	}

	@Override
	public void onDeactive() {
		// Only the dialog is closed here; the stamp survives, so getData keeps returning it.
		super.onDeactive();
		if (this.dialog != null) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			this.dialog = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.stamp != null) {
			this.stamp.recycle();
			this.stamp = null;
		}
		if (this.dialog != null) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			this.dialog = null;
		}
	}
	
	private class StampInfo {
		public int color;
		public StampInfo(int color) {
			this.color = color;
		}
	}

	private class StampSelectAdapter extends
								ArrayAdapter<StampInfo> {
	
		public StampSelectAdapter(Context context, int textViewResourceId,
				List<StampInfo> objects) {
			super(context, textViewResourceId, objects);
		}
	
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Cells are reused, but every call draws a new 50×50 circle in the item's colour.
			View rtn = null;
			if (convertView == null) {
				
				rtn = new ImageView(parent.getContext());
			} else {
				rtn = convertView;
			}
			
			ImageView image = (ImageView) rtn;
			StampInfo item = this.getItem(position);

			int size = 50;
			Bitmap temp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(temp);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(item.color);
			canvas.drawOval(new RectF(0, 0, size, size), paint);
			image.setImageBitmap(temp);
			// The highlight is recomputed from the stored index, so a reused cell that scrolls
			// back shows the right state.
			if (TextStampResourceBlock.this.colorGridSelectIndex == position) {
				rtn.setBackgroundColor(Color.argb(0xc8,0xc8,0xc8,0xc8));
			} else {
				rtn.setBackgroundColor(Color.TRANSPARENT);
			}
	
			return image;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The old cell is cleared before the index moves. getChildAt indexes the grid's current
		// child views, so the position is taken relative to the first visible one; a cell scrolled
		// out of sight gets its background from getView when it comes back.
		View old = this.colorGridView.getChildAt(this.colorGridSelectIndex - this.colorGridView.getFirstVisiblePosition());
		if (old != null) {
			old.setBackgroundColor(Color.TRANSPARENT);
		}
		// onClick reads this index to look up the colour.
		this.colorGridSelectIndex = position;
		view.setBackgroundColor(Color.argb(0xc8,0xc8,0xc8,0xc8));
	}

	@Override
	public void onClick(View view) {

		// Stays 64 if no size button is checked.
		float selectSize = DEFAULT_FONT_SIZE;
		
		for (int i = 0; i < this.stampSize.length; i++) {
			if (this.stampSize[i].isChecked()) {
				selectSize = (Float)this.stampSize[i].getTag();
				break;
			}
		}
		
		StampInfo colorInfo = (StampInfo) this.colorGridView.getItemAtPosition(this.colorGridSelectIndex);
		int labelColor = colorInfo.color;
		String label = this.editText.getText().toString();
		
		// On empty text a toast is shown and the method returns before dismiss, so the dialog
		// stays open and the stamp is unchanged.
		if (label.length() <= 0) {
			Toast.makeText(view.getContext(), "文字を入力してください。", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (label.length() > LABEL_MAX_LENGTH) {
			Toast.makeText(view.getContext(), "" + LABEL_MAX_LENGTH + "文字以内で入力してください。", Toast.LENGTH_LONG).show();
			return;
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(labelColor);
		paint.setTextSize(selectSize); 
		Rect bounds = new Rect();
		paint.getTextBounds(label, 0, label.length(), bounds);
		Paint.FontMetrics fontMetrix = paint.getFontMetrics();
		int labelWidth = (int) paint.measureText(label);
		// top is negative (above the baseline), so its absolute value plus bottom is the full line
		// height; with top -60 and bottom 15 the height is 75.
		int labelHeight = (int) (Math.abs(fontMetrix.top) + fontMetrix.bottom);
		
		// Each side gets a 1 px margin; text 200 wide and 75 high gives a 202×77 bitmap.
		this.stamp = Bitmap.createBitmap(labelWidth + 2, labelHeight + 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(this.stamp);
		// The baseline is placed |ascent| + 1 px down, so the tallest glyphs begin inside the 1 px
		// top margin.
		canvas.drawText(label, 1, Math.abs(fontMetrix.ascent) + 1, paint);

		// Closing the dialog ends input; the next getData finds the stamp and returns it.
		this.dialog.dismiss();
	}
}
