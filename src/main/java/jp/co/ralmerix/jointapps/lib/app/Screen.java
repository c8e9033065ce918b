/*
 * Classifies the display by its shorter side into one of three standard widths, 1080, 540 or 480,
 * each with a resolution label. Scale is set to the real short side divided by that width.
 */
package jp.co.ralmerix.jointapps.lib.app;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

/**
 * 画面情報を保持するクラスです。<br>
 *
 */
public class Screen {

	/**
	 * 標準の画面幅を取得します。
	 */
	public int Width = 0;

	/**
	 * スケールを取得します。<br>
	 * 標準の画面幅に対しての比率となります。
	 */
	public float Scale = 1.0f;

	/**
	 * 解像度の定数を保持します。<br>
	 */
	public String Resolusion = null;
	
	public Screen(Context context) {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int nativeWidth = display.getWidth();
		int nativeHeight = display.getHeight();
		// Swapping makes the result the same in portrait and landscape.
		if (nativeWidth > nativeHeight) {
			int tempA = nativeWidth;
			nativeWidth = nativeHeight;
			nativeHeight = tempA;
		}
		if (nativeWidth == 1080) {
			this.Width = 1080;
			this.Scale = (float)nativeWidth / 1080f;
			this.Resolusion = "HD";
		}
		else if (nativeWidth == 540 || nativeWidth == 720) {
			this.Width = 540;
			this.Scale = (float)nativeWidth / 540f;
			this.Resolusion = "QHD";
		}
		else if (nativeWidth == 480 && nativeHeight > 800) {
			this.Width = 540;
			this.Scale = (float)nativeWidth / 540f;
			this.Resolusion = "QHD";
		}
		else {
			this.Width = 480;
			this.Scale = (float)nativeWidth / 480f;
			this.Resolusion = "WVGA";
		}
	}
}
