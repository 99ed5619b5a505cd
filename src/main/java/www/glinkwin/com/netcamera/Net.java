/*
 * Net is a singleton that connects Java to the native camera library and receives UDP packets.
 * getInstance creates it, and netInit reads the Wi-Fi address and gateway. netInit then binds a
 * UDP socket on the first free port from 10000, hands the port and addresses to native GCObjInit,
 * and starts run() as the receive thread. run reads 768-byte datagrams: a positive little-endian
 * type word is handled in place (type 2 fills the static alarm arrays), and every other packet
 * goes to the Handler from setActivity as message 0x98. exit closes the socket and clears netok so
 * netInit can set up again, and CamInfo converts a camera configuration buffer to string fields
 * and back.
 */
package www.glinkwin.com.netcamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;

public class Net implements Runnable {
	int video_w;
	int video_h;
	private FFmpeg ffmpeg;
	/**
	 * Allocated with 32 entries by the first getInstance call, so it is null before that;
	 * ProcessAlarmList fills it from index 0 with formatted alarm times.
	 */
	public static String[] alarmListStrArray;
	/**
	 * Column 0 of each row gets the alarm time in seconds for the matching alarmListStrArray
	 * entry; column 1 is not written here.
	 */
	public static int[][] alarmListIntArray = new int[32][2]; 
	public static int alarmCnt;
	static boolean exitflag;
	
	public static final int LKSTS_IDLE=0;
	public static final int LKSTS_LINKING=1;
	public static final int LKSTS_P2P_LINKING=3;
	public static final int LKSTS_P2P_LINKOK=4;
	public static final int LKSTS_P2P_IDFING=5;
	public static final int LKSTS_P2P_IDFOK=6;
	public static final int LKSTS_VIDEO_NOW=7;
	public static final int LKSTS_VIDEO_CLOUD=8;
	
	/**
	 * Each flag is a distinct power of two, so several can be combined in one status word and
	 * tested with a bitwise AND.
	 */
	public static final int HOST_STATUS_RECORDING=1;
	public static final int HOST_STATUS_PLAY_MUSIC=2;
	public static final int HOST_STATUS_REV0=4;
	public static final int HOST_STATUS_REV1=8;
	public static final int HOST_STATUS_REV2=16;
	public static final int HOST_STATUS_REV3=32;
	public static final int HOST_STATUS_REV4=64;
	public static final int HOST_STATUS_REV5=128;
	public static final int HOST_STATUS_NET_BUSY=256;
	public static final int HOST_STATUS_CARD_IN=512;
	public static final int HOST_STATUS_SYNC_TIMES=1024;
	public static final int HOST_STATUS_CARD_INIT_OK=2048;
	public static final int HOST_STATUS_FS_OK=4096;
	public static final int HOST_STATUS_SENSOR_ERR=8192;
	public static final int HOST_STATUS_FRAME_ERR=16384;
	public static final int HOST_STATUS_NOIRQ=32768;

	public static final int CAM_STS_IDLE=0;
	public static final int ALARM=1;
	public static final int CAM_STS_LINKING=2;
	public static final int CAM_STS_ONLINE=3;
	public static final int CAM_STS_IDF_OK=4;
	public static final int CAM_STS_IDF_ERR=5;
	public static final int CAM_STS_NET_ERR=6;
	public static final int CAM_STS_BUSY=7;
	public static final int CAM_STS_IDF=8;
	
	public static int alarmEnable()
	{
		return 1;
		
	}
	public void setPlayActiveStatus(int sts)
	{
	}
	

	private DatagramSocket udpsock;
	private Context ctx;
	private Handler ahandler;
	private Thread netbase;
	private Thread thread;
	private String camCID;
	private int localIp;
	private int gatewayIp;
	private static Net singleton=null;
	private static boolean netInitOk;
	/**
	 * Set once netInit has bound the socket and started the thread, and cleared by exit; while it
	 * is true netInit skips setup.
	 */
	private static boolean netok;
	public static final int CAM_MAX = 64;
	public int camCnt;
	public CamInfo camInfo = new CamInfo();
	private Intent intent0;
	public int bitmapCnt = 0;
	private String strRecordPath;
	private int playActiveStatus;
	public Bitmap bitmap;
	public void setActivity(Handler hd) {
		ahandler = hd;
	}
	public String getAviFileFolder()
	{
		return strRecordPath;
	}
	
	
	/**
	 * The record folder is read once here, so getAviFileFolder and createAvi keep using the path
	 * CFile held when the singleton was built.
	 */
	private Net() {
		strRecordPath = CFile.getInstance().filePath;
	}
	
	/**
	 * The name is the current local time in yyyy-MM-dd-HH-mm-ss form plus ".avi", appended
	 * directly to strRecordPath, so that folder string needs its own trailing separator; the
	 * result is false whatever startRecordAvi returns.
	 */
	public boolean createAvi()
	{
		String fileName="";
		fileName = (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"))
				.format(new Date(System.currentTimeMillis())) + ".avi";
				String path = strRecordPath + fileName;
				startRecordAvi(path);
		return false;
	}
	public boolean closeAvi()
	{
		closeAviFile();
		return false;
	}

	/**
	 * Unlike getInstance this never creates the object, so it returns null until getInstance has
	 * run.
	 */
	public static Net getHns() {
		return singleton;
	}

	/**
	 * The first call also resets alarmCnt and allocates alarmListStrArray; later calls return the
	 * same object untouched.
	 */
	public static Net getInstance() {
		if (singleton == null) {
			netInitOk = false;
			singleton = new Net();
			alarmListStrArray = new String[32];
			Log.i("tcp", "new net");
			alarmCnt = 0;
		}

		return singleton;
	}


	public static int ipToInt(String ipAddress) {
		String[] s = ipAddress.split("\\.");
		return (Integer.parseInt(s[0]) << 0) + (Integer.parseInt(s[1]) << 8)
				+ (Integer.parseInt(s[2]) << 16) + (Integer.parseInt(s[3]) << 24);
	}

	/**
	 * Stores the address and gateway in fields that netInit then passes to GCObjInit, both in
	 * WifiManager's byte order.
	 */
	public int getLocalIp(Context ctx)
	{
		WifiManager wifimanage = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifimanage.getConnectionInfo();
		DhcpInfo dinfo = wifimanage.getDhcpInfo();
		gatewayIp = dinfo.gateway;
		localIp = wifiinfo.getIpAddress();
		Log.i("net", String.format("local ip:%x gateway:%x", localIp,
				gatewayIp));
		return localIp;
	}
	/**
	 * Needs netInit to have bound udpsock; closing it makes the blocked receive in run throw,
	 * which ends the receive loop.
	 */
	public void exit()
	{
		if (udpsock.isClosed() == false)
			udpsock.close();
		threadRunning = false;
		netok = false;
	}
	/**
	 * Wi-Fi addresses are refreshed on every call, even when netok already short-circuits setup.
	 * Native setup needs the bound port and addresses before the receive thread starts. Setup runs
	 * once, until exit().
	 */
	public boolean netInit(Context ctx) throws SocketException {
		int port;
		
		this.ctx = ctx;
		getLocalIp(ctx);
		if (netok)
			return true;
		
		// A result of 0 means no port from 10000 to 59999 could be bound, and that 0 is passed on
		// to GCObjInit unchanged.
		port = UdpComInit();
		GCObjInit(port, localIp, gatewayIp);
		thread = new Thread(this);
		thread.start();
		netok = true;
		return true;
	}

	/**
	 * Tries ports in rising order and keeps the first socket that binds, e.g. 10001 if 10000 is
	 * taken; each failed attempt only logs a stack trace.
	 */
	private int UdpComInit() throws SocketException {
		final int portLimit = 60000;
		int port = 10000;
		for (; port < portLimit; port++) {
			try {
				udpsock = new DatagramSocket(port);
				return port;
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Each call starts a new thread so the native CObjRun loop does not block the caller; the
	 * return is always 1.
	 */
	public int CObjRunning(final int obj) {
		Thread thread;
		thread = new Thread() {
			public void run() {
				CObjRun(obj);
			}
		};
		thread.start();
		return 1;
	}
	public native void  CloseTcpSocket(int sock);
	public native int 	CreateTcpSocket();
	public native int 	calNetInit();
	public native int 	calGetTick();
	public native int 	openRecordFile(String path,String cid);
	public native int 	setInfoToCam(int channel,byte[] path);
	public native int 	getInfoOfCam(int channel,byte[] pcamcfg);
	public native int 	getRecordStatus(String cid);
	private native int 	registerThread(String cid,String name);
	public native int 	getThreadId(String name);
	public native int 	closeRecordFile(String cid);
	public native int 	getCamStatus(String cid);
	public native int 	CObjNew(int cid);
	public native int 	CObjSyncTimes(int cid,int times);
	public native int 	CObjUpdateSts(int cid);
	public native int 	CObjAdjView(int cid,int cmd,int offset100);
	public native int 	CObjRecord(int cid,String path);
	public native int 	CObjCloudView(int cid,int ms);
	public native int 	CObjCmd(int cam,int cmd);
	public native int 	CObjAlarmEnable(int id,int enable);
	public native int 	CObjModify(int cid,String camCid,String pwd);
	public native int 	CObjGet(String cid);
	public native int 	CObjGetAlarmList(int id);
	public native int 	getCloudInfo(int channel,int[] buf);
	public native int 	CObjFree(int channel);
	public native int 	getWirteAviFileStatus();
	private native boolean CreateAvi(String name);
	public native static int AlarmOpen();
	public native static int AlarmClose(int alarmHandle);
	public native static int AlarmGet(int alarmHandle,String cid,String pwd);
	public native static int getMotionCntFromServer(String cid,String pwd);
	private native int 	netLinkProcess(int flag);
	private native int 	sendCommand(String cid,int op,int d1,int d2);
	private native int 	dumpFile(String path);
	private native int 	dumpFileClose();
	private native int 	CObjRun(int cid);
	private native int 	getAlarmList(int cid,int list[]);
	private native int 	setEncoderParam(int cid,int x,int y,int rate,int fps,int time);
	private native int 	GCObjInit(int port, int localIp, int gatewayIp);
	private native int 	startRecordAvi(String path);
	private native int 	closeAviFile();
	private native int 	getAlarmEnable(int cid);
	private native int 	setAlarmEnable(int cid,int enable);
	private native int 	initLan(int localIp, int gatewayIp,int port);
	private native int 	nativeInit();
	private native int 	initNet();

	/**
	 * Reads the byte as unsigned: for -1 (0xFF) the low seven bits give 127, and the sign adds
	 * 128, giving 255.
	 */
	private static int ubyteToInt(byte data) {
		int x = 0;
		x = data & 0x7f;
		if (data < 0)
			x += 128;
		return x;
	}

	/**
	 * Little-endian: bytes 01 00 00 00 at offset give 1. The array needs at least offset+4 bytes.
	 */
	public static int byteArrayToInt(byte b[], int offset) {
		int value = 0;
		int v0 = ubyteToInt(b[offset + 0]);
		int v1 = ubyteToInt(b[offset + 1]);
		int v2 = ubyteToInt(b[offset + 2]);
		int v3 = ubyteToInt(b[offset + 3]);
		value = value | v3;
		value = (value << 8) | v2;
		value = (value << 8) | v1;
		value = (value << 8) | v0;
		return value;
	}
	/**
	 * Big-endian: bytes 00 00 00 01 at offset give 1.
	 */
	public static int byteArrayToIntRev(byte b[], int offset) {
		int value = 0;
		int v0 = ubyteToInt(b[offset + 0]);
		int v1 = ubyteToInt(b[offset + 1]);
		int v2 = ubyteToInt(b[offset + 2]);
		int v3 = ubyteToInt(b[offset + 3]);
		value = value | v0;
		value = (value << 8) | v1;
		value = (value << 8) | v2;
		value = (value << 8) | v3;
		return value;
	}

	/**
	 * Reads 32 big-endian values 16 bytes apart, so b needs offset+500 bytes; with offset 8 that
	 * is 508 of run's 768-byte buffer. Sorting puts zero and negative values first and the rest in
	 * rising order, and only positive values are kept as epoch seconds. Entries past the new
	 * alarmCnt keep their old contents.
	 */
	public int ProcessAlarmList(byte b[], int offset) {
		int i;
		int alarmList[] = new int[32];
		alarmCnt = 0;
		for (i = 0; i < 32; i++) {
			alarmList[i] = byteArrayToIntRev(b, i * 16 + offset);
		}
		Arrays.sort(alarmList);
		int d = 0;
		for (i = 0; i < 32; i++) {
			if (alarmList[i] > 0) {
				GregorianCalendar gc1 = new GregorianCalendar();
				// The 1000L makes the product long; seconds times 1000 in int arithmetic would
				// overflow for present-day times.
				gc1.setTimeInMillis(alarmList[i] * 1000L);
				SimpleDateFormat sdf1 = new SimpleDateFormat(
						"yyyy-MM-dd    HH:mm:ss");
				alarmListStrArray[d] = "" + (sdf1.format(gc1.getTime()))
						.toString();
				alarmListIntArray[d][0] = alarmList[i];
				alarmCnt++;
				d++;
			}
		}// for i=0 to 31
		return 0;
	}

	/**
	 * Cleared by exit or by a failed receive, either of which ends the loop in run.
	 */
	private boolean threadRunning;
	private boolean[] threadRun;

	@Override
	public void run() {
		int cnt = 0;
		threadRunning = true;
		while (threadRunning) {
			// A fresh buffer on each pass keeps the array handed to the Handler apart from the
			// next receive.
			byte[] buf = new byte[768];
			DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);
			try {
				udpsock.receive(datagramPacket);
			} catch (IOException e) {
				threadRunning = false;
				continue;
			}
			// Packets that arrive before setActivity supplies a Handler are dropped.
			if (ahandler == null) 
			{
				continue;
				
			}
			
			// Positive types are consumed here and never forwarded; only type 2 does anything,
			// with its alarm list starting at byte 8.
			int type =  byteArrayToInt(buf,0);
			if(type >0)
			{
				switch(type)
				{
				case 2:
					ProcessAlarmList(buf,8);
					
				}
				continue;
			}
			cnt++;
			Bundle bdl = new Bundle();
			// The Bundle key is cnt in hex, e.g. cnt 26 gives "1a", so a receiver can rebuild the
			// key from msg.arg1.
			String key = String.format("%x", cnt);
			bdl.putByteArray(key,
					datagramPacket.getData());
			Message msg = ahandler.obtainMessage();
			

			msg.what = 0x98;
			msg.arg1 = cnt;
			msg.setData(bdl);
			ahandler.sendMessage(msg);
			try {
				// The 10 ms pause after each forwarded packet caps delivery to the Handler at
				// about 100 messages per second.
				Thread.sleep(10);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
		if (!udpsock.isClosed())
		
			udpsock.close();
		Log.i("net", "net exit");
	}
	/**
	 * Buffer layout: byte 1 is the SSID length with the text from 2; 66, 67 and 68 hold key
	 * format, index and length, with the key from 69. Byte 133 is encryption and 134 is DHCP,
	 * followed by four 4-byte addresses (ip, mask, gateway, dns), most significant first. The
	 * 16-byte cid is at 151 and the 8-byte pwd at 167, then the server IP at 175 and the URL
	 * length at 179, with the URL from 180.
	 */
	public  class CamInfo {
		public String ssid;
		public String key;
		public String encry;
		public String dhcp;
		public String ip;
		public String mask;
		public String gateway;
		public String dns;
		public String cid;
		public String pwd;
		public String srvIp;
		public String srvURL;
		public String mport;		
		public String sport;		
		public String keyFormat;
		public String keyIdx;
		private final int SSID_OFFSET=1;
		private final int KEY_OFFSET=66;
		private final int ENCRY_OFFSET=133;
		private final int IPCFG_OFFSET=134;
		private final int CID_OFFSET=151;
		private final int PWD_OFFSET=167;
		private final int SRVIP_OFFSET=175;
		private final int SRVURL_OFFSET=179;
		private final int MPORT_OFFSET=212;
		private final int SPORT_OFFSET=214;		
		private final int STR_CID_LENS=16;		
		/**
		 * Overwrites b[0] with 0 in the caller's buffer. It returns false for an SSID length
		 * outside 0..64 or a URL longer than the remaining bytes; an unsupported charset throws.
		 */
		public boolean byteArrayToClassMember(byte[] b) throws Exception {
			byte[] pExchangeBuf=null;
			b[0]=0;
			int len = 0;
			pExchangeBuf = new byte[STR_CID_LENS];
			System.arraycopy(b, CID_OFFSET, pExchangeBuf, 0, STR_CID_LENS);
			cid = new String(pExchangeBuf, "UTF-8");
			// The length byte is signed, so stored lengths of 128 to 255 read as negative and are
			// rejected.
			len = b[SSID_OFFSET];
			if (len < 0 || len > 64)
				return false;
			// A trailing zero inside the stated length is dropped, e.g. length 5 with b[6] equal
			// to 0 keeps 4 bytes.
			if(len >0 && b[len+SSID_OFFSET] ==0)
				len--;
			pExchangeBuf = new byte[len];
			System.arraycopy(b, SSID_OFFSET+1, pExchangeBuf, 0, len);
			ssid = new String(pExchangeBuf, "GB2312");
			// This SSID value switches to a fixed default configuration and skips parsing of every
			// other field. keyFormat, keyIdx, mport and sport are left unchanged.
			if(ssid.equals("5650~!@#$%^&*()5650"))
			{
				ssid = "";
				key = "";
				encry = "6";
				dhcp="0";
				ip = "192.168.1.126";
				mask = "255.255.255.0";
				gateway = "192.168.1.1";
				dns = "192.168.1.1";
				pwd="";
				srvIp = "203.0.113.10";
				srvURL = "www.netcam.example";
				
				return true;
			}
			Log.i("log:"+len, ssid);
			
			// The key length sits after the format and index bytes and is clamped to 0..64 instead
			// of rejected.
			len = b[KEY_OFFSET+2];

			if (len > 64)
				len = 64;
			if (len < 0)
				len = 0;
			pExchangeBuf = new byte[len];
			System.arraycopy(b, KEY_OFFSET+3, pExchangeBuf, 0, len);
			int i;
			// Cuts the key at its first byte outside printable ASCII 32..126.
			for(i=0;i<len;i++)
			{
				
				if(pExchangeBuf[i] <32 || pExchangeBuf[i] >126)
				{
					pExchangeBuf[i]=0;
					len=i;
					break;
				}
			}
			
			key = new String(pExchangeBuf, "UTF-8");
			// The array keeps its full length, so the substring removes the zero and anything
			// after the cut.
			key=key.substring(0,len);
			Log.i("wifi key lens",""+key.length());

			// These are decimal strings of signed bytes, so a stored 200 reads as "-56".
			encry = ""+b[ENCRY_OFFSET];
			dhcp = ""+b[IPCFG_OFFSET];
			ip = String.format("%d.%d.%d.%d",ubyteToInt(b[IPCFG_OFFSET+1]),ubyteToInt(b[IPCFG_OFFSET+2]),ubyteToInt(b[IPCFG_OFFSET+3]),ubyteToInt(b[IPCFG_OFFSET+4]));
			mask = String.format("%d.%d.%d.%d",ubyteToInt(b[IPCFG_OFFSET+5]),ubyteToInt(b[IPCFG_OFFSET+6]),ubyteToInt(b[IPCFG_OFFSET+7]),ubyteToInt(b[IPCFG_OFFSET+8]));
			gateway = String.format("%d.%d.%d.%d",ubyteToInt(b[IPCFG_OFFSET+9]),ubyteToInt(b[IPCFG_OFFSET+10]),ubyteToInt(b[IPCFG_OFFSET+11]),ubyteToInt(b[IPCFG_OFFSET+12]));
			dns = String.format("%d.%d.%d.%d",ubyteToInt(b[IPCFG_OFFSET+13]),ubyteToInt(b[IPCFG_OFFSET+14]),ubyteToInt(b[IPCFG_OFFSET+15]),ubyteToInt(b[IPCFG_OFFSET+16]));
			pExchangeBuf = new byte[8];
			System.arraycopy(b, PWD_OFFSET, pExchangeBuf, 0, 8);
			pwd = new String(pExchangeBuf, "UTF-8");
			// Any byte outside 33..126 other than 0 blanks the password; zero padding is kept as
			// characters, so the string stays 8 long.
			for(i=0;i<8;i++)
			{
				if((pExchangeBuf[i] <33 || pExchangeBuf[i] >126) && pExchangeBuf[i] != 0)
				{
					pwd = "";
					break;
				}
			}
			Log.i("pwd gb2312",""+pwd.length());
			srvIp = String.format("%d.%d.%d.%d",ubyteToInt(b[PWD_OFFSET+8]),ubyteToInt(b[PWD_OFFSET+9]),ubyteToInt(b[PWD_OFFSET+10]),ubyteToInt(b[PWD_OFFSET+11]));
			len = b[PWD_OFFSET+12];
			if (len < 0 || len > b.length - (PWD_OFFSET+13))
				return false;
			pExchangeBuf = new byte[len];
			System.arraycopy(b, PWD_OFFSET+13, pExchangeBuf, 0, len);
			srvURL = new String(pExchangeBuf, "UTF-8");
			return true;
		}


		private int stringIpToInt(String ipAddress) {
			String[] s = ipAddress.split("\\.");
			return (Integer.parseInt(s[0]) << 24) + (Integer.parseInt(s[1]) << 16)
					+ (Integer.parseInt(s[2]) << 8) + (Integer.parseInt(s[3]) << 0);
		}

		/**
		 * Returns false if the SSID exceeds 64 bytes, cid is not 16 characters, pwd is not 8, or
		 * srvURL exceeds 32; fields written before a failed check stay in the buffer.
		 */
		public boolean classMemberToByteArray(byte[] pInfoBuf) {
			pInfoBuf[0] = 0;
			int SsidLen;
			// written in GB2312, as byteArrayToClassMember reads it; the length counts bytes
			byte[] ssidBytes = ssid.getBytes(Charset.forName("GB2312"));
			SsidLen = ssidBytes.length;
			if (SsidLen > 64)
				return false;
			pInfoBuf[1] = (byte) SsidLen;
			System.arraycopy(ssidBytes, 0, pInfoBuf, 2, SsidLen);

			int len = 0;
			// The key is measured in characters and clamped to 64; the scan below copies only the
			// bytes before its first non-printable byte.
			len = key.length();
			if (len > 64)
				len = 64;
			// keyFormat, keyIdx, encry and dhcp must hold decimal integers, or parseInt throws
			// NumberFormatException.
			pInfoBuf[KEY_OFFSET] = (byte) Integer.parseInt(keyFormat);
			pInfoBuf[KEY_OFFSET+1] = (byte) Integer.parseInt(keyIdx);
			pInfoBuf[KEY_OFFSET+2] = (byte) len;
			byte[] keyBytes = key.getBytes();
			int i=0;
			for(i=0;i<key.length();i++)
			{
				
				if(keyBytes[i] <32 || keyBytes[i] >126)
				{
					keyBytes[i]=0;
					len=i;
					break;
				}
				
			}
			System.arraycopy(keyBytes, 0, pInfoBuf, KEY_OFFSET+3, len);
			pInfoBuf[ENCRY_OFFSET] = (byte) Integer.parseInt(encry);

			pInfoBuf[IPCFG_OFFSET] = (byte) Integer.parseInt(dhcp);
			int ipInt = 0;

			ipInt = stringIpToInt(ip);
			pInfoBuf[IPCFG_OFFSET+1] = (byte) (ipInt >> 24);
			pInfoBuf[IPCFG_OFFSET+2] = (byte) (ipInt >> 16);
			pInfoBuf[IPCFG_OFFSET+3] = (byte) (ipInt >> 8);
			pInfoBuf[IPCFG_OFFSET+4] = (byte) (ipInt >> 0);

			ipInt = stringIpToInt(mask);
			pInfoBuf[IPCFG_OFFSET+5] = (byte) (ipInt >> 24);
			pInfoBuf[IPCFG_OFFSET+6] = (byte) (ipInt >> 16);
			pInfoBuf[IPCFG_OFFSET+7] = (byte) (ipInt >> 8);
			pInfoBuf[IPCFG_OFFSET+8] = (byte) (ipInt >> 0);

			ipInt = stringIpToInt(gateway);
			pInfoBuf[IPCFG_OFFSET+9] = (byte) (ipInt >> 24);
			pInfoBuf[IPCFG_OFFSET+10] = (byte) (ipInt >> 16);
			pInfoBuf[IPCFG_OFFSET+11] = (byte) (ipInt >> 8);
			pInfoBuf[IPCFG_OFFSET+12] = (byte) (ipInt >> 0);

			ipInt = stringIpToInt(dns);
			pInfoBuf[IPCFG_OFFSET+13] = (byte) (ipInt >> 24);
			pInfoBuf[IPCFG_OFFSET+14] = (byte) (ipInt >> 16);
			pInfoBuf[IPCFG_OFFSET+15] = (byte) (ipInt >> 8);
			pInfoBuf[IPCFG_OFFSET+16] = (byte) (ipInt >> 0);

			// Requires exactly 16 characters, matching the fixed 16 bytes the reader takes at
			// CID_OFFSET.
			len = cid.length();
			if(len !=16)
				return false;
			System.arraycopy(cid.getBytes(), 0, pInfoBuf, CID_OFFSET, len);
			// An 8-character password is required; one read back with zero padding still has 8
			// characters.
			len = pwd.length();
			if(len !=8)
				return false;
			System.arraycopy(pwd.getBytes(), 0, pInfoBuf, PWD_OFFSET, len);

			ipInt = stringIpToInt(srvIp);
			pInfoBuf[PWD_OFFSET+8] = (byte) (ipInt >> 24);
			pInfoBuf[PWD_OFFSET+9] = (byte) (ipInt >> 16);
			pInfoBuf[PWD_OFFSET+10] = (byte) (ipInt >> 8);
			pInfoBuf[PWD_OFFSET+11] = (byte) (ipInt >> 0);
			

			// The URL length goes to the byte after the server IP and the text after it, the same
			// places the reader uses.
			len = srvURL.length();
			if(len >32)
			
				return false;
			
			pInfoBuf[PWD_OFFSET+12] = (byte) len;
			System.arraycopy(srvURL.getBytes(), 0, pInfoBuf, PWD_OFFSET+13, len);
			
			return true;
		}
	}

}
