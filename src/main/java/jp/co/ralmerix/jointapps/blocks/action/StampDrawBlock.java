/*
 * Lets the user drag a stamp image over an ImageView and sends out the final placement as a layer.
 * A BITMAP under "IMAGE" sets the stamp, which is kept across calls. Each TOUCH event clears the
 * view's overlay bitmap and redraws the stamp centered on the touch point. On finger-up, the stamp
 * is drawn into a fresh bitmap put under "LAYER". The canvas is dropped on deactivation and
 * destruction.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.TouchData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class StampDrawBlock extends BlockAction {

	private Bitmap stamp = null;
	private Canvas canvas = null;

	@Override
	public Map<String, Data> onProcess(Map<String, Data> params) throws BlockRuntimeException {
		Map<String, Data> result = null;
		
		if(params==null){
			result = null;
		}
		else{
			result = params;
			
			if(result.get("IMAGE")!=null&&result.get("IMAGE").getType().equals(Data.DataType.BITMAP)){
				BitmapData stampData = (BitmapData) result.get("IMAGE");
				if(stampData.getData()!=null){
					stamp = stampData.getData();
				}
				// The stamp entry is removed from the caller's map, which is also the returned
				// map, so it is not passed downstream.
				result.remove("IMAGE");
			}
			
			if(stamp!=null){
				Data tempData = result.get("TOUCH");
				if(tempData!=null&&tempData.getType().equals(Data.DataType.TOUCH)){
					TouchData touchData = (TouchData) tempData;
					ImageView view = (ImageView) touchData.getView();
					MotionEvent event = touchData.getData();
					
					// The overlay bitmap is sized to the view on the first touch after creation or
					// deactivation. Later touches reuse it, erased to full transparency so only
					// the current stamp position shows.
					if(canvas==null){
						Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
						view.setImageBitmap(bmp);
						canvas = new Canvas(bmp);
					}
					else{
						BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
						Bitmap bmp = drawable.getBitmap();
						bmp.eraseColor(Color.argb(0, 0, 0, 0));
					}
					
					// Centers the stamp on the touch: a 40x20 stamp touched at (120, 80) is drawn
					// at (100, 70); the halves use integer division.
					float x = event.getX()-stamp.getWidth()/2;
					float y = event.getY()-stamp.getHeight()/2;
					
					switch(event.getAction()){
		        	case MotionEvent.ACTION_DOWN:
			            canvas.drawBitmap(stamp, x, y, null);
			            view.invalidate();
		        		break;
		        	case MotionEvent.ACTION_MOVE:
			            canvas.drawBitmap(stamp, x, y, null);
			            view.invalidate();
		        		break;
		        	// The overlay was erased above and is not redrawn here, so the stamp leaves
		        	// the view and appears only in the "LAYER" output.
		        	case MotionEvent.ACTION_UP:
		        		Bitmap layerBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		        		Canvas layerCanvas = new Canvas(layerBitmap);
		        		layerCanvas.drawBitmap(stamp, x, y, null);
		        		
		        		BitmapData data = new BitmapData();
		        		data.setData(layerBitmap);
		        		result.put("LAYER", data);
		        		
			            view.invalidate();
		        		break;
					}
				}
			}
		}
		return result;
	}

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
