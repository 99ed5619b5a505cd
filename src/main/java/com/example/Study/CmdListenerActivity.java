/*
 * Edits the auto-reply rules held both in the static list ControlDeviceActivity.CmdListenerList
 * and in the CmdListenerInfo table. Adding a rule writes the row and then reloads the whole list
 * from the database. A long press deletes the row and removes the same entry from the list. Each
 * change ends with adapter.updateList(), and every database action opens its own
 * CmdListenerInfoDao and closes it straight away.
 */
package com.example.Study;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.example.Study.adapter.CmdListenerAdapter;
import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.data.CmdListenerInfoCache;
import com.example.gicisky.HLKStudy.R;

/**
 * 指令监听：收到监听数据时自动发送的规则（ControlDeviceActivity.CmdListenerList），添加、开关、长按删除
 */
public class CmdListenerActivity extends BaseActivity {
	private ListView m_lvCmd;
	private EditText m_edName, m_edListener, m_edSend;
	private CmdListenerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cmdlistener);

		m_lvCmd = (ListView) findViewById(R.id.lvCmd);
		m_edName = (EditText) findViewById(R.id.text_cmd_name);
		m_edListener = (EditText) findViewById(R.id.tvListenerCmd);
		m_edSend = (EditText) findViewById(R.id.tvSendCmd);

		adapter = new CmdListenerAdapter(this);
		m_lvCmd.setAdapter(adapter);

		findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.title_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addListener();
			}
		});

		m_lvCmd.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CmdListenerInfoDao dao = new CmdListenerInfoDao(CmdListenerActivity.this);
				// position indexes the shared list directly; the entry is read before remove, so
				// the database delete gets the same rule.
				dao.deleteData(ControlDeviceActivity.CmdListenerList.get(position));
				dao.closeDb();
				ControlDeviceActivity.CmdListenerList.remove(position);
				adapter.updateList();
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * 添加监听：三项都要填写，名称不能重复
	 */
	private void addListener() {
		// Only the name is trimmed; the two data fields lose every space instead, so "AA 01 BB"
		// becomes "AA01BB".
		String name = m_edName.getText().toString().trim();
		// 上传数据比较时不含空格（见 ControlDeviceActivity.AutoReply），这里同样去掉空格
		String listenerData = m_edListener.getText().toString().replace(" ", "");
		String sendData = m_edSend.getText().toString().replace(" ", "");
		if (name.equals("") || listenerData.equals("") || sendData.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.edit_command), Toast.LENGTH_SHORT).show();
			return;
		}

		CmdListenerInfoDao dao = new CmdListenerInfoDao(this);
		// A duplicate name is refused before any insert, and the dao is closed on this path too.
		if (dao.isCmdExist(name)) {
			dao.closeDb();
			Toast.makeText(this, getResources().getString(R.string.cmd_haved), Toast.LENGTH_SHORT).show();
			return;
		}
		// New rules start in LISTENER_STATE_OPEN.
		dao.insertSingleData(new CmdListenerInfoCache(0, "LISTENER_STATE_OPEN", name, listenerData, sendData));
		// 重新读出，带上数据库中的ID（删除时按ID）
		ControlDeviceActivity.CmdListenerList = dao.queryAllListener();
		dao.closeDb();
		adapter.updateList();

		// The inputs are cleared only after a successful save; a failed check leaves them in place
		// for correction.
		m_edName.setText("");
		m_edListener.setText("");
		m_edSend.setText("");
	}
}
