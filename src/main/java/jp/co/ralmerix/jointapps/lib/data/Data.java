/*
 * Contract for data items: a kind tag, a copy, and cleanup.
 */
package jp.co.ralmerix.jointapps.lib.data;

public interface Data {

	public static enum DataType
	{
		BITMAP,
		STRING,
		TOUCH,
		PLACE,
	}
	public abstract DataType getType();
	public Data copy();
	public void onDestroy();
}
