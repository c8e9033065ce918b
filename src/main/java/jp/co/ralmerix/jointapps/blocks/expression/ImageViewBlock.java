/*
 * Shows the image resource named by the "background" property in an ImageView. getData() returns
 * null. getData(Map) returns the shown bitmap under "IMAGE", or null when no image is shown.
 */
package jp.co.ralmerix.jointapps.blocks.expression;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockExpression;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;

public class ImageViewBlock extends BlockExpression {

	private ImageView imageView = null;
	private Bitmap screenBitmap = null;

	@Override
	public void onCreate(FrameLayout layout) {

		this.imageView = new ImageView(layout.getContext());

		// 0 means no background, and the view then stays empty.
		int resourceBackground = getPropertyInt("background", 0);

		setLayout(this.imageView, 100, 100, 0, 0);
		if (resourceBackground != 0) {
			Uri backgroundUri = getResourceUri(resourceBackground);
			this.imageView.setImageURI(backgroundUri);
			this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		layout.addView(this.imageView);
	}

	@Override
	public void setData(Map<String, Data> data) {
	}

	@Override
	public Map<String, Data> getData() {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.imageView != null) {
			// Clears the image from the view before the reference is dropped.
			this.imageView.setImageDrawable(null);
			this.imageView = null;
		}
		if (this.screenBitmap != null) {
			this.screenBitmap = null;
		}
	}

	public Map<String, Data> getData(Map<String, Data> map) {
		
	    // Without a background the view has no drawable; then, like getData(), this returns null.
	    BitmapDrawable drawable = (BitmapDrawable)this.imageView.getDrawable();
	    if (drawable == null) {
	    	return null;
	    }
	    if (this.screenBitmap != null) {
	    	this.screenBitmap = null;
	    }
	    // getBitmap gives the bitmap the drawable draws, not a copy of it.
	    this.screenBitmap = drawable.getBitmap();
	    BitmapData bmpdat = new BitmapData();
	    bmpdat.setData(this.screenBitmap);
	    Map<String, Data> sendData = new HashMap<String, Data>();
		sendData.put("IMAGE", bmpdat);
		return sendData;
	}
}
