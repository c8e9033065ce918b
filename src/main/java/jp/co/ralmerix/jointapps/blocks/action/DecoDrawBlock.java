/*
 * Stamps two alternating decoration images onto the bitmap behind a touched ImageView and, when
 * the finger lifts, passes a copy of that bitmap on as "LAYER" and clears the view. An incoming
 * "IMAGE" bitmap is cut into the two pens, which are kept across calls; until both exist, params
 * are returned untouched. The canvas is bound on the first touch to the view's bitmap and reused,
 * and the lifecycle callbacks drop it together with the pens.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.TouchData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * デコレーション描画ブロック
 * 
 * 
 */
public class DecoDrawBlock extends BlockAction {
	// キャンバス
	private Canvas canvas = null;
	// デコペンの内容
	private Bitmap[] decoPen = new Bitmap[2];
	// 直前の描画情報
	private float beforeLeft = 0.0f;
	/**
	 * Rectangle of the last stamp, used by ACTION_MOVE to skip points still inside it.
	 */
	private float beforeTop = 0.0f;
	private float beforeRight = 0.0f;
	private float beforeBottom = 0.0f;
	// 直前の描画ファイルインデックス
	private int beforeIndex = -1;

	@Override
	public Map<String, Data> onProcess(Map<String, Data> params)
			throws BlockRuntimeException {
		if(params == null) {
			Log.i(getClass().getName(), "params is null");
			return null;
		}
		// デコペン画像設定できているかチェック
		if(params != null) {
			if(params.get("IMAGE") != null) {
				if(params.get("IMAGE").getType().equals(Data.DataType.BITMAP)) {
					BitmapData tmpData = (BitmapData)params.get("IMAGE");
					if(tmpData.getData() != null) {
						Bitmap tmpBmp = tmpData.getData();
						// Integer division splits the source: width 300, height 90 gives a left
						// pen 200 wide and full height, and a right pen 100 wide and 45 tall taken
						// from y=(90-45)/2=22.
						int w = (tmpBmp.getWidth() / 3) * 2;
						int wl = tmpBmp.getWidth() - w;
						int wh = tmpBmp.getHeight() / 2;
						decoPen[0] = Bitmap
								.createBitmap(tmpBmp, 0, 0, w, tmpBmp.getHeight(), null,
										false);
						decoPen[1] = Bitmap.createBitmap(tmpBmp, w,
								(tmpBmp.getHeight() - wh) / 2, wl, wh, null,
								false);
						// Removed so the source image is not returned with params.
						params.remove("IMAGE");
					}
				}
			}
		}
		// Touches are ignored until both pens have been set by an earlier or current "IMAGE".
		for(int i = 0; i < decoPen.length; i++) {
			if(decoPen[i] == null) {
				return params;
			}
		}
		// タッチデータの受信
		Data tempData = params.get("TOUCH");
		if(tempData != null && tempData.getType().equals(Data.DataType.TOUCH)) {
			TouchData touchData = (TouchData)tempData;
			ImageView layer = (ImageView)touchData.getView();
			MotionEvent event = touchData.getData();
			// The cast requires the view's drawable to be a BitmapDrawable; strokes are drawn
			// straight into that bitmap.
			if(canvas == null) {
				// 描画対象ViewからBitmapを取得し、そのBitmapから生成
				Bitmap bitmap = ((BitmapDrawable)layer.getDrawable()).getBitmap(); 
				canvas = new Canvas(bitmap);
			}
			float x = event.getX();
			float y = event.getY();
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 対象位置に画像を描画
				drawDeco(x, y);
				layer.invalidate();
				break;
			// Stamps only once the finger leaves the last stamp's rectangle, so a slow drag does
			// not pile stamps on one spot; the view is redrawn either way.
			case MotionEvent.ACTION_MOVE:
				// 直前に描いた領域内かどうかをチェック
				if(!(x >= beforeLeft && x <= beforeRight) || !(y >= beforeTop && y <= beforeBottom)) {
					// 直前に描いた領域の外側なら描画
					drawDeco(x, y);
				}
				layer.invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// 描画対象ViewからBitmapを取得
				Bitmap layerViewBmp = ((BitmapDrawable)layer.getDrawable()).getBitmap();
				// パラメタに設定
				BitmapData bmpData = new BitmapData();
				// A mutable ARGB_8888 copy is needed because the next step erases the view's
				// bitmap.
				bmpData.setData(layerViewBmp.copy(Bitmap.Config.ARGB_8888, true));
				params.put("LAYER", bmpData);
				layerViewBmp.eraseColor(Color.TRANSPARENT);
				// beforeIndex is not reset here, so the pens keep alternating into the next
				// stroke.
				beforeLeft = 0.0f;
				beforeRight = 0.0f;
				beforeTop = 0.0f;
				beforeBottom = 0.0f;
				layer.invalidate();
				break;
			}
		}
		return params;
	}
	
	/**
	 * Also resets beforeIndex, so the first stamp after reactivation uses pen 0; onDestroy below
	 * clears only the canvas and pens.
	 */
	@Override
	public void onDeactive() {
		super.onDeactive();
		canvas = null;
		for(int i = 0; i < decoPen.length; i++) {
			decoPen[i] = null;
		}
		beforeLeft = 0.0f;
		beforeTop = 0.0f;
		beforeRight = 0.0f;
		beforeBottom = 0.0f;
		beforeIndex = -1;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		canvas = null;
		for(int i = 0; i < decoPen.length; i++) {
			decoPen[i] = null;
		}
	}
	
	/**
	 * デコを描画する
	 * 
	 * @param x
	 * @param y
	 */
	private void drawDeco(float x, float y) {
		// 次のデコペン画像インデックスをセット
		if(beforeIndex < 0) {
			beforeIndex = 0;
		} else {
			beforeIndex ++;
			if(beforeIndex >= decoPen.length) {
				beforeIndex = 0;
			}
		}
		// Half-sizes use integer division before widening to float, e.g. width 31 gives 15.0; the
		// stamp is centred on (x, y) and its bounds are stored for the MOVE check.
		float w = decoPen[beforeIndex].getWidth() / 2;
		float h = decoPen[beforeIndex].getHeight() / 2;
		beforeLeft = x - w;
		beforeTop = y - h;
		beforeRight = x + w;
		beforeBottom = y + h;
		canvas.drawBitmap(decoPen[beforeIndex], beforeLeft, beforeTop, null);
	}
}
