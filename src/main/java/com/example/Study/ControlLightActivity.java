/*
 * Controls three lights on one device and, for one hard-coded device MAC, also shows a network
 * camera's video. Each light is switched by sending a fixed hex command through GlinkAgent, and
 * the icons and their Boolean tags are updated only from hex frames that arrive by broadcast and
 * pass through getData and AnalysisData. onClick reads those tags to choose which command to send.
 * On the camera path, onCreate calls initVideoParam, getSetVideoSeting and CameraAdd, then
 * initPlayCamera. Status messages with what 152 reach handler and go on to cameraStatus, then
 * playHandler, then PlayerView.play. That starts a 500 ms polling thread while onDraw paints
 * FFmpeg's bitmap. The threadRun, camObj and ff fields are shared across the UI thread, the
 * handlers and that thread.
 */
package com.example.Study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.Study.data.DeviceInfoCache;
import com.example.Study.data.Video;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.service.GlinkAgent;
import com.example.Study.view.LoadingDialog;
import com.example.gicisky.HLKStudy.R;

import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;

import www.glinkwin.com.netcamera.CFile;
import www.glinkwin.com.netcamera.CameraMgr;
import www.glinkwin.com.netcamera.FFmpeg;
import www.glinkwin.com.netcamera.Net;

/**
 * Implements OnClickListener so the back image, the two all-on/all-off texts and the three light
 * images share one onClick.
 */
public class ControlLightActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Created only in initPlayCamera, so it stays null for devices that skip the camera branch in
     * onCreate.
     */
    private PlayerView playerView;
    private Context context;

    /**
     * Singleton taken in initVideoParam. initPlayCamera and CameraSet look cameras up in it by
     * index.
     */
    private CameraMgr camMgr;

    /**
     * Position of CAM_ID in camMgr's camera list. It stays 0 if the search in initPlayCamera finds
     * no match.
     */
    int selectedIndex = 0;

    /**
     * Set when Net already holds an object for CAM_ID, so initPlayCamera reuses it instead of
     * creating and starting a new one.
     */
    private boolean objexist = false;
    private CFile cfile;
    private Net net = null;


    /**
     * Anchor of the current drag. It is moved to the latest point after each view adjustment, so
     * every adjustment covers only the distance since the previous one.
     */
    private float touchX;
    private float touchY;
    private int videoMode;

    //播放模式
    private int PLAY_MODE = 1;

    private int objGroup = 1;

    /**
     * Volatile because play and onDestroy write it on the UI thread while PlayerView.run reads it
     * on its own thread.
     */
    private volatile boolean threadRun;
    private int playTimes;
    private int clientw, clienth;
    /**
     * Copied from ff on each pass of PlayerView.run.
     */
    private int cloudTimes, minCloudTimes, maxCloudTimes;

    /**
     * While true, the run loop repaints for three passes without sleeping, then clears it and
     * sends what 7 to handler.
     */
    private boolean photoFlash = false;
    /**
     * Net object handle. A result of 0 from CObjGet means no object exists. playHandler replaces
     * it with the link object carried by a status message.
     */
    private int camObj;
    private FFmpeg ff;
    String savedCID;

    private LinearLayout m_llParent;
    private TextView m_tvName,m_tvState,m_tvAllClose,m_tvAllOpen;
    private ImageView m_imgOne,m_imgTwo,m_imgThree;

    /**
     * Read from the intent extra "device". Its MAC addresses every command and filters every
     * incoming broadcast.
     */
    private DeviceInfoCache newDevice;
    private LoadingDialog loading = null; //提示Dialog
    private Video video = new Video();
    private String CAM_ID = "Z0VYUWE39I0003K2";
    private RelativeLayout rlvideo;
    /**
     * These start values are replaced by getSetVideoSeting(false) with stored values, or with
     * 0/false when nothing is stored.
     */
    private int video_fps = 12;
    private String nameSN = "123";
    private int vga_mode = 0;
    private boolean isRotate = false;
    private boolean isSound = false;
    /**
     * Time of the last view adjustment, used in onTouchEvent to allow at most one adjustment per
     * 100 ms.
     */
    private long touchSpeedTimes = 0;


    private ImageView m_imgLeft;
    private CameraSet mCameraSet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_light);
        context = this;
        reciverBand();
        loading = new LoadingDialog(this, R.style.LoadingDialogStyle);

        rlvideo = (RelativeLayout) findViewById(R.id.viewVideo);
        m_llParent = (LinearLayout) findViewById(R.id.llParent);
        m_tvName = (TextView) findViewById(R.id.tvName);
        m_tvState = (TextView) findViewById(R.id.tvState);
        m_tvAllClose = (TextView) findViewById(R.id.tvAllClose);
        m_tvAllOpen = (TextView) findViewById(R.id.tvAllOpen);

        m_imgLeft = (ImageView) findViewById(R.id.img_left);

        m_imgOne = (ImageView) findViewById(R.id.imgLightOne);
        m_imgTwo = (ImageView) findViewById(R.id.imgLightTwo);
        m_imgThree = (ImageView) findViewById(R.id.imgLightThree);



        // The extra must be present, because its name and MAC are used on the very next line.
        newDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
        m_tvName.setText(newDevice.getName() + "(" + newDevice.getMac() + ")");
        // Tags start false so the Boolean casts in onClick have a value before any frame from the
        // device has arrived.
        m_imgOne.setTag(false);
        m_imgTwo.setTag(false);
        m_imgThree.setTag(false);
        //事件侦听注册
        m_imgLeft.setOnClickListener(this);
        m_tvAllClose.setOnClickListener(this);
        m_tvAllOpen.setOnClickListener(this);
        m_imgOne.setOnClickListener(this);
        m_imgTwo.setOnClickListener(this);
        m_imgThree.setOnClickListener(this);

        // One fixed command is sent to the device as soon as the screen opens, addressed by its
        // MAC.
        MessageEntity mSendData = new MessageEntity("aa01000200010200020200ff0000ff000064ebbb", "000000", newDevice.getMac());
        GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), mSendData, null);

        //取出分辨率
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        clientw = dm.widthPixels;
        clienth = dm.heightPixels;
        // initVideoParam must run first, because CameraAdd and initPlayCamera both use camMgr and
        // net, which it sets.
        if (newDevice.getMac().equalsIgnoreCase("20f41b16aefc")){
            initVideoParam();
            video.setName("摄像头");
            video.setCamId(CAM_ID);
            video.setPassword("CAMERA_PASSWORD");
            video.setStatus("未连接");

            // Loads the stored fps, VGA mode, rotate and sound flags for this camera id.
            getSetVideoSeting(false,CAM_ID);
            camMgr.CameraAdd(video.getName(), video.getCamId(), video.getPassword());
            // The dialog stays up until playHandler case 1 sees command 1 return 1 and dismisses
            // it.
            loading.show();
            loading.updateStatusText("获取图像...");
            initPlayCamera(video);
        }

    }

    /**
     * With isSet false it loads the four settings, and with true it saves them. Each key is a
     * prefix, then nameSN, then "_" and the camera id, for example "FPS123_" followed by the id.
     * Keys that are missing load as 0 or false, so video_fps drops from 12 to 0 on first use.
     * commit writes synchronously before returning.
     */
    public void getSetVideoSeting(boolean isSet,String cameraCid) {
        SharedPreferences share = context.getSharedPreferences("VIDEOSETING", Context.MODE_PRIVATE);
        if (!isSet) {
            video_fps = share.getInt("FPS"+nameSN+"_"+cameraCid, 0);
            vga_mode = share.getInt("VGA"+nameSN+"_"+cameraCid, 0);
            isRotate = share.getBoolean("ROATE"+nameSN+"_"+cameraCid, false);
            isSound = share.getBoolean("SOUND"+nameSN+"_"+cameraCid, false);
        }else{
            SharedPreferences.Editor editor = share.edit();
            editor.putInt("FPS"+nameSN+"_"+cameraCid, video_fps);
            editor.putInt("VGA"+nameSN+"_"+cameraCid, vga_mode);
            editor.putBoolean("ROATE"+nameSN+"_"+cameraCid, isRotate);
            editor.putBoolean("SOUND"+nameSN+"_"+cameraCid, isSound);
            editor.commit();
        }
        Log.e("ControlLightActivity", "****isRotate****"+isRotate);
    }

    /**
     * Fetches the CFile, CameraMgr and Net singletons and binds Net to handler. If netInit throws
     * SocketException, the stack trace is printed and net.setActivity is not reached.
     */
    private void initVideoParam() {
        try {
            cfile = CFile.getInstance();
            camMgr = CameraMgr.getInstance(this,nameSN);
            net = Net.getInstance();
            net.netInit(this);
            net.setActivity(handler);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }


    /**
     * Finds the camera's index, reuses or creates its Net object, and then builds the decoder, the
     * settings holder and the view in the order they depend on each other.
     */
    public void initPlayCamera(Video video) {
        for (int i = 0; i < camMgr.CameraNumber(); i++) {
            savedCID = camMgr.CameraCid(i);
            Log.e("******", "---savedCID---" + savedCID);
            if (savedCID.equals(CAM_ID)) {
                selectedIndex = i;
                break;
            }
        }

        // A nonzero handle means Net already has this camera, so no second object is created.
        camObj = net.CObjGet(CAM_ID);

        if (camObj!=0)
            objexist = true;

        if (!objexist){
            camObj = net.CObjNew(camMgr.CObjGet(selectedIndex));
            net.CObjRunning(camObj);
        }

        net.CObjUpdateSts(camObj);

        Log.e("***clienth*****", "--clienth--"+clienth);
        // ff must exist before the PlayerView is constructed, because its constructor calls
        // viewNewSize, which reads ff.bitmap. mCameraSet must exist before any draw, because
        // onDraw reads its rotate field.
        ff = new FFmpeg(camObj, selectedIndex);
        ff.setActivity(handler);
        mCameraSet = new CameraSet(selectedIndex);
        videoMode = PLAY_MODE;
        playerView = new PlayerView(context, selectedIndex, objGroup);
        rlvideo.addView(playerView);
        // readSet runs last and fills mCameraSet.rotate from camMgr's stored video settings.
        ff.DecoderStart();
        mCameraSet.readSet();
    }

    Handler handler = new Handler() {

        long seconds = 0;
        GregorianCalendar gc = new GregorianCalendar();
        SimpleDateFormat ft = new SimpleDateFormat("  HH:mm:ss \nyyyy-MM-dd");

        @Override
        public void handleMessage(Message msg) {
            // what 2 and 3 only repaint. what 9 also recomputes the fit, since the decoded frame
            // size may have changed.
            switch (msg.what) {
                case 2:
                case 3:
                    playerView.postInvalidate();
                    break;
                case 9:
                {
                    playerView.postInvalidate();
                    playerView.viewNewSize();
                }
                break;
                case 152:
                {
                    Bundle b = msg.getData();
                    // The payload is stored under arg1 written as lowercase hex, so an arg1 of 255
                    // is read from the key "ff".
                    byte[] result = b.getByteArray(String.format("%x", msg.arg1));
                    // Ints are read at byte offsets 0 (result code), 4 (link object), 8 (link
                    // status), 12 (host status) and 16 (third status). A result code of 1 skips
                    // the update.
                    int ret = Net.byteArrayToInt(result, 0);
                    if (ret != 1) {
                        int linkStatus = Net.byteArrayToInt(result, 8);
                        int hostStatus = Net.byteArrayToInt(result, 12);
                        int status3 = Net.byteArrayToInt(result, 16);
                        int linkObj = Net.byteArrayToInt(result, 4);
                        cameraStatus(linkStatus, hostStatus, status3, linkObj);
                    }

                }
                break;
                default:
                    break;
            }
        }
    };

    Handler playHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                {
                    // camObj is replaced by the value carried in the message. Playback starts only
                    // when command 1 on it returns 1, which also closes the loading dialog.
                    camObj = (Integer) msg.obj;
                    //分组连接状态
                    if (net.CObjCmd(camObj, 1) == 1){
                        loading.dismiss();
                        Log.e("ControlLightActivity", "===========开始播放=====");
                        playerView.play(videoMode);
                    }

                }
                break;
                case 2:
                    Log.e("ControlLightActivity", "连接状态：：：" + video.getStatus());
                    break;

                default:
                    break;

            }
        }
    };

    /**
     * Holds the six-int video settings array of the camera at camidx in named fields.
     */
    public class CameraSet {
        public int camidx;
        int  fps;
        int  quality;
        int  video_mode;
        int  rotate;
        int  mt;
        int  mtcnt;

        int[]param = new int[6];
        CameraSet(int camidx){
            this.camidx = camidx;
            Log.e("ControlLightActivity","|+++++camidx+++++"+this.camidx);
        }
        /**
         * The param order is quality, fps, mode, rotate, then the two mt values. writeSet uses the
         * same order.
         */
        public void readSet(){
            camMgr.CameraGetVideoSet(camidx, param);
            Log.e("ControlLightActivity", "****readSet****"+Arrays.toString(param)+"------camidx----"+camidx);
            quality = param[0];
            fps = param[1];
            video_mode = param[2];
            rotate = param[3];
            mt = param[4];
            mtcnt = param[5];
        }
        /**
         * Copies the fields back in readSet's order and pushes them to camMgr. It then reads them
         * back into param for the log only, so the named fields are not refreshed from that read.
         */
        public void writeSet(){
            param[0] = quality;
            param[1] = fps;
            param[2] = video_mode;
            param[3] = rotate;
            param[4] = mt;
            param[5] = mtcnt;
            camMgr.CameraSetVideoSet(camidx, param);
            Log.e("ControlLightActivity", "****writeSet****"+Arrays.toString(param)+"------camidx----"+camidx);
            camMgr.CameraGetVideoSet(camidx, param);
            Log.e("ControlLightActivity", "****writeSet**readSet**"+Arrays.toString(param)+"------camidx----"+camidx);
        }
    }

    /**
     * Turns link and host status into the text stored on video, then tells playHandler to start
     * playing (what 1) or only to log (what 2). It returns at once when camMgr has no cameras. A
     * link state that the switch does not list and that is below LKSTS_P2P_IDFOK leaves strmsg
     * null, so nothing is updated.
     */
    private void cameraStatus(int linkStatus, int hostStatus, int status3,int linkObj){
        String strmsg = null;
        if (camMgr.CameraNumber()==0)
            return;
        switch (linkStatus) {
            case Net.LKSTS_IDLE:
                strmsg = "未连接";
                break;
            case Net.LKSTS_LINKING:// connecting
                // 错误分析视频流暂时先暂代离线
                if (status3 > 240){
                    strmsg = "离线";
                }else{
                    strmsg = "正在连接";
                }
                break;
            case Net.LKSTS_P2P_LINKING:// start
                strmsg = "正在连接";
                break;
            case Net.LKSTS_P2P_IDFING: // match
                strmsg = "在线:身份验证中";
                break;
            default:
                break;
        }

        // Any status from LKSTS_P2P_IDFOK up replaces the text chosen by the switch. The bits are
        // tested in order and the first match wins. NET_BUSY set means busy. Then each of CARD_IN,
        // SYNC_TIMES and FS_OK produces its own message when it is clear. Only when all three are
        // set is the camera "可视频".
        if (linkStatus >= Net.LKSTS_P2P_IDFOK) {// online
            if ((hostStatus & Net.HOST_STATUS_NET_BUSY) == Net.HOST_STATUS_NET_BUSY) {
                strmsg = "在线:占线";
            } else if ((hostStatus & Net.HOST_STATUS_CARD_IN) != Net.HOST_STATUS_CARD_IN) {
                strmsg = "在线:无内存卡";
            } else if ((hostStatus & Net.HOST_STATUS_SYNC_TIMES) != Net.HOST_STATUS_SYNC_TIMES) {
                strmsg = "在线:长按可同步本机时间";
            } else if ((hostStatus & Net.HOST_STATUS_FS_OK) != Net.HOST_STATUS_FS_OK) {
                strmsg = "在线:内存卡错误";
            }else{
                strmsg = "在线:可视频";
            }
        }
        if (strmsg != null) {
            if (video==null){
                return;
            }
            Log.e("*****strmsg****", "当前连接的状态 ：" + strmsg);
            video.setStatus(strmsg);
            // Only the fully online text starts playback. The link object is boxed into msg.obj,
            // and playHandler case 1 casts it back to Integer.
            if (strmsg.contains("在线:可视频")){
                Message msg = new Message();
                msg.obj = linkObj;
                msg.what = 1;
                playHandler.sendMessage(msg);
            }else {
                Message msg = new Message();
                msg.what = 2;
                playHandler.sendMessage(msg);
            }
        }
    }

    //单个视频控制数组
    class PlayerView extends View implements Runnable {
        private int playerid, grps;

        /**
         * The fit is computed right away, so ff must already be set when this runs.
         */
        public PlayerView(Context context, int playerid, int grps) {
            super(context);
            this.playerid = playerid;
            this.grps = grps;
            viewNewSize();
            p.setAntiAlias(true); //指定是否使用抗锯齿功能，如果使用，会使绘图速度变慢
        }

        /**
         * Fits the frame to the screen along the tighter axis, using 320x240 until a frame exists.
         * Example: on a 1080x1920 screen with a 320x240 frame, 0.5625 is less than 1.333, so both
         * scales are 1080/320 = 3.375 and the frame fills 1080x810. It writes PlayerView's own
         * clientw and clienth, which shadow the activity's.
         */
        public void viewNewSize() {
            //取出分辨率
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            clientw = dm.widthPixels;
            clienth = dm.heightPixels;
            if (ff.bitmap != null) {
                video_w = ff.bitmap.getWidth();
                video_h = ff.bitmap.getHeight();
            } else {
                video_w = 320;
                video_h = 240;
            }

            if ((float) clientw / clienth < (float) video_w
                    / video_h) {

                scalew = (float) clientw / video_w;
                scaleh = scalew;
            } else {
                scaleh = (float) clienth / video_h;
                scalew = scaleh;
            }

            // The offsets are in unscaled units, which centres the frame. In the example above x
            // is ((1080 - 1080) / 2) / 3.375 = 0. y is then fixed at 10.
            x = (int) (((clientw - video_w * scalew) / 2) / scalew);
            y = (int) (((clienth - video_h * scaleh) / 2) / scaleh);
            y=10;
        }

        private int photoFlashCnt = 0;
        private Thread thread;
        private Paint p = new Paint();
        private float scalew, scaleh;
        private int x, y;
        int w, h;
        private int clientw, clienth;
        int video_w, video_h;
        int screenw, screenh;
        private int rotate;

        private int cloudPlayPos;

        /**
         * Each call starts a new thread running run, and mode is not read.
         */
        public void play(int mode) {
            // threadRun is shared, so clearing it (onDestroy) stops the loop in run.
            threadRun = true;
            thread = new Thread(this);
            thread.start();
        }

        public void setContext(VideoView context1) {

        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn until the decoder has a bitmap.
            if (ff.bitmap == null) {
                return;
            }
            // Scaling comes first, so the rotation pivot is given in bitmap pixels.
            canvas.scale(scalew, scaleh);
            // A rotate value of 1 turns the frame 180 degrees around the bitmap centre.
            if(mCameraSet.rotate==1){
                canvas.rotate(180, ff.bitmap.getWidth() / 2, ff.bitmap.getHeight() / 2);
            }
            canvas.drawBitmap(ff.bitmap, 0, 0, p);
            canvas.save();
        }

        @Override
        public void run() {
            int cloudTimesTmp2 = 0;
            int playTimesTmp = 0;

            int alarmCounter = 10;
            int alarmReady = 0;
            while (threadRun) {
                // 拍照动画
                if (photoFlash) {
                    photoFlashCnt++;
                    if (photoFlashCnt <= 3) {
                        playerView.postInvalidate();
                        continue;
                    } else {
                        photoFlashCnt = 0;
                        photoFlash = false;
                        handler.sendMessage(handler.obtainMessage(7));
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // cloudTimes is a tenth of the span, so a min of 100 and a max of 350 give 25. It
                // keeps its old value when max is not above min.
                minCloudTimes = ff.minCloudTimes;
                maxCloudTimes = ff.maxCloudTimes;
                playTimes = ff.playTimes;
                if (maxCloudTimes > minCloudTimes) {
                    cloudTimes = (maxCloudTimes - minCloudTimes) / 10;
                }

                // what 4 and what 6 are sent only when the value differs from the one last sent.
                if (handler != null) {
                    if (cloudTimes != cloudTimesTmp2) {
                        cloudTimesTmp2 = cloudTimes;
                        Message msg = new Message();
                        msg.what = 4;
                        handler.sendMessage(msg);
                    }
                    if (playTimesTmp != playTimes) {
                        playTimesTmp = playTimes;
                        Message msg = new Message();
                        msg.what = 6;
                        msg.arg1 = playTimes;
                        handler.sendMessage(msg);
                    }
                }
                // Alarm handling runs only for a single group and only while Net reports alarms
                // enabled.
                if (objGroup > 1) {
                    continue;
                }
                if (Net.alarmEnable() != 1)
                    continue;
                // what 128 is sent once per thread, the first time Net reports a nonzero alarm
                // count.
                if (net.alarmCnt > 0 && alarmReady == 0) {
                    Message msg = new Message();
                    msg.what = 128;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                    alarmReady = 1;
                }

                // The counter drops by one on each alarm pass and polls when it is positive with
                // its low two bits set. Starting from 10 it polls at 7 and at 3. It is reset to 4
                // after reaching -21, so from then on it polls once every 25 alarm passes.
                if (--alarmCounter > 0 && (alarmCounter & 3) == 3) {
                    for (int i = 0; i < objGroup; i++) {
                        if (camMgr.CameraAlarmEn(mCameraSet.camidx) == 1) {

                            net.CObjGetAlarmList(camObj);
                        }
                    }
                }
                if(alarmCounter<-20){
                    alarmCounter=4;
                }

            }

        }
    }

    /**
     * A drag pans the camera view. ACTION_DOWN sets the anchor, and ACTION_MOVE sends adjustments
     * once a move is big enough and enough time has passed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(CAM_ID==null){
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {

            event.getY();
            //看问题屏幕坐标和窗口坐标不一致
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float moveX = event.getX();
            float moveY = event.getY();
            float dsx = moveX - touchX;
            float dsy = moveY - touchY;

            // the camera view is only adjustable once the camera connection was set up
            if (net != null && (Math.abs(dsx) > 5 || Math.abs(dsy) > 5)
                    && System.currentTimeMillis() - touchSpeedTimes > 100) {
                Log.i("videoview ", String.format("mov:%d", (int) dsx));
                // Only the dominant axis is sent, negated. A move of dsx -30 and dsy 8 sends (30,
                // 0).
                if (Math.abs(dsx) > Math.abs(dsy)) {
                    net.CObjAdjView(camObj, (int) -dsx, 0);
                } else {
                    net.CObjAdjView(camObj, 0, (int) -dsy);
                }
                touchX = moveX;
                touchY = moveY;
                touchSpeedTimes = System.currentTimeMillis();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 广播接收器
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("SOCKET_ON_CONNECTED")) {

            } else if (action.equals("SOCKET_ON_COLSED")) {
                m_tvState.setText("离线");

            } else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN")) {

                // Spaces are removed so getData sees unbroken hex pairs. The MAC match ignores
                // case.
                String mWANResultData = intent.getStringExtra("result_data").replace(" ", "");
                String mWANResultMAC = intent.getStringExtra("result_mac");
                if (mWANResultMAC.equalsIgnoreCase(newDevice.getMac())){
                    getData(mWANResultData);
                }

            }
            else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {

            } else if (action.equals("BROADCAST_RECVPIPE_BYTE_WAN")) {

            } else if (action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {

            }
            else if (action.equals("DEVICE_STATUS")) {
                String mac = intent.getStringExtra("DEVICE_MAC");
                if (mac.equalsIgnoreCase(newDevice.getMac())){
                    // The default of 2 means a missing extra shows offline.
                    int mStatus = intent.getIntExtra("DEVICE_STATUS", 2);
                    if (mStatus==1){
                        m_tvState.setText("在线");
                    }else{
                        m_tvState.setText("离线");
                    }
                }
            }
        }
    };

    /**
     * 指定广播接收器
     */
    private void reciverBand() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("SOCKET_ON_CONNECTED");
        mFilter.addAction("SOCKET_ON_COLSED");
        mFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
        mFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
        mFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
        mFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
        mFilter.addAction("DEVICE_STATUS");
        registerReceiver(mBroadcastReceiver, mFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The PlayerView loop sees this after at most one 500 ms sleep and then exits.
        threadRun = false;
        unregisterReceiver(mBroadcastReceiver);
    }

    private int controlNumber = -1;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgLightOne:
                controlNumber = 1;
                if ((Boolean) m_imgOne.getTag()){
                    MessageEntity mSendData = new MessageEntity("aa01000101ff0000ff0000ff0000ff000064f4bb", "000000", newDevice.getMac());
                    GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), mSendData, null);
                }else{
                    MessageEntity mSendData = new MessageEntity("aa01000100ff0000ff0000ff0000ff000064f5bb", "000000", newDevice.getMac());
                    GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), mSendData, null);
                }

                break;
            case R.id.imgLightTwo:
                controlNumber = 2;
                if ((Boolean) m_imgTwo.getTag()){
                    MessageEntity mSendData = new MessageEntity("aa01010101ff0000ff0000ff0000ff000064f3bb", "000000", newDevice.getMac());
                    GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), mSendData, null);
                }else{
                    MessageEntity mSendData = new MessageEntity("aa01010100ff0000ff0000ff0000ff000064f4bb", "000000", newDevice.getMac());
                    GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), mSendData, null);
                }

                break;
            case R.id.imgLightThree:
                controlNumber = 3;
                if ((Boolean) m_imgThree.getTag()){
                    MessageEntity mSendData = new MessageEntity("aa01020101ff0000ff0000ff0000ff000064f2bb", "000000", newDevice.getMac());
                    GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), mSendData, null);
                }else{
                    MessageEntity mSendData = new MessageEntity("aa01020100ff0000ff0000ff0000ff000064f3bb", "000000", newDevice.getMac());
                    GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), mSendData, null);
                }


                break;
            case R.id.img_left:
                finish();
                break;
            case R.id.tvAllClose:
                // The all-off and all-on commands are fixed and do not depend on the tags.
                MessageEntity mSendData = new MessageEntity("aa01000101010101020101000000000000646ebb", "000000", newDevice.getMac());
                GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), mSendData, null);
                break;
            case R.id.tvAllOpen:
                MessageEntity mSendData2 = new MessageEntity("aa01000100010100020100000000000000646bbb", "000000", newDevice.getMac());
                GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), mSendData2, null);
                break;
        }
    }

    private String oldData = "";
    /**
     * Hex fragments from the device are appended to oldData and scanned two characters (one byte)
     * at a time. A frame is complete only when a "DD" pair is reached, the collected text starts
     * with "CC", and it is exactly 40 characters (20 bytes) long. The "CC"/"DD" checks are
     * case-sensitive, but the frame match below ignores case. Example: a 40-character frame
     * arriving as two 20-character broadcasts is kept in oldData after the first call and is
     * matched on the second. A first byte that cannot begin a frame (not "CC", or 40 characters
     * from it without the end) is dropped, so the next frame is still found.
     */
    private void getData(String data){
        // Appending lets a frame that arrives split across broadcasts be joined with the earlier
        // fragment.
        oldData += data;
        String newData = "";
        // The bound is recomputed on every pass because oldData shrinks inside the loop. A
        // trailing odd character is kept for the next call.
        for (int i = 0; i < oldData.length()/2 ; i++) {
            newData +=  oldData.substring(2*i, 2*(i+1));
            if (oldData.substring(2*i, 2*(i+1)).equals("DD")
                    && newData.substring(0,2).equals("CC")
                    && newData.length() == 40) {
                Log.e("完整数据", "完整数据：：："+newData);
                // The consumed bytes are cut off, and any remainder waits for the next call.
                oldData = oldData.substring(2*(i+1));

                if (newData.equalsIgnoreCase("cc01000101ff0100ff0100ffffffffffff6400dd")){
                    m_imgOne.setImageResource(R.drawable.define_close);
                    m_imgOne.setTag(false);
                }else if (newData.equalsIgnoreCase("cc01000100ff0100ff0100ffffffffffff6400dd")){
                    m_imgOne.setImageResource(R.drawable.define_open);
                    m_imgOne.setTag(true);
                }else if (newData.equalsIgnoreCase("cc01010101ff0100ff0100ffffffffffff6400dd")){
                    m_imgTwo.setImageResource(R.drawable.define_close);
                    m_imgTwo.setTag(false);
                }else if (newData.equalsIgnoreCase("cc01010100ff0100ff0100ffffffffffff6400dd")){
                    m_imgTwo.setImageResource(R.drawable.define_open);
                    m_imgTwo.setTag(true);
                }else if (newData.equalsIgnoreCase("cc01020101ff0100ff0100ffffffffffff6400dd")){
                    m_imgThree.setImageResource(R.drawable.define_close);
                    m_imgThree.setTag(false);
                }else if (newData.equalsIgnoreCase("cc01020100ff0100ff0100ffffffffffff6400dd")){
                    m_imgThree.setImageResource(R.drawable.define_open);
                    m_imgThree.setTag(true);
                }else {
                    //当前灯的类型、状态：01
                    if (newData.substring(2,4).equals("01")){
                        AnalysisData(newData);
                    }
                }
                newData = "";
                // the buffer was shortened, continue scanning from its start
                i = -1;

            }else if (!newData.startsWith("CC") || newData.length() >= 40){
                // Drops the first byte of the buffer and restarts the scan from the new first
                // byte.
                oldData = oldData.substring(2);
                newData = "";
                i = -1;
            }else{
                continue;
            }

        }
    }

    /**
     * Reads characters 4–9, 10–15 and 16–21 as three 3-byte groups for lights one, two and three.
     * A group whose first byte is "FF" (case-sensitive) leaves that light unchanged. Otherwise a
     * last byte of "00" shows the open icon with tag true, and any other value shows closed with
     * tag false. For example, the group "010000" gives open.
     */
    private void AnalysisData(String data){
        String rgb1 = data.substring(4,10);
        String rgb2 = data.substring(10,16);
        String rgb3 = data.substring(16,22);
        if (!rgb1.substring(0,2).equals("FF")){
            String cc = rgb1.substring(rgb1.length()-2);
            if (cc.equals("00")){
                m_imgOne.setImageResource(R.drawable.define_open);
                m_imgOne.setTag(true);
            }else{
                m_imgOne.setImageResource(R.drawable.define_close);
                m_imgOne.setTag(false);
            }
        }

        if (!rgb2.substring(0,2).equals("FF")){
            String cc = rgb2.substring(rgb2.length()-2);
            if (cc.equals("00")){
                m_imgTwo.setImageResource(R.drawable.define_open);
                m_imgTwo.setTag(true);
            }else{
                m_imgTwo.setImageResource(R.drawable.define_close);
                m_imgTwo.setTag(false);
            }
        }

        if (!rgb3.substring(0,2).equals("FF")){
            String cc = rgb3.substring(rgb3.length()-2);
            if (cc.equals("00")){
                m_imgThree.setImageResource(R.drawable.define_open);
                m_imgThree.setTag(true);
            }else{
                m_imgThree.setImageResource(R.drawable.define_close);
                m_imgThree.setTag(false);
            }
        }


    }
}
