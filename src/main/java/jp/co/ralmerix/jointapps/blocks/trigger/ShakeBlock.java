/*
 * Turns accelerometer readings into a shake trigger: each sample's change from the previous one is
 * summed, and about every 100 ms the sum is checked against a fixed threshold of 15. The "count"
 * property sets how many over-threshold windows make one event, and the counter resets after each
 * event. onCreate registers the listener and onDestroy unregisters it.
 */
package jp.co.ralmerix.jointapps.blocks.trigger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.widget.FrameLayout;

import jp.co.ralmerix.jointapps.lib.blocks.BlockTrigger;

/**
 * シェイクトリガー
 *
 */
public class ShakeBlock extends BlockTrigger implements SensorEventListener {
	
	/* センサーマネージャ */
	private SensorManager manager = null;
	
	/* 前回移動量保持用 */
	private float lastX = 0.0f;
	private float lastY = 0.0f;
	private float lastZ = 0.0f;
	/**
	 * Sum of per-sample changes gathered since the last check.
	 */
	private float move = 0.0f;
	private long lastTime = 0;
	private int maxCount = 1;
	private int count = 0;
	
	/**
	 * ブロック生成
	 */
	@Override
	public void onCreate(FrameLayout layout) {
		if ( this.manager == null ) {
			this.manager = (SensorManager)parentApp.getActivity().getSystemService( Context.SENSOR_SERVICE );
			if ( this.manager == null ) {
				return;
			}
			
			// 加速度センサーの取得
			Sensor sensor = manager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
			manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
			this.count = 0;
			
			// 値初期化
			this.lastX = 0;
			this.lastY = 0;
			this.lastZ = 0;
			this.lastTime = 0;
		}

		
		int rep = this.getPropertyInt("count", 1 );
		Log.i( this.getClass().getName(), "param interval:[" + rep + "]" );
		// Values below 1 become 1, so a setting of 0 or less fires on every over-threshold window.
		if ( rep < 1 ) {
			rep = 1;
		}
		this.maxCount = rep;
	}

	/**
	 * ブロック削除
	 */
	@Override
	public void onDestroy() {
		if ( this.manager != null ) {
			// リスナ削除
			this.manager.unregisterListener(this);
			this.manager = null;
		}
		super.onDestroy();
	}
	
	/**
	 * センサ精度が変更された
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// 何もしない
	}

	/**
	 * センサ値が変更された
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = 0.0f;
			float y = 0.0f;
			float z = 0.0f;
			float mv = 0.0f;	// 現在の移動量
			long elapsed = 0;
			
			// 移動量・経過時間・onEvent可能チェックを行う
			long nowTime = System.currentTimeMillis();
			elapsed = nowTime - this.lastTime;
			x = event.values[SensorManager.DATA_X];
			y = event.values[SensorManager.DATA_Y];
			z = event.values[SensorManager.DATA_Z];
			// The change is the sum of the absolute differences on the three axes; a move from
			// (0,9,1) to (3,5,1) gives 3+4+0=7.
			mv = Math.abs(x - this.lastX) + Math.abs(y - this.lastY) + Math.abs(z - this.lastZ);
			this.lastX = x;
			this.lastY = y;
			this.lastZ = z;

			// 0.1秒毎に移動量を判定する
			if (elapsed > 100) {
				this.lastTime = nowTime;
				// 閾値を越えたとき
				if (this.move > 15.0) {
					this.count++;
					// With count 3, three separate windows above 15 are needed for one event.
					if ( this.count >= this.maxCount ) {
						this.count = 0;
						super.onEvent(null);
					}
				}
				this.move = 0.0f;
			} else {
				// 移動量を集計
				this.move += mv;
			}
		}
	}
}
