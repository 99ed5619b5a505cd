/*
 * Shows one device's command list and a running text log, sends the chosen command's data to that
 * device through the GlinkAgent singleton, and reacts to broadcasts about the connection, device
 * status, device uploads and commands changed elsewhere. Commands come from CommandInfoDao plus a
 * fixed set added in onCreate with id -1. Auto-reply rules come from CmdListenerInfoDao into the
 * static CmdListenerList. A tapped command, a SEND_DATA broadcast or a matching auto-reply rule
 * each logs its send by posting an UPDATEUI message to handler. The receiver is registered in
 * onCreate and removed in onDestroy, which also empties the shared rule list.
 */
package com.example.Study;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.Study.adapter.CmdListAdapter;
import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.dao.CommandInfoDao;
import com.example.Study.data.CmdListenerInfoCache;
import com.example.Study.data.CommandInfoCache;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.SendPipeListener;
import com.example.Study.service.GlinkAgent;
import com.example.gicisky.HLKStudy.R;

import java.util.ArrayList;
import java.util.List;

public class ControlDeviceActivity extends BaseActivity implements View.OnClickListener {

    private ListView cmd_Listview;
    private CmdListAdapter adapter;
    /**
     * Rows shown by the list view. The adapter receives this same list, so the click and
     * long-click handlers index into it by position. On UPDATE_CMD it is replaced by a new list
     * rather than changed in place.
     */
    private ArrayList<CommandInfoCache> cmdBeans = new ArrayList<>();
    /**
     * Message codes for handler: UPDATEUI appends msg.obj to the log, and the two below show and
     * dismiss the send-count popup.
     */
    protected static final int UPDATEUI = 98;
    private static final int UPDATA_TIMING_SHOW = 111;
    private static final int UPDATA_TIMING_DISMISS = 222;

    /**
     * Static and public, so every instance of this activity shares it and other classes can read
     * it. It is refilled from the database in onCreate, emptied in onDestroy, and scanned by
     * AutoReply for rules that match uploaded data.
     */
    public static ArrayList<CmdListenerInfoCache> CmdListenerList = new ArrayList<>();

    /**
     * Result callback for every sendPipeData call here. It logs only whether the send worked (ret
     * 0 gives the success text, any other value the failure text), not the data sent, and it posts
     * the line to handler instead of touching views itself.
     */
    private SendPipeListener sendPipeListener = new SendPipeListener() {

        @Override
        public void onSendLocalPipeData(MessageEntity messageEntity, int ret, String message) throws RemoteException {

            String result = (ret == 0) ? "成功" : "失败";
            String showString = "";
            showString += BaseVolume.getTime();
            showString += " 发送：" + result;
            showString += "\r\n";

            Message msg = new Message();
            msg.what = UPDATEUI;
            msg.obj = showString;
            handler.sendMessage(msg);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Built with the no-argument constructor while the activity object is being created, so it is
     * bound to the main thread's looper and its messages update views on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATEUI:
                    // msg.obj is the line to add to the log
                    String result = (String) msg.obj;
                    // Rebuilds the whole log text with the new line on the end, then scrolls the
                    // outer ScrollView so the newest line is visible.
                    m_tvInfo.setText(m_tvInfo.getText().toString() + result);
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    break;
                case UPDATA_TIMING_SHOW:
                    showFind();
                    break;
                case UPDATA_TIMING_DISMISS:
                    // m_pwWifiSelect is created only in showFind, so this case relies on the popup
                    // having been shown at least once.
                    m_pwWifiSelect.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
    private DeviceInfoCache newDevice;
    private LinearLayout m_llParent;
    private TextView m_tvName;
    private TextView m_tvState;
    private TextView m_tvInfo;
    private ScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_log);

        // Registered before newDevice is read. Broadcasts are delivered on the main thread, so
        // onReceive cannot run until onCreate has returned.
        reciverBand();

        // The launching intent must carry a serialized DeviceInfoCache under "device". Its MAC is
        // used in the title, in every send and in the MAC filter on incoming broadcasts.
        newDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
        CmdListenerInfoDao dao = new CmdListenerInfoDao(this);
        // Loads every auto-reply rule into the shared static list that AutoReply reads.
        CmdListenerList = dao.queryAllListener();
        dao.closeDb();
        m_llParent = (LinearLayout) findViewById(R.id.llParent);

        m_tvName = (TextView) findViewById(R.id.tvName);
        m_tvState = (TextView) findViewById(R.id.tvState);
        m_tvInfo = (TextView) findViewById(R.id.tvInfo);
        mScrollView = (ScrollView) findViewById(R.id.main_scroll);
        findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tvClear).setOnClickListener(this);
        m_tvInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Tapping the state label opens LogActivity through onClick.
        m_tvState.setOnClickListener(this);

        m_tvName.setText(newDevice.getName() + "(" + newDevice.getMac() + ")");

        CommandInfoDao dao1 = new CommandInfoDao(this);
        // Saved commands come first, and the fixed entries below are appended after them with id
        // -1. The UPDATE_CMD branch uses that id to carry them over when it reloads the saved
        // list.
        cmdBeans = dao1.queryAllCommand();
        dao1.closeDb();
        // Built-in commands bound to this device's MAC. Their hex payloads are passed to
        // sendPipeData unchanged when tapped.
        cmdBeans.add(new CommandInfoCache(-1, "灯1开", newDevice.getMac(), "aa01000100ff0000ff0000ff0000ff000064f5bb"));
        cmdBeans.add(new CommandInfoCache(-1, "灯1关", newDevice.getMac(), "aa01000101ff0000ff0000ff0000ff000064f4bb"));
        cmdBeans.add(new CommandInfoCache(-1, "灯2开", newDevice.getMac(), "aa01010100ff0000ff0000ff0000ff000064f4bb"));
        cmdBeans.add(new CommandInfoCache(-1, "灯2关", newDevice.getMac(), "aa01010101ff0000ff0000ff0000ff000064f3bb"));
        cmdBeans.add(new CommandInfoCache(-1, "灯3开", newDevice.getMac(), "aa01020100ff0000ff0000ff0000ff000064f3bb"));
        cmdBeans.add(new CommandInfoCache(-1, "灯3关", newDevice.getMac(), "aa01020101ff0000ff0000ff0000ff000064f2bb"));

        cmdBeans.add(new CommandInfoCache(-1, "全开", newDevice.getMac(), "aa01000100010100020100000000000000646bbb"));
        cmdBeans.add(new CommandInfoCache(-1, "全关", newDevice.getMac(), "aa01000101010101020101000000000000646ebb"));

        adapter = new CmdListAdapter(this, cmdBeans);
        cmd_Listview = (ListView) findViewById(R.id.cmd_list);
        cmd_Listview.setAdapter(adapter);
        cmd_Listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes cmdBeans directly. This is correct only while the adapter shows
                // the same list in the same order.
                String cmd = cmdBeans.get(position).getData();

                // The data, a fixed "000000" argument and the device MAC make up the message.
                // sendPipeData reports the outcome later through sendPipeListener, while the lines
                // below log the outgoing command straight away.
                MessageEntity messageEntity = new MessageEntity(cmd, "000000", newDevice.getMac());
                GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), messageEntity, sendPipeListener);
                String showString = "";
                showString += BaseVolume.getTime();
                showString += getResources().getString(R.string.fasong) + cmd;
                showString += "\r\n";

                Message msg = new Message();
                msg.what = UPDATEUI;
                msg.obj = showString;
                handler.sendMessage(msg);
            }
        });
        cmd_Listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A long press asks for confirmation before deleting. position is final so that
                // the dialog callback can still use it after this method has returned.
                AlertDialog.Builder builder = new AlertDialog.Builder(ControlDeviceActivity.this);
                builder.setMessage(getResources().getString(R.string.jianting_shan));
                builder.setTitle(getResources().getString(R.string.xitong));
                builder.setPositiveButton(getResources().getString(R.string.queding),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommandInfoDao dao = new CommandInfoDao(ControlDeviceActivity.this);
                                // Removes the row from the database first, then from the in-memory
                                // list, and hands the list back to the adapter so the row
                                // disappears.
                                dao.deleteData(cmdBeans.get(position));
                                dao.closeDb();
                                cmdBeans.remove(position);
                                adapter.setCmds(cmdBeans);
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.quxiao), null);
                builder.show();
                return true;
            }
        });
        findViewById(R.id.btn_cmd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both linked screens receive the same device extra.
                startActivity(new Intent(ControlDeviceActivity.this, CmdListenerActivity.class)
                        .putExtra("device", newDevice));
            }
        });
        findViewById(R.id.tvYuYin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ControlDeviceActivity.this, AsrDemo.class)
                        .putExtra("device", newDevice));
            }
        });
    }

    /**
     * Registers mBroadcastReceiver for the nine actions handled in onReceive. Unregistering first
     * clears any earlier registration. On the first call there is none, so unregisterReceiver
     * throws IllegalArgumentException, which is caught and printed.
     */
    private void reciverBand() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SOCKET_ON_CONNECTED");
        filter.addAction("SOCKET_ON_COLSED");
        filter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
        filter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
        filter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
        filter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
        filter.addAction("DEVICE_STATUS");
        filter.addAction("UPDATE_CMD");
        filter.addAction("SEND_DATA");
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // From API 33 the exported flag can be passed. With RECEIVER_NOT_EXPORTED, only broadcasts
        // sent from this app are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }
    }

    /**
     * Picks a branch by action string. The two byte branches do nothing. The upload and status
     * branches ignore intents whose MAC differs from newDevice's, comparing without regard to
     * case.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("SOCKET_ON_CONNECTED")) {
                //与服务器连接成功
                if (m_tvState.getText().equals("离线")) {
                    List<GDevice> list = new ArrayList<>();
                    GDevice device = new GDevice();
                    device.setMacAdress(newDevice.getMac());
                    device.setDevicePswd(newDevice.getPwd());
                    list.add(device);
                    GlinkAgent.getInstance().queryDeviceState(list, onConnectDeviceListener);
                }
            } else if (action.equals("SOCKET_ON_COLSED")) {
                //与服务器断开连接
                m_tvState.setText("离线");

            } else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN")) {
                //模块上传(外网)
                String showString = "";
                String result = intent.getStringExtra("result_data");
                String requestMac = intent.getStringExtra("result_mac");
                if (!requestMac.equalsIgnoreCase(newDevice.getMac()))
                    return;
                String time = BaseVolume.getTime();
                showString += getResources().getString(R.string.jieshou_wan) + time;
                showString += "\r\n";
                // The data is followed by a bare carriage return and then the MAC, so each entry
                // is a header line with the time, then the data and the MAC.
                showString += result + "\r";
                showString += " MAC:" + requestMac;
                showString += "\r\n";

                // Unlike sends, uploads update the view directly, because onReceive already runs
                // on the main thread.
                showString = m_tvInfo.getText().toString() + showString;
                m_tvInfo.setText(showString);
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                // After being logged, the same data is checked against the auto-reply rules.
                AutoReply(result);
            } else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {
                //模块上传(局域网)
                String showString = "";
                // Works like the WAN branch, with a different header string resource.
                String result = intent.getStringExtra("result_data");
                String requestMac = intent.getStringExtra("result_mac");
                if (!requestMac.equalsIgnoreCase(newDevice.getMac()))
                    return;
                String time = BaseVolume.getTime();
                showString += getResources().getString(R.string.jieshou_lan) + time;
                showString += "\r\n";
                showString += result + "\r";
                showString += " MAC:" + requestMac;
                showString += "\r\n";
                showString = m_tvInfo.getText().toString() + showString;
                m_tvInfo.setText(showString);
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                AutoReply(result);
            } else if (action.equals("BROADCAST_RECVPIPE_BYTE_WAN")) {

            } else if (action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {

            } else if (action.equals("DEVICE_STATUS")) {
                if (intent.getStringExtra("DEVICE_MAC").equalsIgnoreCase(newDevice.getMac())) {
                    // A missing DEVICE_STATUS extra defaults to 2. Any value other than 1,
                    // including that default, shows the offline text.
                    int status = intent.getIntExtra("DEVICE_STATUS", 2);
                    if (status == 1) {
                        m_tvState.setText("在线");
                    } else
                        m_tvState.setText("离线");

                }

            } else if (action.equals("UPDATE_CMD")) {
                // Reloads the saved commands so changes made on another screen appear here.
                CommandInfoDao dao = new CommandInfoDao(ControlDeviceActivity.this);
                ArrayList<CommandInfoCache> saved = dao.queryAllCommand();
                dao.closeDb();
                // the built-in commands (id -1) stay after the saved ones
                for (CommandInfoCache bean : cmdBeans) {
                    if (bean.getId() == -1) {
                        saved.add(bean);
                    }
                }
                // Example: with 3 saved rows and the 8 built-ins, saved holds the 3 fresh rows
                // followed by the 8 rows with id -1, 11 in all. A new adapter is set rather than
                // calling setCmds.
                cmdBeans = saved;
                adapter = new CmdListAdapter(ControlDeviceActivity.this, cmdBeans);
                cmd_Listview = (ListView) findViewById(R.id.cmd_list);
                cmd_Listview.setAdapter(adapter);
            } else if (action.equals("SEND_DATA")) {
                // Lets other components send any data to this device. The send is logged the same
                // way as a tapped command.
                String data = intent.getStringExtra("SEND_DATA_MSG");
                MessageEntity messageEntity = new MessageEntity(data, "000000", newDevice.getMac());
                GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), messageEntity, sendPipeListener);

                String showString = "";
                String time = BaseVolume.getTime();
                showString += time + getResources().getString(R.string.fasong) + data;
                showString += "\r\n";

                Message msg = new Message();
                msg.what = UPDATEUI;
                msg.obj = showString;
                handler.sendMessage(msg);
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSend:
                break;
            case R.id.tvClear:
                // Empties only the on-screen log. Nothing stored is removed.
                m_tvInfo.setText("");
                break;
            case R.id.tvPwd:
                break;
            case R.id.tvState:
                startActivity(new Intent(this, LogActivity.class));
                break;
        }
    }

    /**
     * Counters shown in the text of showFind's popup.
     */
    private int MaxCount = 0;
    private int sendError = 0;
    private int sendCount = 0;


    private View popupWindowWifi = null;
    private TextView popupText = null;
    private LinearLayout m_llPopupBlank = null;
    private PopupWindow m_pwWifiSelect = null;

    /**
     * Inflates the popup view and creates the PopupWindow on the first call only, then reuses
     * both. Each call refreshes the counter text and shows the popup centred over m_llParent. A
     * tap on the blank area dismisses it.
     */
    private void showFind() {
        if (popupWindowWifi == null) {
            popupWindowWifi = LayoutInflater.from(this).inflate(
                    R.layout.popup_window_finddevice, null);
            popupText = (TextView) popupWindowWifi.findViewById(R.id.tvFindDeviceText);
            m_llPopupBlank = (LinearLayout) popupWindowWifi.findViewById(R.id.llPopupBlank);
        }
        if (m_pwWifiSelect == null) {
            m_pwWifiSelect = new PopupWindow(popupWindowWifi, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            m_llPopupBlank.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_pwWifiSelect.dismiss();
                }
            });
        }
        popupText.setText("发送总数：" + MaxCount + "条，已发：" + sendCount + "条；\n失败：" + sendError + "条。");
        // Focusable, so the popup takes input while it is open.
        m_pwWifiSelect.setFocusable(true);
        m_pwWifiSelect.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);

    }

    /**
     * Receives the reply to the queryDeviceState call made on SOCKET_ON_CONNECTED.
     */
    QueryDeviceStateListener onConnectDeviceListener = new QueryDeviceStateListener() {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onQueryDeviceState(List<GDevice> devices, int retValue) throws RemoteException {
            // A retValue of -2 shows a single toast and skips the per-device loop. Any other value
            // walks the returned devices.
            if (retValue == -2) {
                Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.qingqiu_error), Toast.LENGTH_SHORT).show();
            } else {
                for (GDevice gDevice : devices) {
                    // Status 3 sets the label to online. Statuses -2, -1, 4 and 5 set it to
                    // offline. Statuses 0, 1 and 2 only show a toast and leave the label as it
                    // was. Any other value does nothing.
                    switch (gDevice.getDeviceStatus()) {
                        case -2:
                            Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.intent_error), Toast.LENGTH_SHORT).show();
                            m_tvState.setText("离线");
                            break;
                        case -1:
                            Toast.makeText(ControlDeviceActivity.this, "密码错误！", Toast.LENGTH_SHORT).show();
                            m_tvState.setText("离线");
                            break;
                        case 0:
                            Toast.makeText(ControlDeviceActivity.this, "设备不存在！", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(ControlDeviceActivity.this, "激活绑定成功！", Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(ControlDeviceActivity.this, "激活绑定失败！", Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.zaixian), Toast.LENGTH_SHORT).show();
                            m_tvState.setText("在线");
                            break;
                        case 4:
                            Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.lixian), Toast.LENGTH_SHORT).show();
                            m_tvState.setText("离线");
                            break;
                        case 5:
                            Toast.makeText(ControlDeviceActivity.this, "设备密码错误！", Toast.LENGTH_SHORT).show();
                            m_tvState.setText("离线");
                            break;
                    }
                }
            }
        }
    };

    /**
     * Spaces are removed from the uploaded data and the comparison ignores case, so "AA 01"
     * matches a rule stored as "aa01". Every open rule that matches sends its reply, so two
     * matching rules produce two sends.
     */
    private void AutoReply(String uploadData) {
        String response = uploadData.replace(" ", "");
        for (CmdListenerInfoCache bean : CmdListenerList) {
            if (bean.getListenerState().equals("LISTENER_STATE_OPEN")) {
                if (bean.getListenerData().equalsIgnoreCase(response)) {
                    String cmd = bean.getSendData();
                    MessageEntity messageEntity = new MessageEntity(cmd, "000000", newDevice.getMac());
                    GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), messageEntity, sendPipeListener);
                    String showString = "";
                    showString += BaseVolume.getTime();
                    showString += getResources().getString(R.string.fasong) + cmd;
                    showString += "\r\n";
                    Message msg = new Message();
                    msg.what = UPDATEUI;
                    msg.obj = showString;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static list drops the rules loaded in onCreate.
        CmdListenerList.clear();
        // Pairs with the registration done in reciverBand.
        unregisterReceiver(mBroadcastReceiver);
    }

}
