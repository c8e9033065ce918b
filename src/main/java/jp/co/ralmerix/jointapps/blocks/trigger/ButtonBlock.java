/*
 * Builds a labelled button for a trigger block, fires the block's event on every click, and swaps
 * the button's background between two optional images while it is pressed. onCreate loads both
 * images from numeric resource ids in the block's properties and keeps them in fields that onTouch
 * reads, so touch handling depends on onCreate having run first. onDestroy clears both fields.
 */
package jp.co.ralmerix.jointapps.blocks.trigger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.co.ralmerix.jointapps.lib.blocks.BlockTrigger;

/**
 * ボタンブロック
 *
 */
public class ButtonBlock extends BlockTrigger implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Pressed-state image; null when the "button-on" property names no decodable file, and then
	 * the background never changes on touch.
	 */
	private Drawable buttonOn = null;
	private Drawable buttonOff = null;
	
	/**
	 * ブロック生成
	 */
	@Override
	public void onCreate(FrameLayout layout) {
		String label = getProperty("label");
		this.buttonOn = getBackgroundResource("button-on");
		this.buttonOff = getBackgroundResource("button-off");
		
		// ボタン生成
		Button button = new Button( layout.getContext() );
		setLayout( button, 100, 100, 0, 0 );
		button.setText(label);
		button.setOnClickListener(this);
		button.setOnTouchListener(this);
		// Without an off image the button keeps its default platform background, which a release
		// then puts back.
		if ( this.buttonOff != null ) {
			// 背景画像をボタンに設定
			button.setBackgroundDrawable(this.buttonOff);
		} else {
			this.buttonOff = button.getBackground();
		}
		layout.addView(button);
	}

	/**
	 * プロパティから画像ファイルを取得する
	 * @param key プロパティキー
	 * @return Drawable
	 */
	private Drawable getBackgroundResource(String key) {
		// A missing or non-positive id gives null, and so does a file that BitmapFactory cannot
		// decode.
		int resId = getPropertyInt( key, 0 );
		if ( resId > 0 ) {
			Uri path = getResourceUri(resId);
			Bitmap bitmap = BitmapFactory.decodeFile(path.getPath());
			if ( bitmap!=null ) {
				return new BitmapDrawable(bitmap);
			}
		}
		return null;
	}
	
	/**
	 * ブロック削除
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.buttonOn = null;
		this.buttonOff = null;
	}
	
	/**
	 * クリックイベント
	 */
	@Override
	public void onClick(View v) {
		super.onEvent(null);
	}

	/**
	 * タッチイベント
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ( event.getAction()==MotionEvent.ACTION_DOWN ) {
			if ( this.buttonOn != null ) {
				v.setBackgroundDrawable(this.buttonOn);
			}
		}
		else if ( event.getAction()==MotionEvent.ACTION_UP ) {
			// The off image is put back only when an on image exists, since without one the
			// background was never swapped.
			if ( this.buttonOn != null ) {
				v.setBackgroundDrawable(this.buttonOff);
			}
		}
		// Returning false leaves the event unconsumed, so the button still handles it and raises
		// onClick after a release.
		return false;
	}
}
