/*
 * Wraps a single string, possibly null, as a STRING item; onDestroy just drops the reference.
 */
package jp.co.ralmerix.jointapps.lib.data;

public class StringData implements Data
{
	private String value = null;
	
	public StringData(String value)
	{
		this.value = value;
	}
	
	public DataType getType()
	{
		return DataType.STRING;
	}

	public String getData()
	{
		return value;
	}
	
	public void setData(String value)
	{
		this.value = value;
	}

	public Data copy()
	{
		// A null value stays null in the copy.
		return new StringData(this.value);
	}

	public void onDestroy()
	{
		value = null;
	}

}
