/*
 * Returns a new map in which each bitmap entry is replaced, under the same key, by a grayscale
 * version, while other entries are carried over as they are; null params give null. convert makes
 * a pixel copy and draws it over itself through a zero-saturation color filter. convertToMutable
 * makes that copy by writing the pixels into a memory-mapped file named "temp.tmp" in the cache
 * path, reading them into a new bitmap, then deleting the file.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * 画像をグレースケールに変換します
 * 
 * 
 */
public class GrayscaleImageBlock extends BlockAction {

	@Override
	public Map<String, Data> onProcess(Map<String, Data> params)
			throws BlockRuntimeException {
		Map<String, Data> retMap = null;
		if(params == null) {
			Log.i(getClass().getName(),"param is null");
		} else {
			// A fresh map is built, so the input map is left unchanged.
			retMap = new HashMap<String, Data>();
			Iterator<String> key = params.keySet().iterator();
			while(key.hasNext()) {
				// キー値を取得
				String tmpKey = key.next();
				// キー値に紐付くデータを取得
				Data tempData = params.get(tmpKey);
				if(tempData.getType().equals(Data.DataType.BITMAP)) {
					BitmapData dataTop = (BitmapData)tempData;
					BitmapData dataLayer = new BitmapData();
					// The source bitmap is not drawn on; only its copy is converted.
					dataLayer.setData(convert(dataTop.getData()));
					retMap.put(tmpKey, dataLayer);
				} else {
					// 引き渡す
					retMap.put(tmpKey, tempData);
				}
			}
		}
		return retMap;
	}
	
    /**
     * 画像データをグレースケールに変換します。
     * @param base 元画像のBitmapデータ
     * @return グレースケール変換されたBitmapデータ
     */
    private Bitmap convert(Bitmap base) throws BlockRuntimeException{
        //彩度を0にするColorMatrixを作成
        //0~1の値を設定可能、0で完全にグレイスケール、1で無変化
        ColorMatrix grayScaleMatrix = new ColorMatrix();
        // Saturation 0 sets R, G and B of each pixel to the same weighted sum of the input
        // channels, leaving alpha as it is.
        grayScaleMatrix.setSaturation(0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(grayScaleMatrix);
        //ビットマップをコピーして変更可能にする
        Bitmap resultBitmap = convertToMutable(base);
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        Canvas c = new Canvas(resultBitmap);
        // Drawing the copy onto its own canvas through the filter puts the gray result into the
        // bitmap that is returned.
        c.drawBitmap(resultBitmap, 0, 0, paint);
        return resultBitmap;
    }
     
    /**
     * Bitmapを変更可能にコピーする
     * 一時ファイルを作成してそれを変更可能なBitmapとして取り込む。
     * @param imgIn
     * @return 変更可能なBitmap
     */
    private Bitmap convertToMutable(Bitmap imgIn) throws BlockRuntimeException{
        try {
            //一時ファイル保存場所
            String path = getCachePath("temp.tmp");
            File file = new File(path);
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            // init loading, imgIn is the original image bitmap loaded in bitmap
            // format
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();
            // map the original bitmap in memory
            FileChannel channel = randomAccessFile.getChannel();
            // The mapping is sized to the pixel data, e.g. a 100×50 ARGB_8888 image has 400-byte
            // rows, so 20000 bytes; mapping read-write past the file's end grows the file to that
            // size.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
            imgIn.copyPixelsToBuffer(map);
            // A bitmap created from width, height and config is mutable, which convert needs for
            // its Canvas.
            Bitmap result = Bitmap.createBitmap(width, height, type);
            // copyPixelsToBuffer left the position at the end, so it is rewound before the pixels
            // are read back.
            map.position(0);
            // write the bitmap pixels from the temp buffer into the newly
            // allocated one
            result.copyPixelsFromBuffer(map);
            // close the temp file
            channel.close();
            // The channel and file are closed before the file is deleted.
            randomAccessFile.close();
            // delete the temp file
            file.delete();
            return result;
        } catch (FileNotFoundException e) {
        	// Both I/O failures are wrapped in BlockRuntimeException with the cause attached.
        	throw new BlockRuntimeException(getClass().getName(),"一時ファイルが見つかりません。",e);
        } catch (IOException e) {
           throw new BlockRuntimeException(getClass().getName(),"一時ファイルが書き込めません。",e);
        } 
    }

}
