/*
 * Records microphone audio at 22050 Hz mono 16-bit and passes it to a native encoder tied to the
 * object handle set by getInstance. start launches one recording thread, and a second start while
 * recording does nothing. The thread initialises the encoder, loops reading and encoding until
 * isRecording or stopRecording clears, then releases the recorder, closes the encoder and clears
 * isRecording last. stop sets stopRecording and polls until that happens. pause and restore only
 * toggle isPause, which the loop checks on every pass.
 */
package www.glinkwin.com.netcamera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

public class MP3Record {
	private static MP3Record singleton=null;
    private int sampleRate;
    private static int netobj; 
    // set on the UI thread, read by the recording thread
    private volatile boolean isRecording = false;
    private volatile boolean isPause = false;
    /**
     * Static and reset to false by every getInstance, so a stop is cancelled by the next
     * getInstance call.
     */
    private static volatile boolean stopRecording = false;
    public MP3Record(int sampleRate) {
       
        this.sampleRate = sampleRate;
    }
    public static MP3Record getInstance(int obj){
    	stopRecording = false;
    	if(singleton==null){
    		singleton = new MP3Record(22050);
    		Log.i("record","new record");
    	}
    	// Replaced on every call, even when the singleton already exists, so the running thread
    	// encodes for the latest handle.
    	netobj = obj;
    	return singleton;
    }
    public void start(){
        if (isRecording){
        	Log.i("record","is record");
        	return;
        }
        Log.i("record","record in");
        this.isRecording = true;
        new Thread() {
        	public void run(){
        		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                            int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                                 AudioFormat.CHANNEL_IN_MONO,                //单声道
                                 AudioFormat.ENCODING_PCM_16BIT);
                            if (bufferSize < 0) {
                                isRecording = false;
                                return;
                            }
                            AudioRecord recorder = new AudioRecord(AudioSource.MIC, sampleRate,
                                 AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,    //采用可用的声源，指定采样率，声道数，音频格式，缓冲区大小
                            bufferSize * 2);
				
							// Five seconds of mono 16-bit samples: 22050 * 2 * 1 * 5 = 220500
							// shorts.
							short[] buffer = new short[sampleRate * (16 / 8) * 1 * 5];       //采样率：采样数据位数：1 录音5秒所需要的内存空间
							// 7200 + 220500 * 2 * 1.25 = 558450 bytes of output space.
							byte[] mp3buffer = new byte[(int) (7200 + (buffer.length * 2 *
							                                    1.25))];
							
							// Input and output rates are both sampleRate, with bitrate 16. The
							// four-argument overload supplies quality 8.
							init(sampleRate, 1, sampleRate,
							     16);
							isPause = false;
							try{
								recorder.startRecording();
							}catch(IllegalStateException e){
								// Clearing the flag skips the loop, but the finally block and
								// close still run.
								isRecording = false;
							}
							try {
								while (isRecording&&!stopRecording) {
									if (isPause){
										continue;
									}
									// Reads at most bufferSize samples into the front of buffer. A
									// negative result ends the loop.
									int bufferReadResult = recorder.read(buffer, 0, bufferSize);
									if(bufferReadResult<0) break;
									if (bufferReadResult != 0) {
										int encodedSize;
										// The same mono buffer is passed as both left and right
										// input. A negative encoded size ends recording.
										encodedSize = encode(netobj,buffer, buffer, bufferReadResult, mp3buffer); 
										if(encodedSize<0) break;
									}
								}
						
								} finally {
								// stop() throws when recording never started
								if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
									recorder.stop();
								recorder.release();
								}
							close();
						// Cleared only after native close, so stop() returns once the encoder is
						// closed.
						isRecording = false;
                }
   }.start();
        }

        public void stop() throws InterruptedException {
        stopRecording = true;
       	// Blocks the caller, polling every 10 ms, until the recording thread finishes.
       	while(isRecording){
       		Thread.sleep(10);
       	}
       	return;
    }
    public void pause(){
    	isPause = true;
    }
    public void restore(){
    	isPause = false;
    }
    public boolean isRecording(){
    	return isRecording;
    }
    public boolean isPaus(){
    	// Reports not paused when no recording is running, even if isPause is still set.
    	if(isRecording==false) return false;
    	return isPause;
    }
	public static native void init(int inSampleRate, int channels,
			                         int outSampleRate,
			                         int outBitrate,
			                         int quality);
	public static void init(int inSampleRate, int channels, int outSampleRate,
			                        int outBitrate){
		init(inSampleRate, channels, outSampleRate, outBitrate, 8);
	}
	public static native int encode(int obj,short[] lin, short[] rin, int samples,
			                              byte[] mp3buf);
	public static native int flush(byte[] mp3buf);
	public static native void close();
}
