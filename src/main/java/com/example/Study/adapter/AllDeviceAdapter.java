/*
 * Lists DeviceInfoCache entries with their MAC, a connection state label, and send and return
 * counters, reusing row views through a ViewHolder stored in each view's tag.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;

import java.util.List;

public class AllDeviceAdapter extends BaseAdapter {
	List<DeviceInfoCache> list;
	DeviceInfoCache device;
	Context con;

	public AllDeviceAdapter(List<DeviceInfoCache> list, Context con) {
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
		// Keeps the caller's list reference rather than a copy, so later changes to that list show
		// on the next redraw.
		this.list=list;
		notifyDataSetChanged();
	}

	/**
	 * One holder field shared across calls and reassigned in every getView, so it only means
	 * something within one call.
	 */
	ViewHolder holder;

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(con).inflate(R.layout.item_all_device,null);
			holder = new ViewHolder();
			holder.m_tvNumber = (TextView) view.findViewById(R.id.tvMac);
			holder.m_tvState = (TextView) view.findViewById(R.id.tvState);
			holder.m_tvSend = (TextView) view.findViewById(R.id.tvSend);
			holder.m_tvReturn = (TextView) view.findViewById(R.id.tvReturn);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		device = list.get(position);
		holder.m_tvNumber.setText(device.getMac());
		
		// Online codes 0 to 3 map to connecting, online, offline and not activated; any other
		// value sets no text, leaving whatever a reused row showed.
		if (device.getOnLine()==0) {
			holder.m_tvState.setText("连接...");
		}else if (device.getOnLine()==1) {
			holder.m_tvState.setText("在线");
		}else if (device.getOnLine()==2) {
			holder.m_tvState.setText("离线");
		}else if (device.getOnLine()==3) {
			holder.m_tvState.setText("未激活");
		}
		
		
		// Counts are joined to an empty string so setText gets text, since an int argument would
		// be read as a string resource id.
		holder.m_tvSend.setText(""+device.getSendCount());
		holder.m_tvReturn.setText(""+device.getReturnCount());

		return view;
	}

	private class ViewHolder {
		TextView m_tvNumber, m_tvState, m_tvSend,m_tvReturn;

	}
}
