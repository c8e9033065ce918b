/*
 * Fires the block's event on a fixed period, optionally a limited number of times. onCreate
 * schedules a daemon java.util.Timer whose task posts to a Handler. onClick, which raises the
 * event and counts repeats, therefore runs on the thread that created the task, not on the timer
 * thread.
 */
package jp.co.ralmerix.jointapps.blocks.trigger;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.ralmerix.jointapps.lib.blocks.BlockTrigger;

/**
 * タイマー
 *
 */
public class TimerBlock extends BlockTrigger implements View.OnClickListener {
	
	/* タイマー */
	private Timer timer = null;
	/**
	 * Number of firings before the timer stops; 0 or less means it never stops on its own.
	 */
	private int repeat = 0;
	private int repeatCount = 0;
	
	/**
	 * ブロック生成
	 */
	@Override
	public void onCreate(FrameLayout layout) {
		
		// タイマーの実行間隔を設定
		int interval = this.getPropertyInt("interval", 1 );
		Log.i( this.getClass().getName(), "param interval:[" + interval + "]" );
		if ( interval < 1 ) {
			interval = 1;
		}
		// 繰り返し回数
		this.repeat = this.getPropertyInt( "repeat", 0 );
		Log.i( this.getClass().getName(), "param repeat:[" + repeat + "]" );
		this.repeatCount = 0;
		
		// タイマーを起動する
		if ( this.timer != null ){
			this.timer.cancel();
			this.timer = null;
		}
		this.timer = new Timer(true);
		TimerTask task = new BlockTimerTask(this);
		// The interval is in seconds; an interval of 3 fires first after 3000 ms and then every
		// 3000 ms.
		this.timer.schedule( task, interval * 1000, interval * 1000 );
	}

	/**
	 * ブロック削除
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if ( this.timer != null ){
			this.timer.cancel();
			this.timer = null;
		}
	}
	
	/**
	 * クリックイベント
	 */
	public void onClick(View v) {
		
		super.onEvent(null);
		
		// リピート回数チェック
		if ( this.repeat > 0 ) {
			this.repeatCount++;
			// With repeat 2, the second firing cancels the timer, so no further tasks run.
			if ( this.repeatCount >= this.repeat ) {
				if ( this.timer != null ) {
					this.timer.cancel();
					this.timer = null;
				}
			}
		}
	}
	
	/**
	 * タイマータスク
	 */
	private class BlockTimerTask extends  TimerTask {
		private TimerBlock timerBlock = null;
		/**
		 * Created in the task's constructor, so it is bound to the looper of the thread running
		 * onCreate.
		 */
		private Handler handler = new Handler();

		/**
		 * コンストラクタ
		 * @param timerBlock TimerBlock
		 */
		public BlockTimerTask( TimerBlock timerBlock ) {
			super();
			this.timerBlock = timerBlock;
		}
		
		/**
		 * タイマータイミング
		 */
		public void run() {
			// タイマー関数をメインスレッドで実行する（GUIを扱うために）
			this.handler.post( 
				new Runnable() {
                    public void run()
                    {    
                    	timerBlock.onClick(null);
                    }
				} );
		}
	}
}
