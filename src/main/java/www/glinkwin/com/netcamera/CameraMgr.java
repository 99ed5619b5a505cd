/*
 * Java front end to a native camera list stored per user. The static block loads both native
 * libraries before any native method can run. getInstance creates the singleton only once, and
 * only when user is non-null, and points the native side at a per-user database under the app's
 * files directory. Cameras are addressed by index num, and getHns returns the instance without
 * creating it.
 */
package www.glinkwin.com.netcamera;

import android.content.Context;
import android.util.Log;

public class CameraMgr {
	private static CameraMgr singleton=null;
	static{
		System.loadLibrary("ffmpeg");
		System.loadLibrary("netcamera");
	}
	private static native int CameraInit(String db);
	public native int CObjGet(int num);
	public native String CameraName(int num);
	public native String CameraCid(int num);
	public native String CameraPwd(int num);
	public native int CameraNumber();
	public native int CameraAdd(String name,String cid,String pwd);
	public native int CameraDelete(int num);
	public native int CameraEdit(int num,String name,String cid,String pwd);
	public native int CameraAlarmEn(int num);
	public native int CameraAlarmCnt(int num);
	public native int CameraAlarmReadCnt(int num);
	public native int CameraAlarmCntStore(int num,int cnt);
	public native int CameraAlarmReadCntStore(int num,int cnt);
	
	public native int CameraGetVideoSet(int num,int []data);
	public native int CameraSetVideoSet(int num,int []data);
	
	public static CameraMgr getInstance(Context cen,String user){
		Log.e("ddd","cccc");
		// After the first successful call, the user argument is ignored. A null user before that
		// returns null.
		if(singleton==null&&user!=null){
			singleton = new CameraMgr();
			Log.e("ddd11","cccc");
			String dbName =cen.getFilesDir()+"/usercameraflist"+user+".db";
			CameraInit(dbName);
		}
		return singleton;
	}
	public static CameraMgr getHns(){
		return singleton;
	}
}
