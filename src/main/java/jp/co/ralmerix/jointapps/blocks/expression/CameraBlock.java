/*
 * Shows a live camera preview and captures still pictures. onCreate opens the camera, picks focus,
 * scene, picture and preview settings, and adds a SurfaceView whose surfaceCreated callback starts
 * the preview. getData only starts a capture and returns null. The JPEG reaches onPictureTaken,
 * which rotates it by the orientation worked out in surfaceCreated and pushes it out as an
 * EVENT_DATA_CHANGE event under "IMAGE". onDestroy stops the preview and releases the camera.
 */
package jp.co.ralmerix.jointapps.blocks.expression;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockExpression;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.event.Event;

public class CameraBlock extends BlockExpression implements
										Camera.PictureCallback,
										Camera.AutoFocusCallback,
										Camera.ShutterCallback {

	/**
	 * Stays null when the device has no camera; getData checks this before capturing.
	 */
	private Camera camera = null;
	private CameraPreview preview = null;
	private Bitmap pictureBitmap = null;
	/**
	 * Degrees set in surfaceCreated; used both for the preview and to rotate each captured
	 * picture.
	 */
	private int orientation = 0;

	@Override
	public void onCreate(FrameLayout layout) {

		// カメラのオープン
		this.camera = Camera.open();
		// Camera.open() returns null when there is no back-facing camera; the code then tries
		// camera 0, and stops if the device reports no cameras.
		if (camera == null) {
			if (Camera.getNumberOfCameras() <= 0) {
				Log.w(this.getClass().getName(), "This device have no camera.");
				return;
			}
			this.camera = Camera.open(0);
		}

		// パラメータ取得
		Camera.Parameters prmtr = this.camera.getParameters();

		// フォーカスモード設定
		List<String> focusModes = prmtr.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			prmtr.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		// シーンモード設定
		List<String> sceneModes = prmtr.getSupportedSceneModes();
		if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
			prmtr.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
		}

		// 画面サイズ取得
		WindowManager wm = (WindowManager) layout.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = wm.getDefaultDisplay();

		// 画像サイズ設定
		if (prmtr.getSupportedPictureSizes() != null) {
			// The display height is passed as w and the width as h, so a camera size's width is
			// measured against the display height.
			Camera.Size size = getOptimalSize(
					prmtr.getSupportedPictureSizes(),
					prmtr.getSupportedPreviewSizes(),
					mDisplay.getHeight(),
					mDisplay.getWidth()
					);
			if (size != null) {
				prmtr.setPictureSize(size.width,size.height);
			}
		}

		// プレビューサイズ設定
		if (prmtr.getSupportedPreviewSizes()!=null) {
			Camera.Size size = getOptimalSize(
					prmtr.getSupportedPreviewSizes(),
					prmtr.getSupportedPictureSizes(),
					mDisplay.getHeight(),
					mDisplay.getWidth()
					);
			if(size != null)prmtr.setPreviewSize(size.width, size.height);
		}

		// Settings are applied before the preview exists, so the preview starts with them.
		this.camera.setParameters(prmtr);
		this.preview = new CameraPreview(layout.getContext(), this.camera);
		layout.addView(this.preview);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.camera != null) {
			// The preview is stopped and the surface callback removed before release, so
			// surfaceCreated cannot run on a released camera.
			this.camera.stopPreview();
			this.camera.setPreviewCallback(null);
			if (this.preview != null) {
				this.preview.getHolder().removeCallback(this.preview);
			}
			this.camera.release();
			this.camera = null;
		}

		if (this.preview != null) {
			this.preview = null;
		}
		if (this.pictureBitmap != null) {
			this.pictureBitmap = null;
		}
	}

	@Override
	public Map<String, Data> getData() {

		// Without a camera (see onCreate) there is nothing to capture.
		if (this.camera == null) {
			return null;
		}
		// The picture size is chosen again on each capture, to match the current preview size.
		Camera.Parameters parameters = this.camera.getParameters();
		Camera.Size pictureSize = null;

		Camera.Size previewSize = parameters.getPreviewSize();

		int difference = Integer.MAX_VALUE;
		// Picks the smallest picture size whose pixel area is at least the preview's. With a
		// 640×480 preview (307200 px), 800×600 gives 172800, 1280×720 gives 614400 and 320×240 is
		// negative, so 800×600 wins.
		for (Camera.Size size : parameters.getSupportedPictureSizes()) {
			if (size ==  null) {
				pictureSize = size;
				continue;
			}
			int sub = size.width * size.height - previewSize.width * previewSize.height;
			if (0 <= sub && sub < difference) {
				difference = sub;
				pictureSize = size;
			}
		}
		parameters.setPictureSize(pictureSize.width, pictureSize.height);
		parameters.setJpegQuality(95);
		this.camera.setParameters(parameters);
		// Either way the picture arrives later in onPictureTaken; with auto focus, onAutoFocus
		// takes it.
		if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
			this.camera.autoFocus(this);
		} else {
			this.camera.takePicture(null, null, this);
		}

		return null;
	}

	@Override
	public void setData(Map<String, Data> data) {
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The picture is taken once focusing ends, even when it failed, so a scene that cannot be
		// focused still gives an image.
		camera.takePicture(this, null, this);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Registered as the JPEG callback, so data holds compressed JPEG bytes that BitmapFactory
		// decodes.
		if (data != null) {
			// Bitmapファイルの作成
			BitmapFactory.Options opts = new BitmapFactory.Options();
			Bitmap srcBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

	        // 回転ベースの設定
	        Matrix m = new Matrix();
	        // Turns the picture by the same angle as the preview, so the image matches what was on
	        // screen.
	        m.postRotate(this.orientation);

			if (this.pictureBitmap != null) {
	            this.pictureBitmap.recycle();
	            this.pictureBitmap = null;
	            System.gc();
	        }

	        // 画像を回転させる処理
	        this.pictureBitmap = Bitmap.createBitmap(
	        		srcBitmap,
	        		0,
	        		0,
	        		srcBitmap.getWidth(),
	        		srcBitmap.getHeight(),
	        		m,
	        		true);
			BitmapData bmpdat = new BitmapData();
			bmpdat.setData(this.pictureBitmap);

			Map<String, Data> sendData = new HashMap<String, Data>();
			sendData.put("IMAGE", bmpdat);
			// The image goes out as an event, not through getData's return value. takePicture
			// stops the preview, which is why it is restarted below so that the next capture can
			// run.
			this.sendData(Event.EventType.EVENT_DATA_CHANGE, sendData);

			// プレビュー再開
			camera.startPreview();
		}
	}

	@Override
	public void onShutter() {
	}

	/**
	 * カメラプレビュー用SurfaceView
	 *
	 */
	class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

		private Camera camera;
		private SurfaceHolder surfaceHolder;

		public CameraPreview(Context context, Camera camera) {
			super(context);

			this.camera = camera;

			this.surfaceHolder = getHolder();
			this.surfaceHolder.addCallback(this);
			// Needed for camera preview on older Android versions; newer versions ignore it.
			this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			try {
				// The preview is stopped while the orientation and surface change, then restarted
				// below.
				camera.stopPreview();
				WindowManager manager = (WindowManager) preview.getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = manager.getDefaultDisplay();
				int i = display.getRotation();
				/*
				 * 0:通常、1:左に90度回転、2:180度回転、3:右に90度回転
				 */
				if (i == Surface.ROTATION_0) {
					// The back camera's image is turned back by the display's own rotation:
					// 0 gives 90, 90 gives 0, 180 gives 270 and 270 gives 180.
					orientation = 90;
				} else if (i == Surface.ROTATION_180) {
					orientation = 270;
				} else if (i == Surface.ROTATION_90) {
					orientation = 0;
				} else if (i == Surface.ROTATION_270) {
					orientation = 180;
				}
				// Rotates the on-screen preview; onPictureTaken applies the same angle to stored
				// pictures.
				camera.setDisplayOrientation(orientation);
				camera.setPreviewDisplay(holder);
				camera.startPreview();

			} catch (IOException ex) {
				Log.e("JointApps", "Failed to create Camera Preview. ", ex);
			}
		}

	    @Override
		public void surfaceChanged(
				final SurfaceHolder holder,
				final int format,
				final int width,
				final int height) {
		}
	}

	/**
	 * Keeps only sizes found in both lists, then scores each one by its aspect fit. Each side is
	 * compared with the target as a ratio turned to be at least 1, and the score is the larger
	 * ratio divided by the smaller. For a 1920×1080 target, 1280×720 scores 1.5/1.5 = 1.0 and
	 * 640×480 scores 3/2.25 ≈ 1.33, so 1280×720 wins. On equal scores the earlier size stays.
	 */
	private Camera.Size getOptimalSize(List<Camera.Size> sizes, List<Camera.Size> sizes2, int w, int h) {
		if (sizes == null || sizes2 == null){
			return null;
		}

		List<Camera.Size> intersection = new ArrayList<Camera.Size>();
		for(Camera.Size sz : sizes) {
			for (Camera.Size sz2 : sizes2){
				if(sz.width == sz2.width && sz.height == sz2.height) {
					intersection.add(sz);
					break;
				}
			}
		}
		// Sizes that score 10 or more are never picked.
		float minRatio = 10;
		Camera.Size optimalSize = null;
		for(Camera.Size size : intersection){
			float diff = 0;
			float sizeH = (float)size.height / h;
			if (1 > sizeH) {
				sizeH = (float)h / size.height;
			}

			float sizeW = (float)size.width / w;
			if (1 > sizeW) {
				sizeW = (float)w / size.width;
			}
			if (sizeH > sizeW) {
				diff = sizeH / sizeW;
				if(minRatio > diff){
					minRatio = diff;
					optimalSize = size;
				}
			} else {
				diff = sizeW / sizeH;
				if(minRatio > diff){
					minRatio = diff;
					optimalSize = size;
				}
			}
		}
		// If no size was scored, falls back to the first common size, or failing that to the first
		// size in sizes.
		if(optimalSize==null){
			if(intersection.size()>0)optimalSize = intersection.get(0);
			else optimalSize = sizes.get(0);
		}
		return optimalSize;
	}
}
