/*
 * Plays 8 kHz mono 16-bit PCM through a streaming AudioTrack kept in one lazily created shared
 * instance. open builds the track and leaves it paused, play starts it (opening first if needed),
 * pause flushes and pauses it, and close stops, releases and clears it so a later play reopens.
 * isplay is the 0/1 flag that keeps play and pause from repeating their work, and decoder feeds
 * each chunk into the track.
 */
package www.glinkwin.com.netcamera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;

public class AudioDecoder {
	private static AudioDecoder singleton = null;
	private AudioTrack m_out_trk;
	private int m_out_buf_size;
	public int isplay=0;
	
	AudioDecoder(){	}
	
	public static AudioDecoder GetInstance(){
		if(singleton==null){
			singleton = new AudioDecoder();
		}
		return singleton;
	}
	
	public void open()
	{
		isplay = 0;
	    m_out_buf_size = AudioTrack.getMinBufferSize(8000,  
	    		AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT); 
	    Log.i("adio open","bufsize:"+m_out_buf_size);
        m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,  
        		AudioFormat.CHANNEL_CONFIGURATION_MONO,  
        		AudioFormat.ENCODING_PCM_16BIT,  
        		8080,
        		AudioTrack.MODE_STREAM);  
        if(m_out_trk==null) return;
        m_out_trk.pause(); //pause only
	}
	
	public void decoder(byte []data) throws IOException{
		if(m_out_trk==null) return;
		// Always writes 2020 bytes from offset 0, so data must hold at least that many.
		m_out_trk.write(data,0,2020);
	}

	public void pause(){
		if(m_out_trk==null) return;
		if(isplay==1)
		{
			isplay = 0;
			// Flushing before pausing drops queued samples, so resuming does not replay stale
			// audio.
			m_out_trk.flush();
			m_out_trk.pause();
		}
	}
	public void play(){
		if(m_out_trk==null) open();
		if(isplay==0)
		{
			isplay = 1;
			m_out_trk.play();
		}
	}
	
	public void close(){
		if(m_out_trk==null) return;
		isplay = 0;
		m_out_trk.stop();
        m_out_trk.release();
        m_out_trk = null;
	}
	private native int GetPcmData(byte []out);

}
