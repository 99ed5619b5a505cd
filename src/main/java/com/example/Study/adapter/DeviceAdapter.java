/*
 * Lists DeviceInfoCache entries with a name, a MAC, an icon and a status that is either a progress
 * bar or a text label. Rows are reused through a ViewHolder kept in the view tag, and updateList
 * swaps in a new list and redraws. The status branch chooses by the device's online code, from -1
 * while loading up to 5 for a wrong password.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
	List<DeviceInfoCache> list;
	DeviceInfoCache device;
	Context con;

	public DeviceAdapter(List<DeviceInfoCache> list, Context con) {
		this.list = list;
		this.con = con;
	}
	@Override
	public int getCount() {
		return list.size();
	}
	@Override
	public Object getItem(int i) {
		return list.get(i);
	}
	@Override
	public long getItemId(int i) {
		return i;
	}
	
	/**
	 * 更新列表
	 * @param list
	 */
	public void updateList(List<DeviceInfoCache> list){
		this.list=list;
		notifyDataSetChanged();
	}

	ViewHolder holder;

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(con).inflate(R.layout.item_device_adapter,null);
			holder = new ViewHolder();
			holder.m_tvState = (TextView) view.findViewById(R.id.tvState);
			holder.m_progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			holder.m_tvName = (TextView) view.findViewById(R.id.tvDeviceName);
			holder.m_tvMac = (TextView) view.findViewById(R.id.tvDeviceMac);
			holder.m_imgIcon=(ImageView) view.findViewById(R.id.imgDeviceLog);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		device = list.get(position);
		String tv_name="";
		// The icon is reset to the online image on every bind so a reused row does not keep a demo
		// logo; only type TYPE_DEMO switches it to the logo.
		holder.m_imgIcon.setImageResource(R.drawable.img_state_on_line);
		// getType is called directly on the value, so each device needs a non-null type.
		if (device.getType().equals("TYPE_DEMO")) {
			tv_name="(含演示版)";
			holder.m_imgIcon.setImageResource(R.drawable.img_device_logo);
		}
		holder.m_tvName.setText(device.getName()+tv_name);
		holder.m_tvMac.setText(device.getMac());
		
		// These calls set the final text: the plain device name, and the MAC with a mac: prefix.
		holder.m_tvName.setText(device.getName());
		holder.m_tvMac.setText("mac:"+device.getMac());
		// Clearing the label first means a code outside -1 to 5 leaves it empty.
		holder.m_tvState.setText("");

		// -1 shows only the spinner; codes 0 to 5 hide it and show a label for invalid, online,
		// offline, not activated, not subscribed or wrong password, so code 2 gives the
		// device_offline string.
		if (list.get(position).getOnLine()==-1) {//加载中
			holder.m_progressBar.setVisibility(View.VISIBLE);
			holder.m_tvState.setVisibility(View.GONE);
		}else if (list.get(position).getOnLine()==0) {//非法
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			// The int overload of setText loads the string resource itself, giving the same text
			// as getString would.
			holder.m_tvState.setText(R.string.feifa_line);
		}else if (list.get(position).getOnLine()==1) {//在线
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			holder.m_tvState.setText(con.getResources().getString(R.string.device_online));
		}else if (device.getOnLine()==2) {//离线
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			holder.m_tvState.setText(con.getResources().getString(R.string.device_offline));
		}else if (device.getOnLine()==3) {//未激活
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			holder.m_tvState.setText(con.getResources().getString(R.string.device_weijihuo));
		}else if (device.getOnLine()==4) {//未订阅
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			holder.m_tvState.setText(R.string.weidingyue_line);
		}else if (device.getOnLine()==5) {//密码错误
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			holder.m_tvState.setText(R.string.pwderror_line);
		}
		return view;
	}

	private class ViewHolder {
		private TextView m_tvName,m_tvMac,m_tvState;
		private ImageView m_imgIcon;
		private ProgressBar m_progressBar;

	}
}
