/*
 * Loads a bitmap scaled to fit the screen and offers it under IMAGE, taken from a resource id, a
 * cached file, or an image the user picks from a gallery. getData resolves the source from
 * properties; for files it reuses the last bitmap while the file's modification time is unchanged,
 * otherwise loadImage decodes it again. For the gallery it starts a pick activity and registers
 * itself as the app's event listener, and onActivityResult later decodes the chosen content URI
 * and pushes it with sendData. The image and lastModified fields form the cache these paths share.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.app.App;
import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class ImageSourceBlock
        extends BlockData
        implements App.EventListener {
    /**
     * Modification time of the file behind image, recorded when it was decoded; 0 until the first
     * successful load.
     */
    long lastModified = 0;

    public ImageSourceBlock() {
        isStartingActivityForResult = false;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDeactive() {
        super.onDeactive();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the cached bitmap forces a full decode on the next getData.
        image = null;
    }

    private Bitmap image = null;

    @Override
    public Map<String, Data> getData(FrameLayout element) {
        Map<String, Data> result = new HashMap<String, Data>();

        Uri load_file_uri = null;
        // リソース選択
        int resource = getPropertyInt("resource", 0);
        // The file property is checked after the resource, so when both are set the file wins.
        if(resource > 0) {
            load_file_uri = getResourceUri(resource);
        }
        // ファイル指定
        String file = getProperty("file");
        if(file != null) {
            load_file_uri = Uri.parse(getCachePath(file));
        }
        // ギャラリー選択
        int gallery = getPropertyInt("gallery", 0);
        // Any positive gallery value overrides resource and file; this call returns an empty map
        // and the picked image arrives later through onActivityResult.
        if(gallery > 0) {
            // The flag keeps repeated getData calls from opening a second picker while one is
            // still showing.
            if(!isStartingActivityForResult) {
                // 画像選択用のアクティビティを起動
                isStartingActivityForResult = true;
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);

                // アクティビティリザルトのイベントリスナを設定
                parentApp.setEventListener(this);
                parentApp.getActivity().startActivityForResult(intent, REQUEST_CODE);
            }
        }
        else if(load_file_uri == null) {
            Log.i(getClass().getName(), "getData file property is empty.");
        }
        else {
            if(image != null) {
                File file_data = new File(load_file_uri.getPath());
                // 空のイメージではないかつ、指定したイメージが変更されていなければ読み込み済みの画像を返す
                if(lastModified == file_data.lastModified()) {
                    Log.i(getClass().getName(), "getData image already loaded.");
                    BitmapData data = new BitmapData();
                    data.setData(image);
                    result.put("IMAGE", data);
                    return result;
                }
                image = null;
            }
            // 画像を読み込み
            loadImage(load_file_uri, result, true);
        }

        return result;
    }

    private void loadImage(Uri load_file_uri, Map<String, Data> result, boolean isFile) {
        // イメージを読み込むとか画面サイズ取得とかの処理。
        // 画像サイズの取得をしておく。データサイズ0で取得
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, which the
        // sizing loop below needs.
        options.inJustDecodeBounds = true;
        if(isFile) {
            BitmapFactory.decodeFile(load_file_uri.getPath(), options);
        }
        else {
            try {
                InputStream is = parentApp.getActivity().getContentResolver().openInputStream(load_file_uri);
                BitmapFactory.decodeStream(is, null, options);
                is.close();
            }
            catch(Exception e) {
                // The decode below meets the same failure and reports it.
            }
        }

        // 画面サイズを取得
        WindowManager wm = (WindowManager)parentApp.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        // フィットするイメージサイズを算出
        int scale = 1;
        // Finds the smallest divisor from 1 to 16 at which both sides fit the screen, then steps
        // back one; e.g. 4000x3000 on a 1080x1920 screen first fits at 4 (1000x750), giving 3. If
        // nothing fits even at 16 the loop ends with 17.
        while(scale <= 16) {
            double scaled_width = (double)options.outWidth / scale;
            double scaled_height = (double)options.outHeight / scale;
            if(scaled_width <= disp.getWidth() && scaled_height <= disp.getHeight()) {
                if(scale > 1) {
                    scale--;
                }
                break;
            }
            scale++;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;

        Bitmap org;
        if(isFile) {
            org = BitmapFactory.decodeFile(load_file_uri.getPath(), options);
        }
        else {
            InputStream is;
            try {
                is = parentApp.getActivity().getContentResolver().openInputStream(load_file_uri);
                org = BitmapFactory.decodeStream(is, null, options);
                is.close();
            }
            catch(Exception e) {
                Log.w(getClass().getName(), "loadImage failed.", e);
                org = null;
            }
        }

        if(org != null) {
            // 決定した倍率
            float vs = getFitScale(disp.getWidth(), disp.getHeight(), options.outWidth, options.outHeight);

            Matrix m = new Matrix();
            m.postScale(vs, vs);
            image = Bitmap.createBitmap(org, 0, 0, org.getWidth(), org.getHeight(), m, true);
            Log.i(getClass().getName(), "getData param[IMAGE] set.");

            BitmapData data = new BitmapData();
            data.setData(image);
            result.put("IMAGE", data);

            // Records the time that getData's reuse check compares against.
            File file_data = new File(load_file_uri.getPath());
            lastModified = file_data.lastModified();
        }
    }

    // 画面フィットの倍率を計算
    private static float getFitScale(int dest_width, int dest_height, int src_width, int src_height) {
        float scaleW = (float)dest_width/(float)src_width;
        float scaleH = (float)dest_height/(float)src_height;
        // Never enlarges: when both ratios are at least 1 the image already fits and keeps its
        // size.
        if(scaleW >= 1.0f && scaleH >= 1.0f) {
            return 1.0f;
        }
        return Math.min(scaleW, scaleH);
    }

    @Override
    public void setData(FrameLayout element, Map<String, Data> parameter) throws BlockRuntimeException {
    }

    // ギャラリーから画像をロードするためのリクエストコード
    final int REQUEST_CODE = 100;
    private boolean isStartingActivityForResult;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Cleared for every result code, including cancel, so the next getData can open the
            // picker again; only RESULT_OK loads and sends an image.
            isStartingActivityForResult = false;
            // アクティビティリザルトのイベントリスナを解除
            parentApp.setEventListener(null);
            if(Activity.RESULT_OK == resultCode){
                // 選択した画像のURIを取得
                Uri selectedImageUri = data.getData();
                Map<String, Data> result = new HashMap<String, Data>();
                // 画像を読み込み
                loadImage(selectedImageUri, result, false);
                // If decoding failed the map is empty, and it is sent anyway.
                sendData(result);
            }
        }
    }
}
