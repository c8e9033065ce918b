/*
 * Toggles microphone recording into the cache file named by the "file" property. With no recorder,
 * one is set up for AAC audio in an MPEG-4 container and started; with one running, it is stopped
 * and released. onInfo ends a recording that reaches the maximum duration, and onDestroy ends any
 * recording still open.
 */
package jp.co.ralmerix.jointapps.blocks.action;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class SoundRecordBlock extends BlockAction implements MediaRecorder.OnInfoListener {

	private MediaRecorder recorder = null;
	
	@Override
	public Map<String, Data> onProcess(Map<String, Data> params) throws BlockRuntimeException {

		String property = getProperty("file");
		// Without a "file" property the call does nothing, even while a recording is running.
		if(property!=null){
			String path = getCachePath(property);
			File f = new File(path);
			// Parent folders are created before either branch, so prepare opens an output path
			// whose folder exists.
			if(!f.getParentFile().exists()){
				f.getParentFile().mkdirs();
			}
			if(recorder!=null){
				recorder.stop();
				recorder.release();
				recorder = null;
			}
			else{
				recorder = new MediaRecorder();
				recorder.reset();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setAudioEncodingBitRate(96000);
				recorder.setAudioSamplingRate(44100);
				recorder.setOutputFile(path);
				// 3600000 ms is one hour; when it is reached, the recorder reports
				// MEDIA_RECORDER_INFO_MAX_DURATION_REACHED to onInfo.
				recorder.setMaxDuration(3600000);
				recorder.setOnInfoListener(this);
				
				// A recorder that fails to prepare is released, so the next call starts afresh.
				try {
					recorder.prepare();
				} catch (IllegalStateException e) {
					recorder.release();
					recorder = null;
					throw new BlockRuntimeException(getClass().getName(), "Sound recoed is illigal state. [" + path + "]", e);
				} catch (IOException e) {
					recorder.release();
					recorder = null;
					throw new BlockRuntimeException(getClass().getName(), "Sound recoed is IO error. [" + path + "]", e);
				}
				recorder.start();
			}
		}
		
		return params;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(recorder!=null){
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	@Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Clearing recorder here means the next onProcess call starts a new recording to the same
        // path instead of stopping one.
        if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
            Log.i(getClass().getName(), "Media reached max duration.");
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

}
