/*
 * Replaces every BITMAP value in the input with a sepia-toned version and copies the other entries
 * into a new map under their same keys. Each bitmap is first copied into a fresh mutable bitmap
 * through a memory-mapped temporary file. The copy is then drawn onto itself through a
 * color-matrix filter. Null input yields null.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class SepiaImageBlock extends BlockAction {
	
	@Override
	public Map<String, Data> onProcess(Map<String, Data> params) throws BlockRuntimeException {
		
		Map<String, Data> result = null;
		
		if(params==null){
			result = null;
		}
		else{
			// A new map is built so the caller's map keeps its own entries; non-bitmap values are
			// shared, not copied.
			result = new HashMap<String, Data>();
			
			for(String key:params.keySet()){
				Data tempData = params.get(key);
				if(tempData.getType().equals(Data.DataType.BITMAP)){
					BitmapData baseData = (BitmapData) tempData;
					BitmapData bitmapData = new BitmapData();
					bitmapData.setData(convert(baseData.getData()));
					result.put(key, bitmapData);
				}
				else{
					result.put(key, tempData);
				}
			}
		}
		
		return result;
	}
	
	private Bitmap convert(Bitmap base) throws BlockRuntimeException {
		
		ColorMatrix sepiaMatrix = new ColorMatrix();
		// In a ColorMatrix, each of the first four rows gives one output channel (red, green,
		// blue, alpha) as a weighted sum of the inputs plus an offset; here the first three rows
		// mix the input colors and the fourth keeps alpha unchanged.
		float sepiaColorMatrix[] = {
				0.393f, 0.769f, 0.189f, 0f, 0,
				0.349f, 0.686f, 0.168f, 0f, 0,
				0.272f, 0.534f, 0.131f, 0f, 0,
				0f, 0f, 0f, 1f, 0,
				0f, 0f, 0f, 0f, 1
		};
		sepiaMatrix.set(sepiaColorMatrix);
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(sepiaMatrix);
		
		Bitmap resultBitmap = convertToMutable(base);
		Paint paint = new Paint();
		paint.setColorFilter(colorFilter);
		Canvas canvas = new Canvas(resultBitmap);
		// Drawing the bitmap onto a canvas backed by that same bitmap applies the filter in place,
		// which needs the mutable copy made above.
		canvas.drawBitmap(resultBitmap, 0, 0, paint);
        
		return resultBitmap;
	}
	
	// Copies the pixels through a memory-mapped temporary file into a new, mutable bitmap
	private Bitmap convertToMutable(Bitmap imgIn) throws BlockRuntimeException {
	   Bitmap bitmap = null;
	   try {
		   String filePath = getCachePath("temp.tmp");
		   File file = new File(filePath);
		    RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
		    int width = imgIn.getWidth();
		    int height = imgIn.getHeight();
		    Bitmap.Config type = imgIn.getConfig();
		    FileChannel channel = randomAccessFile.getChannel();
		    // The mapped region is rowBytes times height, the size of the pixel data; a 100x50
		    // ARGB_8888 image gives 400 x 50 = 20000 bytes.
		    MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
		    imgIn.copyPixelsToBuffer(map);
		    bitmap = Bitmap.createBitmap(width, height, type);
		    // copyPixelsToBuffer moved the position to the end, so it is reset to read the pixels
		    // back from the start.
		    map.position(0);
		    bitmap.copyPixelsFromBuffer(map);
		    channel.close();
		    randomAccessFile.close();
		    
		    file.delete();
	   } catch (FileNotFoundException ffe) {
		   throw new BlockRuntimeException(getClass().getName(), "一時ファイルが見つかりません。", ffe);
	   } catch (IOException iee) {
		   throw new BlockRuntimeException(getClass().getName(), "一時ファイルが書き込めません。", iee);
	   }

	   return bitmap;
	}

}
