/*
 * Base for trigger blocks: onCreate attaches UI to an owner layout, and onEvent forwards events to
 * the one listener set by setListener.
 */
package jp.co.ralmerix.jointapps.lib.blocks;

import android.widget.FrameLayout;

import jp.co.ralmerix.jointapps.lib.event.Event;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * Triggerブロックの共通クラスです。<br>
 *
 */
public abstract class BlockTrigger extends Block {
	
	public BlockTrigger() {
		super();
	}

	/**
	 * イベントリスナー<br>
	 */
	public static interface EventListener {
		public void onTriggerEvent(Event event);
	}


	/** イベントリスナー */
	private EventListener listener = null;
	
	/**
	 * Blockが初期化されたときに実行されるメソッドです。<br>
	 * @param owner ViewをAddChildするViewGroup
	 */
	public abstract void onCreate(FrameLayout owner) throws BlockRuntimeException;
	
	/**
	 * 登録されたリスナーへイベントを送出します。<br>
	 * @param event 送出するイベント
	 */
	public void onEvent(Event event) {
		// Unlike the data and expression bases this has no null check, so setListener must be
		// called before any event is sent.
		this.listener.onTriggerEvent(event);
	}
	
	/**
	 * イベントリスナーを登録します。<br>
	 * @param yourListener 受け取り手
	 */
	public void setListener(EventListener yourListener) {
		this.listener = yourListener;
	}

}
