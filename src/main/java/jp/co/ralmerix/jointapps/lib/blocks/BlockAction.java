/*
 * Base for action blocks: subclasses turn an input map of Data into an output map in onProcess.
 * They may push events through onEvent to a single registered listener.
 */
package jp.co.ralmerix.jointapps.lib.blocks;

import java.util.Map;

import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.event.Event;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * Actionブロックの共通クラスです。<br>
 *
 */
public abstract class BlockAction extends Block {
	
	public static interface EventListener {
		public void onActionEvent(Event event);
	}

	/** イベントリスナー */
	private EventListener listener = null;
	
	/**
	 * イベントを通知するリスナーを登録します。<br>
	 * @param listener リスナー
	 */
	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * イベントを外部へ送信するメソッドです。<br>
	 * イベントを外部へ送信する必要があるときにオーバーライドしたイベントハンドラから呼び出してください。<br>
	 * @param event
	 */
	protected void onEvent(Event event) {
		// Has no null check, so setEventListener must be called first or this throws
		// NullPointerException.
		this.listener.onActionEvent(event);
	}
	
	/**
	 * 実行するメソッドです。<br>
	 * 引数：入力されるデータ<br>
	 * 返り値：出力されるデータ<br>
	 */
	public abstract Map<String, Data> onProcess(Map<String, Data> input) throws BlockRuntimeException;

}
