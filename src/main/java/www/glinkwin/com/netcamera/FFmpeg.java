package www.glinkwin.com.netcamera;

import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

/**
 * Runs one native decoder object (dvobj) on a background thread, rendering video into a shared
 * RGB_565 bitmap and passing audio chunks to the shared AudioDecoder. DecoderStart sets threadrun
 * and launches decoder(), which polls DecoderFrame until exit() clears the flag, then frees the
 * native decoder. Results reach the UI through the static handler: what 9 carries playback-time
 * updates and what 10 a frame-size change, each tagged with decoderid. Audio playback is switched
 * with AudioEnable or AudioClose.
 */
public class FFmpeg implements Runnable{
	public int dvobj;
	public Bitmap bitmap;
	public int video_w = 0;
	public int video_h = 0;
	public int decodeCmd = 0;
	public int audioidx = 0;
	private int audioEnable = 0;
	public int cloudTimesCount =0;
	public int minCloudTimes =0;
	public int maxCloudTimes =0;
	public int playTimes=0;
	/**
	 * Written by exit() on another thread and read once per loop pass, so the loop ends within one
	 * frame after exit().
	 */
	private volatile boolean threadrun;
	private long oneFrameDelayTimes;
	private static FFmpeg singleton = null;
	private static Handler ahandler=null;
	public AudioTrack m_out_trk;
	private int m_out_buf_size;
	/**
	 * Static, so every FFmpeg instance drives the same audio track.
	 */
	public static AudioDecoder audioDecoder=null;
	public int decoderid;

	public FFmpeg(int dType,int id){
		// With dType 0 no native object is created and the bitmap and audioDecoder stay unset.
		if(dType ==0) return;
		decoderid = id;
		dvobj = CObjNew(dType);
		video_w = DecoderWidth(dvobj);
		video_h = DecoderHeight(dvobj);
		bitmap = Bitmap.createBitmap(video_w, video_h, Bitmap.Config.RGB_565);
		audioDecoder = AudioDecoder.GetInstance();
	}
	public void setActivity(Handler a){
		ahandler = a;
	}
	
    public void AudioEnable(int en)  
    {  
    	if(en==1){
    		DecoderAudioEnable(dvobj,1);
    		audioDecoder.play();
    		Log.i("audio","play");
    	}
    	else {
    		DecoderAudioEnable(dvobj,0);
    		audioDecoder.pause();
    		Log.i("audio","pause");
    	}
    }  
    public void AudioClose()
    {
		DecoderAudioEnable(dvobj,0);
		audioDecoder.close();
    }
    
    public int AudioIsEnable(){
    	return audioDecoder.isplay;
    }
	public void exit() {
		threadrun = false;
	}
	private void DecoderFree() {
		AudioClose();
		DecoderExit(dvobj);
	}
	@Override
	public void run() {
	}
	public void DecoderStart(){
		
		threadrun = true;
	    Thread t = new Thread() {    
	         @Override    
	         public void run() {    
	              try {
					decoder();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}   
	         }          
	     };      
	     t.start(); 
		
	}
	public int decoder() throws InterruptedException{
		int ret=0;
		// Holds up to 2240 bytes of frame data, followed by four ints at offsets 2228, 2232, 2236
		// and 2240 that carry the timing fields read below.
		byte []buf = new byte[2244];
		DecoderInit(dvobj);
		while(threadrun){
			ret = DecoderFrame(dvobj,buf,bitmap);
			// A result above 100 packs a new frame size. For example, 0x028001E0 gives w = 0x0280
			// = 640 and h = 0x01E0 = 480. Such values match no case in the switch below.
			if(ret>100){
				// new frame size: width in the high 16 bits, height in the low 16 bits
				video_w = (ret>>16)&0xffff;
				video_h = (ret)&0xffff;
				Log.i("xffmpeg", "w:"+video_w+" h:"+video_h);
				if(bitmap!=null) bitmap.recycle();
				bitmap = Bitmap.createBitmap(video_w, video_h, Bitmap.Config.RGB_565);		
				if(ahandler!=null){
					Message msg = ahandler.obtainMessage();
					msg.what = 10;
					msg.arg1 = decoderid;
					ahandler.sendMessage(msg);
					
				}
			}
			// -2 rebuilds the bitmap at its current size, 0 means no data yet and sleeps 25 ms, 1
			// means a video frame with timing data, and 2 means audio in buf.
			switch(ret){
			case -2:
				bitmap.recycle();
				bitmap = Bitmap.createBitmap(video_w, video_h, Bitmap.Config.RGB_565);		
				break;
			case 0:
				Thread.sleep(25);
				break;
			case 1:
				int tc =Net.byteArrayToInt(buf, 2240);
				// The three cloud time values are re-read only when the play time at offset 2240
				// changes.
				if(tc!=playTimes)
				{
					playTimes = tc;
					cloudTimesCount =Net.byteArrayToInt(buf, 2228);
					minCloudTimes =Net.byteArrayToInt(buf, 2232);
					maxCloudTimes =Net.byteArrayToInt(buf, 2236);
				}
				if(ahandler!=null)//显示时间
				{
					Message msg = ahandler.obtainMessage();
					msg.what = 9;
					msg.arg1 = decoderid;
					ahandler.sendMessage(msg);
					
				}
				
				break;
			case 2:
				try {
					// AudioDecoder writes a fixed 2020 bytes from buf.
					audioDecoder.decoder(buf);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		DecoderFree(dvobj);
		Log.i("FFmpeg", "decoder exit");
		return 1;
	}
	public native int DecoderFrame(int obj,byte[] audio,Bitmap bitmap);
	private native int DecoderExit(int obj);
	private native int DecoderFree(int obj);
	private native int DecoderWidth(int obj);
	private native int DecoderHeight(int obj);
	private native int DecoderInit(int obj);
	public native int GetVideoTotalTime();
	public native int GetVideoCurrTime();
	public native int GetVideoPos();
	private native int DecoderAudioEnable(int obj,int en);
	public native int CObjNew(int type);
	public native int CObjFree(int obj);
	
	public native int openRecordFile(String filename);
	public native int getRecordFilePlayInfo(int[] info);
	public native int getNextDecodedFrameFromRecordFile(byte[] historyAudio,Bitmap bm,int arraySize);
	public native int closeRecordFile();
	
	public native int openAviFile(String filename);
	public native int getAudioData(int obj,byte[] ad,int buf_len);
	public native int getNextDecodedFrame(int obj,Bitmap bm,int clearFirstFrame);
	public native int seekRecordFile(int seekTime);
	public native int getAudioDecodeState();

	public native boolean closeAviFile();
	private native int getNextDecodedFrameByFile(Bitmap avi);

}
