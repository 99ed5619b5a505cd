/*
 * Lists LogInfoCache entries as name, state and time text, reusing row views through a ViewHolder
 * kept in each view's tag.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.Study.data.LogInfoCache;
import com.example.gicisky.HLKStudy.R;

import java.util.List;

public class LogAdapter extends BaseAdapter {
	List<LogInfoCache> list;
	LogInfoCache logInfo;
	Context con;
	
	public LogAdapter(List<LogInfoCache> list,Context con){
		this.list=list;
		this.con=con;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int p) {
		return list.get(p);
	}

	@Override
	public long getItemId(int p) {
		return p;
	}
	/**
	 * Swaps in the caller's list reference and redraws; getCount and getView read whichever list
	 * was set last.
	 */
	public void updateAdapter(List<LogInfoCache> list){
		this.list=list;
		notifyDataSetChanged();
	}

	ViewHolder holder;

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(con).inflate(R.layout.item_log_adapter,
					null);
			holder = new ViewHolder();
			holder.m_tvName=(TextView) view.findViewById(R.id.tvLogName);
			holder.m_tvState=(TextView) view.findViewById(R.id.tvLogState);
			holder.m_tvTime=(TextView) view.findViewById(R.id.tvLogTime);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// logInfo is a field reused across rows, so it holds only the entry from the most recent
		// bind.
		logInfo=list.get(position);
		
		holder.m_tvName.setText(logInfo.getLogName());
		holder.m_tvState.setText(logInfo.getLogState());
		holder.m_tvTime.setText(logInfo.getLogTime());

		return view;
	}
	private class ViewHolder {
		private TextView m_tvName,m_tvState,m_tvTime;
		
	}

}
