/*
 * Base for data blocks, which read and write Data maps against an owner layout. Changes are
 * reported to one optional listener as EVENT_DATA_CHANGE events.
 */
package jp.co.ralmerix.jointapps.lib.blocks;

import android.widget.FrameLayout;

import java.util.Map;

import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.event.Event;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * Data Blockの共通プロトタイプ実装です。<br>
 *
 */
public abstract class BlockData extends Block {

	public static interface EventListener {
		public void onDataEvent(Event event);
	}
	
	/**
	 * Only one listener is kept; a later setEventListener call replaces the earlier one.
	 */
	private EventListener listener = null;
	
	public void onCreate() {}
	
	/**
	 * イベントを通知するリスナーを登録します。<br>
	 * @param listener リスナー
	 */
	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * データ取得のためのメソッドを呼び出します。
	 */
	public abstract Map<String, Data> getData(FrameLayout owner) throws BlockRuntimeException;
	
	/**
	 * データ表示のためのメソッドを呼び出します。
	 * @param event
	 */
	public abstract void setData(FrameLayout owner, Map<String, Data> event) throws BlockRuntimeException;

	/**
	 * データがセットされることを通知します。
	 * @param data
	 */
	public void sendData(Map<String, Data> data) {
		// Without a listener nothing is sent, and the call returns quietly.
		if (this.listener != null) {
			Event event = new Event(Event.EventType.EVENT_DATA_CHANGE, data);
			this.listener.onDataEvent(event);
		}
	}

}
