/*
 * Plays a short sound, named by the "source" resource property, through a single-stream SoundPool.
 * The first call that finds the file creates the pool and starts an asynchronous load, and
 * onLoadComplete plays the sound once loading succeeds. Later calls play the loaded sound
 * directly, and params pass through unchanged.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;

import java.io.File;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class SoundEffectBlock extends BlockAction implements SoundPool.OnLoadCompleteListener {
	
	private SoundPool player = null;
	private int soundId = 0;

	@Override
	public Map<String, Data> onProcess(Map<String, Data> params) throws BlockRuntimeException {
		// While no file has been found, the pool stays null, so each call repeats the lookup.
		if(player==null){
			int resourceId = getPropertyInt("source", 0);
			String soundFile = null;
			if(resourceId>0){
				Uri uri = getResourceUri(resourceId);
				
				File file = new File(uri.getPath());
				if(file.exists() && file.isFile()){
					soundFile = file.getAbsolutePath();
				}
			}
			
			if(soundFile!=null){
				player = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
				player.setOnLoadCompleteListener(this);
				soundId = player.load(soundFile, 1);
			}
		}
		else{
			player.play(soundId, 1f, 1f, 0, 0, 1f);
		}
		
		
		return params;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if(player!=null){
			player.release();
			player = null;
		}
	}


	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// A status of 0 means the sample loaded successfully.
		if(status==0){
			soundPool.play(sampleId, 1f, 1f, 0, 0, 1f);
		}
	}

}
