/*
 * Toggles playback of an audio file with a reusable MediaPlayer. A call made while sound is
 * playing stops it. Otherwise the file is looked up, in order, from the "file" property in the
 * cache, then the "source" resource, then the first STRING input naming an existing cache file,
 * and played from the start. Completion releases the player, so the next call builds a new one.
 * Params are returned unchanged.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.StringData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class SoundPlayBlock extends BlockAction implements MediaPlayer.OnCompletionListener {

	private MediaPlayer player = null;

	@Override
	public Map<String, Data> onProcess(Map<String, Data> params) throws BlockRuntimeException {

		// A player stopped by an earlier call is no longer playing, so it falls through here and
		// is reused for the next file.
		if(player!=null){
			if(player.isPlaying()){
				player.stop();
				return params;
			}
		}
		else{
			player = new MediaPlayer();
		}

		String file = null;
		
		if(file==null){
			String property = getProperty("file");
			if(property!=null){
				String path = getCachePath(property);
				File f = new File(path);
				if(f.exists()&&f.isFile()){
					file = f.getAbsolutePath();
				}
			}
		}
		if(file==null){
			int resourceId = getPropertyInt("source", 0);
			if(resourceId>0){
				Uri uri = getResourceUri(resourceId);
				
				File f = new File(uri.getPath());
				if(f.exists()&&f.isFile()){
					file = f.getAbsolutePath();
				}
			}
		}
		if(file==null){
			for(String key:params.keySet()){
				Data data = params.get(key);
				if(data.getType().equals(Data.DataType.STRING)){
					StringData sData = (StringData) data;
					String tmp = sData.getData();
					String path = getCachePath(tmp);
					File f = new File(path);
					if(f.exists()&&f.isFile()){
						file = f.getAbsolutePath();
						break;
					}
				}
			}
		}
		
		if(file!=null){
			int loop = getPropertyInt("loop", 0);
			// Any positive "loop" value turns looping on; 0 or a missing property plays the file
			// once.
			boolean loopFlag = (loop>0)?true:false;

			// reset returns a reused player to its idle state, which setDataSource requires.
			player.reset();
			player.setLooping(loopFlag);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnCompletionListener(this);
			// Each failure is logged with the file path and rethrown as BlockRuntimeException, so
			// start is reached only after prepare succeeds.
			try {
				player.setDataSource(file);
				player.prepare();
			} catch (IllegalArgumentException e) {
				Log.e(getClass().getName(), "Sound file is illegal argument. ["+file+"]", e);
				throw new BlockRuntimeException(getClass().getName(), e);
			} catch (IllegalStateException e) {
				Log.e(getClass().getName(), "Sound file is illegal status. ["+file+"]", e);
				throw new BlockRuntimeException(getClass().getName(), e);
			} catch (IOException e) {
				Log.e(getClass().getName(), "Sound file is IO error. ["+file+"]", e);
				throw new BlockRuntimeException(getClass().getName(), e);
			}
			player.start();
		}
		return params;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(player!=null){
			if(player.isPlaying()){
				player.stop();
			}
			player.release();
			player = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.stop();
		mp.release();
		player = null;
	}

}
