/*
 * Wraps one Bitmap as a BITMAP item; copy makes a new mutable bitmap with the same config, and
 * onDestroy only drops the reference.
 */
package jp.co.ralmerix.jointapps.lib.data;

import android.graphics.Bitmap;

public class BitmapData implements Data
{
	private Bitmap value = null;
	
	public DataType getType()
	{
		return DataType.BITMAP;
	}

	public Bitmap getData()
	{
		return value;
	}
	
	public void setData(Bitmap value)
	{
		this.value = value;
	}

	public Data copy()
	{
		BitmapData newData = new BitmapData();
		// Calls copy on value, so setData must have been given a bitmap first.
		newData.setData(this.value.copy(this.value.getConfig(), true));
		return newData;
	}

	public void onDestroy()
	{
		value = null;
	}

}
