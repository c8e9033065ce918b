/*
 * Gives the block a full-display drawing surface made of two ImageViews found by tag. The lower
 * one holds a white bitmap drawn through a Canvas, and the upper one is a transparent layer that
 * catches touches. setData scales an incoming bitmap to cover the surface and draws it centred.
 * getData returns the current surface bitmap under "SCREEN" and starts the touch listener, after
 * which each touch is sent out as a touch event. A new instance on the same layout reuses the
 * tagged views and keeps drawing on the existing bitmap.
 */
package jp.co.ralmerix.jointapps.blocks.expression;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockExpression;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.TouchData;
import jp.co.ralmerix.jointapps.lib.event.Event;

/**
 * [スクリーン]ブロックの詳細実装を格納したクラス
 */
public class ScreenViewBlock extends BlockExpression implements View.OnClickListener, View.OnTouchListener {

	/** ブロックの最下層に存在するスクリーン用ビュータグ */
	private static final String SCREEN_VIEW_TAG = "ScreenView";
	/** ブロックの最上位に存在するイベント検知用レイヤータグ */
	private static final String LAYER_VIEW_TAG  = "ScreenLayer";
	/** 最下層のImageView */
	private ImageView screenView = null;
	/** スクリーン描画のためのキャンバス */
	private Canvas screenCanvas = null;
	/** 最上位のレイヤーView */
	private ImageView layerView = null;
	
	@Override
	public void onCreate(FrameLayout layout) {

		if(screenView == null) {
			// A view tagged earlier is reused, so a new instance on the same layout keeps the
			// picture already drawn.
			screenView = this.findImageViewByTag(layout, SCREEN_VIEW_TAG);
			if(screenView == null) {
				screenView = new ImageView(layout.getContext());
				screenView.setTag(SCREEN_VIEW_TAG);
				WindowManager wm = (WindowManager)layout.getContext().getSystemService(Context.WINDOW_SERVICE);
				Display disp = wm.getDefaultDisplay();
				FrameLayout.LayoutParams lp = 
						new FrameLayout.LayoutParams(disp.getWidth(), disp.getHeight());
				lp.setMargins(0, 0, 0, 0);
				lp.gravity = Gravity.TOP;
				screenView.setLayoutParams(lp);
				screenView.setScaleType(ImageView.ScaleType.CENTER);		
				// 画面全体に白を描く
				Bitmap bgBmp = Bitmap.createBitmap(
						disp.getWidth(), disp.getHeight(), Bitmap.Config.ARGB_8888);
				this.screenCanvas = new Canvas(bgBmp);
				this.screenCanvas.drawColor(Color.WHITE);
				screenView.setImageBitmap(bgBmp);
				layout.addView(screenView);
			}
			if(screenCanvas == null) {
				// When the view already exists but this instance has no canvas, the canvas wraps
				// the view's existing bitmap, so later draws land on the visible image.
				Bitmap bgBmp = ((BitmapDrawable)screenView.getDrawable()).getBitmap();
				screenCanvas = new Canvas(bgBmp);
			}
		}
		
		if(layerView == null) {
			layerView = this.findImageViewByTag(layout, LAYER_VIEW_TAG);
			if(layerView == null) {
				layerView = new ImageView(layout.getContext());
				layerView.setTag(LAYER_VIEW_TAG);
				WindowManager wm = (WindowManager)layout.getContext().getSystemService(Context.WINDOW_SERVICE);
				Display disp = wm.getDefaultDisplay();
				FrameLayout.LayoutParams lp = 
						new FrameLayout.LayoutParams(disp.getWidth(), disp.getHeight());
				lp.setMargins(0, 0, 0, 0);
				lp.gravity = Gravity.TOP;
				layerView.setLayoutParams(lp);
				// This bitmap is never drawn on and stays transparent. The layer is added after
				// the screen view, so the FrameLayout draws it on top, where it receives the
				// touches.
				Bitmap bmp = Bitmap.createBitmap(
						disp.getWidth(), disp.getHeight(), Bitmap.Config.ARGB_8888);
				layerView.setImageBitmap(bmp);
				layout.addView(layerView);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the canvas and the bitmaps held by the views, then asks the VM to collect.
		screenCanvas = null;
		if(screenView != null) {
			screenView.setImageDrawable(null);
			screenView = null;
		}
		if(layerView != null) {
			layerView.setImageDrawable(null);
			layerView = null;
		}
		System.gc();
	}
	
	/**
	 * ブロック領域内の子ビューから指定タグのImageViewを返す
	 * 
	 * @param layout ブロックの親レイアウト
	 * @param tag タグID
	 * @return 検索されたImageView
	 */
	private ImageView findImageViewByTag(FrameLayout layout, final String tag) {
		// Checks direct children only and skips untagged ones. It returns the first ImageView
		// whose tag equals the given tag, or null.
		ImageView result = null;
		for(int index = 0; index < layout.getChildCount(); index++) {
			View child = layout.getChildAt(index);
			if(child.getTag() == null)
				continue;
			if(child.getTag().equals(tag) && child instanceof ImageView) {
				result = (ImageView)child;
				break;
			}
		}
		return result;
	}
	
	@Override
	public void setData(Map<String,Data> data) {
		if(data == null) {
			Log.i(this.getClass().getName(), "setData param is null.");
			return;
		}
		/** デフォルトキーで探す **/
		Data findData = data.get("IMAGE");
		if(findData == null) {
			/** みつからなければバインドされたコネクタの配列から 
			 *  BITMAPデータをもつものを挿す **/
			for(String paramKey : data.keySet()) {
				Data tempData = data.get(paramKey);
				if(tempData.getType().equals(Data.DataType.BITMAP)) {
					findData = tempData;
					Log.i(this.getClass().getName(), "setData image param["+paramKey+"] found.");
					break;
				}
			}
		} else {
			Log.i(this.getClass().getName(), "setData image param[IMAGE] found.");
		}
		if(findData == null) {
			// 画像データ存在しない
			// この場合は未接続の可能性がある
			Log.i(this.getClass().getName(), "setData image param not found.");
			return;
		}
		BitmapData bitmapData = (BitmapData)findData;
		Bitmap drawBitmap = bitmapData.getData();

		// 画像サイズをスクリーンのサイズ(Width,Height)にあわせるよう拡大
		float fMulW = screenCanvas.getWidth()/(float)drawBitmap.getWidth();
		float fMulH = screenCanvas.getHeight()/(float)drawBitmap.getHeight();
		//拡大は縦・横の大きい割合を適用する
		float fMul = Math.max(fMulW, fMulH);
		//画像の位置						
		Matrix mt = new Matrix();
		mt.postScale(fMul, fMul);//拡大
		int iCanvasMarginW = (screenCanvas.getWidth() - (int)(drawBitmap.getWidth()*fMul));
		int iCanvasMarginH = (screenCanvas.getHeight() - (int)(drawBitmap.getHeight()*fMul));

		Bitmap scaleBmp = Bitmap.createBitmap(drawBitmap, 0, 0, 
								drawBitmap.getWidth(), drawBitmap.getHeight(), 
								mt, true);

		// スクリーンビューへの描画
		screenCanvas.drawBitmap(scaleBmp, (iCanvasMarginW/2), (iCanvasMarginH/2), new Paint());
		screenView.invalidate();
	}

	@Override
	public Map<String,Data> getData() {
		// Listeners are attached here, so touches are reported only once getData has run.
		layerView.setOnClickListener(this);
		layerView.setOnTouchListener(this);
		Map<String,Data> result = new HashMap<String,Data>();
		// Returns the same bitmap the canvas draws into, so later draws also change what a
		// receiver holds. The map is empty when the view has no drawable.
		BitmapDrawable bd = (BitmapDrawable)screenView.getDrawable();
		if(bd == null) {
			Log.i(this.getClass().getName(), "getData screen view bitmap is null.");
		} else {
			Bitmap bmp = bd.getBitmap();
			BitmapData bitmapData = new BitmapData();
			bitmapData.setData(bmp);
			Log.i(this.getClass().getName(), "getData param[SCREEN] set.");
			result.put("SCREEN", bitmapData);
		}
		return result;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//TODO:タッチデータは同じイベントだとまづいか……
		Map<String,Data> data = new HashMap<String,Data>();
		Log.i(this.getClass().getName(), "onTouch param[TOUCH] set.");
		data.put("TOUCH", new TouchData(v, event));
		sendData(Event.EventType.EVENT_TOUCH, data);
		// Every motion event is sent, including down, each move and up. Returning true consumes
		// it, so the layer's click listener is not reached.
		return true;
	}

	@Override
	public void onClick(View v) {
		Log.i(this.getClass().getName(), "onClick");
	}
}
