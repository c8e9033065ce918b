/*
 * Wraps a touch MotionEvent with the View it happened on as a TOUCH item; onDestroy recycles the
 * event and clears it, so the event must not be used after that.
 */
package jp.co.ralmerix.jointapps.lib.data;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class TouchData implements Data
{
	private View view = null;
	private MotionEvent value = null;
		
	public TouchData(View view, MotionEvent value)
	{
		this.view = view;
		this.value = value;
	}

	public DataType getType()
	{
		return DataType.TOUCH;
	}
	
	public View getView()
	{
		return view;
	}

	public MotionEvent getData()
	{
		return value;
	}
	
	public void setData(View view, MotionEvent value)
	{
		this.view = view;
		this.value = value;
	}

	@SuppressLint("Recycle")
	public Data copy()
	{
		// obtain makes a separate event that the copy's own onDestroy recycles, while the View is
		// shared.
		MotionEvent newValue = MotionEvent.obtain(this.value);
		return new TouchData(this.view, newValue);
	}

	public void onDestroy()
	{
		if (value != null)
		{
			value.recycle();
			value = null;
		}
	}
}
