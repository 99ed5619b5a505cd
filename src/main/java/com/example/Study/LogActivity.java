/*
 * Lists the log entries stored through LogInfoDao and lets the user delete all of them or leave
 * the screen. While the screen is open, it listens for SOCKET_ON_CONNECTED and SOCKET_ON_COLSED
 * and, on either one, reloads the whole log from the database and passes it to the adapter. The
 * receiver is registered in onCreate and removed in onDestroy.
 */
package com.example.Study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.Study.adapter.LogAdapter;
import com.example.Study.dao.LogInfoDao;
import com.example.Study.data.LogInfoCache;
import com.example.gicisky.HLKStudy.R;

import java.util.ArrayList;
import java.util.List;

public class LogActivity extends BaseActivity implements View.OnClickListener {
    private List<LogInfoCache> list = new ArrayList<>();
    private LogAdapter adapter = null;
    private ListView m_lvLog = null;
    private TextView m_tvClear = null;
    private ImageView m_imgLeft = null;
    /**
     * Both actions do the same full reload: list is replaced by the query result and handed to the
     * adapter.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("SOCKET_ON_CONNECTED")) {
                LogInfoDao dao = new LogInfoDao(LogActivity.this);
                list = dao.queryAllLog();
                dao.closeDb();
                adapter.updateAdapter(list);
            } else if (action.equals("SOCKET_ON_COLSED")) {
                LogInfoDao dao = new LogInfoDao(LogActivity.this);
                list = dao.queryAllLog();
                dao.closeDb();
                adapter.updateAdapter(list);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        m_lvLog = (ListView) findViewById(R.id.lvLog);
        m_tvClear = (TextView) findViewById(R.id.tvClear);
        m_imgLeft = (ImageView) findViewById(R.id.img_left);

        m_imgLeft.setOnClickListener(this);
        m_tvClear.setOnClickListener(this);

        LogInfoDao dao = new LogInfoDao(this);
        list = dao.queryAllLog();
        dao.closeDb();
        // The adapter starts with this list. Later reloads replace list and pass the new one
        // through updateAdapter.
        adapter = new LogAdapter(list, this);
        m_lvLog.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("SOCKET_ON_CONNECTED");
        filter.addAction("SOCKET_ON_COLSED");
        // From API 33, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_left:
                finish();
                break;
            case R.id.tvClear:
                // Deletes every stored row, then empties the in-memory list so that the view
                // matches the database.
                LogInfoDao dao = new LogInfoDao(this);
                dao.deleteAllData();
                dao.closeDb();
                list.clear();
                adapter.updateAdapter(list);
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }
}
