/*
 * Draws freehand strokes onto the bitmap behind a touched ImageView and, when the finger lifts,
 * passes a copy of it on as "LAYER" and clears the view. Pen style comes from a comma-separated
 * "TEXT" string whose fields 1, 2 and 3 are color, width and filter name. Any missing or invalid
 * field falls back to red, 8 and no filter. The Paint is built once and reused, while the canvas
 * is bound on the first touch and dropped by the lifecycle callbacks. touchStart, touchMove and
 * touchUp share path and point, so they rely on the DOWN, MOVE…, UP order of events.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.StringData;
import jp.co.ralmerix.jointapps.lib.data.TouchData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * ペン描画ブロック
 * 
 * 
 */
public class PenDrawBlock extends BlockAction {
	// ペン定義
	private static final float TOUCH_TOLERANCE = 4.0f;
	/**
	 * Current pen settings, kept across calls and reapplied whenever a "TEXT" entry arrives.
	 */
	private static final int DEFAULT_COLOR = Color.RED;
	private static final float DEFAULT_THICKNESS = 8.0f;
	private Paint pen = null;
	private int penColor = DEFAULT_COLOR;
	private float penStrokeWidth = DEFAULT_THICKNESS;
	/**
	 * null means strokes are drawn with no mask filter.
	 */
	private MaskFilter filter = null;
	
	// 描画座標
	private PointF point = new PointF();
	// キャンバス
	private Canvas canvas = null;
	// 描画Path
	private Path path = new Path();

	@Override
	public Map<String, Data> onProcess(Map<String, Data> params)
			throws BlockRuntimeException {
		if(params == null) {
			Log.i(getClass().getName(), "params is null");
			return null;
		}
		// Built on the first call from the current color, width and filter.
		if(pen == null) {
			pen = new Paint();
			pen.setAntiAlias(true);
			pen.setDither(true);					// 遷移色の設定（処理を必ず通す）
	        pen.setStyle(Paint.Style.STROKE);
	        pen.setStrokeJoin(Paint.Join.ROUND);	// 線と線のつなぎ目をどうするか？
	        pen.setStrokeCap(Paint.Cap.ROUND);		// カクカク感をなくす
			pen.setColor(penColor);
			pen.setStrokeWidth(penStrokeWidth);
			pen.setMaskFilter(filter);
		}
		// TEXTデータを取得できたら、ペンの設定を変更
		if(params != null) {
			if(params.get("TEXT") != null) {
				if(params.get("TEXT").getType().equals(Data.DataType.STRING)) {
					StringData tmpTextData = (StringData)params.get("TEXT");
					Log.i(getClass().getName(), "param[TEXT]:" + tmpTextData.getData());
					if(tmpTextData.getData() != null) {
						// 2番目以降の項目：色、太さ、フィルタ
						String[] penType = tmpTextData.getData().split(",");
						// e.g. "x,#0000FF,12,blur" gives a blue pen 12 wide with a normal blur;
						// field 0 is not read.
						if(penType.length > 1) {
							try {
								penColor = Color.parseColor(penType[1]);
							} catch(IllegalArgumentException e) {
								penColor = DEFAULT_COLOR;
							}
						} else {
							penColor = DEFAULT_COLOR;
						}
						// A shorter string such as "x,red" resets width and filter to their
						// defaults rather than keeping the previous values.
						if(penType.length > 2) {
							try {
								penStrokeWidth = Float.parseFloat(penType[2]);
							} catch(NumberFormatException e) {
								penStrokeWidth = DEFAULT_THICKNESS;
							}
						} else {
							penStrokeWidth = DEFAULT_THICKNESS;
						}
						if(penType.length > 3) {
							// Names are matched case-insensitively; EMBOSS lights from direction
							// (1,1,1) with ambient 0.4, specular 6 and blur 3.5, and NEON uses an
							// outer blur that draws only the glow outside the stroke.
							if(penType[3].toUpperCase(Locale.getDefault()).equals("EMBOSS")) {
								filter = new EmbossMaskFilter(
									new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
							} else if(penType[3].toUpperCase(Locale.getDefault()).equals("BLUR")){
								filter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
							} else if(penType[3].toUpperCase(Locale.getDefault()).equals("NEON")){
								filter = new BlurMaskFilter(8, BlurMaskFilter.Blur.OUTER);
							}
							else {
								filter = null;
							}
						} else {
							filter = null;
						}
						// The existing Paint is changed, so new settings also apply when the
						// current path is drawn again.
						pen.setColor(penColor);
						pen.setStrokeWidth(penStrokeWidth);
						pen.setMaskFilter(filter);
					}
				}
			}
		}
		// タッチデータの受信
		Data tempData = params.get("TOUCH");
		if(tempData != null && tempData.getType().equals(Data.DataType.TOUCH)) {
			TouchData touchData = (TouchData)tempData;
			ImageView layer = (ImageView)touchData.getView();
			MotionEvent event = touchData.getData();
			// The cast requires a BitmapDrawable; strokes are drawn straight into the view's
			// bitmap.
			if(canvas == null) {
				// 描画対象ViewからBitmapを取得し、そのBitmapから生成
				Bitmap bitmap = ((BitmapDrawable)layer .getDrawable()).getBitmap(); 
				canvas = new Canvas(bitmap);
			}
			float x = event.getX();
			float y = event.getY();
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStart(x,y);
				layer.invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove(x,y);
				layer.invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touchUp();
				// 描画対象ViewからBitmapを取得
				Bitmap layerViewBmp = ((BitmapDrawable)layer.getDrawable()).getBitmap();
				// パラメタに設定
				BitmapData bmpData = new BitmapData();
				// A mutable copy is needed because the view's bitmap is erased next, leaving the
				// stroke only in "LAYER".
				bmpData.setData(layerViewBmp.copy(Bitmap.Config.ARGB_8888, true));
				params.put("LAYER", bmpData);
				layerViewBmp.eraseColor(Color.TRANSPARENT);
				layer.invalidate();
				break;
			}
		}
		return params;
	}
	
	/**
	 * Starts a fresh path at the touch point and makes it the anchor for the first segment.
	 */
	private void touchStart(float x, float y){
		path.reset();
		path.moveTo(x, y);
		point.set(x, y);
		canvas.drawPath(path, pen);
	}
	
	private void touchMove(float x, float y){
		// Moves under 4 px on both axes add nothing: from (10,10), (12,13) is skipped, but (15,10)
		// adds a curve with control (10,10) ending at the midpoint (12.5,10).
		float dx = Math.abs(x - point.x);
		float dy = Math.abs(y - point.y);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			path.quadTo(point.x, point.y, (x + point.x)/2, (y + point.y)/2);
			point.set(x, y);
		}
		// The whole path is drawn onto the bitmap again on every move, including moves that were
		// skipped.
		canvas.drawPath(path, pen);
	}
	
	private void touchUp(){
		// Extends from the last midpoint to the last accepted point, so the stroke reaches where
		// the finger actually stopped.
		path.lineTo(point.x, point.y);
		canvas.drawPath(path, pen);
		path.reset();	//パスをリセットする
	}
	
	/**
	 * Dropping the canvas makes the next touch bind to the view's current bitmap; pen settings are
	 * kept.
	 */
	@Override
	public void onDeactive() {
		super.onDeactive();
		canvas = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		canvas = null;
	}	
}
