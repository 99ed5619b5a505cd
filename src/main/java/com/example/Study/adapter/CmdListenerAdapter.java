/*
 * Shows the entries of the static ControlDeviceActivity.CmdListenerList, each with a name, the
 * listened data, the data to send and an on/off icon. The adapter keeps no list of its own, so
 * callers change that static list and call updateList to redraw. Tapping the icon flips the
 * entry's listener state string, saves the entry through CmdListenerInfoDao, closes the database
 * and redraws.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.Study.ControlDeviceActivity;
import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.data.CmdListenerInfoCache;
import com.example.gicisky.HLKStudy.R;

public class CmdListenerAdapter extends BaseAdapter {
	Context con;

	public CmdListenerAdapter(Context con) {
		this.con = con;

	}

	@Override
	public int getCount() {
		return ControlDeviceActivity.CmdListenerList.size();
	}

	@Override
	public Object getItem(int i) {
		return ControlDeviceActivity.CmdListenerList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * 更新列表
	 */
	public void updateList() {
		notifyDataSetChanged();
	}

	ViewHolder holder;
	CmdListenerInfoCache cmdListener;

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(con).inflate(R.layout.item_cmd_listener_adapter, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) view.findViewById(R.id.tvName);
			holder.tvListener = (TextView) view.findViewById(R.id.tvListener);
			holder.tvSend = (TextView) view.findViewById(R.id.tvSend);
			holder.imgState = (ImageView) view.findViewById(R.id.imgState);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		cmdListener = ControlDeviceActivity.CmdListenerList.get(position);
		holder.tvName.setText(ControlDeviceActivity.CmdListenerList.get(position).getName());
		// Each label puts the jianting or fasong resource string in front of the stored listened
		// or send data.
		holder.tvListener
				.setText(con.getResources().getString(R.string.jianting)
						+ ControlDeviceActivity.CmdListenerList.get(position).getListenerData());
		holder.tvSend.setText(con.getResources().getString(R.string.fasong)
				+ ControlDeviceActivity.CmdListenerList.get(position).getSendData());

		// 判断当前的监听状态
		if (ControlDeviceActivity.CmdListenerList.get(position).getListenerState().equals("LISTENER_STATE_OPEN")) {
			holder.imgState.setImageResource(R.drawable.define_open);

		} else {
			holder.imgState.setImageResource(R.drawable.define_close);

		}

		// A new listener is attached on every bind, so the captured final position always matches
		// the row being shown.
		holder.imgState.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh DAO is opened for each tap and closed after its single update.
				CmdListenerInfoDao dao = new CmdListenerInfoDao(con);
				// Every state other than open is treated as closed, so a tap always leaves one of
				// the two known strings.
				if (ControlDeviceActivity.CmdListenerList.get(position).getListenerState()
						.equals("LISTENER_STATE_OPEN")) {
					ControlDeviceActivity.CmdListenerList.get(position).setListenerState("LISTENER_STATE_CLOSE");
					dao.updateData(ControlDeviceActivity.CmdListenerList.get(position));

				} else {
					ControlDeviceActivity.CmdListenerList.get(position).setListenerState("LISTENER_STATE_OPEN");
					dao.updateData(ControlDeviceActivity.CmdListenerList.get(position));
				}
				dao.closeDb();

				notifyDataSetChanged();

			}
		});

		return view;
	}

	private class ViewHolder {
		// 名称、监听数据和发送数据
		private TextView tvName, tvListener, tvSend;
		// 状态
		private ImageView imgState;
	}
}
