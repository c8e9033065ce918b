/*
 * Shows a text label built from the block's "label", "color", "font-family" and "font-size"
 * properties. setData later replaces the text with a "TEXT" StringData. getData returns null.
 */
package jp.co.ralmerix.jointapps.blocks.expression;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockExpression;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.StringData;

public class LabelViewBlock extends BlockExpression {

	private TextView textView = null;

	@Override
	public void onCreate(FrameLayout layout) {
		
		String labelValue = getProperty("label");
		// Default 10; TextView.setTextSize(float) reads the value as scaled pixels (sp).
		Float fontSize = getPropertyFloat("font-size", 10F);

		this.textView = new TextView(layout.getContext());
		setLayout(this.textView, 100, 100, 0, 0);
		this.textView.setTextColor(getColor());
		this.textView.setText(labelValue);

		Typeface typeFace = getFont();
		if (typeFace != null) {
			this.textView.setTypeface(typeFace);
		}
		this.textView.setTextSize(fontSize);

		layout.addView(this.textView);
	}
	
	private int getColor() {
		String color = getProperty("color", null);
		int rtn = Color.BLACK;
		if (color != null) {
			// Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name, and
			// throws IllegalArgumentException for anything else; with no property the text is
			// black.
			rtn = Color.parseColor(color);
		}
		return rtn;
	}

	private Typeface getFont() {
		Typeface typeFace = null;
		// -1 means no font, and the TextView keeps its default typeface; otherwise the font file
		// at the resource URI's path is loaded.
		int resourceFontFamily = getPropertyInt("font-family", -1);
		if (resourceFontFamily != -1) {
			Uri fontUri = getResourceUri(resourceFontFamily);
			typeFace = Typeface.createFromFile(fontUri.getPath());
		}
		return typeFace;
	}

	@Override
	public void setData(Map<String, Data> data) {

		Data param = data.get("TEXT");
		// Data that is missing or not a StringData is ignored, and the current text stays.
		if (param != null && param instanceof StringData) {
			StringData label = (StringData) param;
			this.textView.setText(label.getData());
		}
	}

	@Override
	public Map<String, Data> getData() {
		return null;
	}
	
}
