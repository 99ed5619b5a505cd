/*
 * Lists command names in a ListView, one row for each CommandInfoCache. Row views are reused
 * through a ViewHolder stored in each view's tag, and setCmds swaps the list and notifies the
 * view.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.Study.data.CommandInfoCache;
import com.example.gicisky.HLKStudy.R;

import java.util.ArrayList;

/**
 * 控制台的指令列表，每行显示指令名称
 */
public class CmdListAdapter extends BaseAdapter {
	Context con;
	ArrayList<CommandInfoCache> cmds;

	public CmdListAdapter(Context con, ArrayList<CommandInfoCache> cmds) {
		this.con = con;
		// The caller's list is kept by reference, so later changes to it show after the next
		// notifyDataSetChanged.
		this.cmds = cmds;
	}

	/**
	 * 更换列表并刷新
	 */
	public void setCmds(ArrayList<CommandInfoCache> cmds) {
		this.cmds = cmds;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list shows as empty instead of failing.
		return cmds == null ? 0 : cmds.size();
	}

	@Override
	public Object getItem(int position) {
		return cmds.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items before it are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(con).inflate(R.layout.cmd_tiem, parent, false);
			holder = new ViewHolder();
			holder.tvName = (TextView) view.findViewById(R.id.text_cmd_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.tvName.setText(cmds.get(position).getName());
		return view;
	}

	private class ViewHolder {
		private TextView tvName;
	}
}
