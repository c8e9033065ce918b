/*
 * Base for expression blocks, which build UI in an owner layout, expose and accept Data maps, and
 * forward events. Each event carries a type string chosen by the caller and goes to one optional
 * listener.
 */
package jp.co.ralmerix.jointapps.lib.blocks;

import android.widget.FrameLayout;

import java.util.Map;

import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.event.Event;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * Expressionブロックの共通クラスです。<br>
 *
 */
public abstract class BlockExpression extends Block {

	public static interface EventListener {
		public void onExpressionEvent(Event event);
	}

	/** イベントリスナー */
	private EventListener listener = null;
	
	/**
	 * イベントを通知するリスナーを登録します。<br>
	 * @param listener リスナー
	 */
	public void setEventListener(EventListener listener) {
		// A later call replaces the earlier listener, and passing null turns sendData into a
		// no-op.
		this.listener = listener;
	}
	
	/**
	 * Appに表示するためのUIを生成します。<br>
	 */
	public abstract void onCreate(FrameLayout owner) throws BlockRuntimeException;
	
	/**
	 * イベントを外部へ送信するメソッドです。<br>
	 * リスナーが登録されていない場合は何もしません。<br>
	 * @param eventType
	 * @param rawData
	 */
	public void sendData(String eventType, Map<String, Data> rawData) {
		if (this.listener != null) {
			// Unlike BlockData.sendData, the event type is the caller's string rather than the
			// fixed data-change type.
			Event event = new Event(eventType, rawData);
			this.listener.onExpressionEvent(event);
		}
	}
	
	/**
	 * このBlockのデータを取得します。<br>
	 * @return
	 */
	public abstract Map<String, Data> getData() throws BlockRuntimeException;
	
	/**
	 * このBlockにデータをセットします。<br>
	 * @param rawData
	 */
	public abstract void setData(Map<String, Data> rawData) throws BlockRuntimeException;

}
