package com.example.Study.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.Study.data.CommandInfoCache;

import java.util.ArrayList;

/**
 * Table CommandInfo lives in the same device.db as the other tables; like the other DAOs the
 * handle is static, so closeDb() on one instance closes it for all of them.
 */
public class CommandInfoDao {
	DBBaseDao mBaseDao;
	/**
	 * Static: each new instance replaces the shared handle, and closeDb on any instance closes
	 * whichever handle was opened last.
	 */
	static SQLiteDatabase mDB;

	public CommandInfoDao(Context context) {
		mDB = SQLiteDatabase.openOrCreateDatabase(
				context.getFilesDir().getAbsolutePath() + "/device.db", null);
		if (mDB != null) {
			mBaseDao = new DBBaseDao(mDB);
		}
		// Creates the table the first time this file is used.
		if (!mBaseDao.tabIsExist("CommandInfo")) {
			mDB.execSQL(DBContent.DeviceInfo.getCreateCommandSQL());
		}
	}

	/**
	 * 获取全部已保存的指令（按保存顺序）。返回的列表可修改，界面会在其后追加内置指令。
	 */
	public ArrayList<CommandInfoCache> queryAllCommand() {
		String sql = "select * from CommandInfo order by CommandID";
		// The cast holds because queryForListBySql always builds an ArrayList.
		return (ArrayList<CommandInfoCache>) mBaseDao.queryForListBySql(sql, mRowMapper, null);
	}

	//将Cursor转换为需要的格式
	private static final SQLiteTemplate.RowMapper<CommandInfoCache> mRowMapper =
			new SQLiteTemplate.RowMapper<CommandInfoCache>() {
				@Override
				public CommandInfoCache mapRow(Cursor cursor, int rowNum) {
					int id = cursor.getInt(cursor.getColumnIndex("CommandID"));
					String name = cursor.getString(cursor.getColumnIndex("CmdName"));
					String mac = cursor.getString(cursor.getColumnIndex("CmdMac"));
					String data = cursor.getString(cursor.getColumnIndex("CmdData"));
					return new CommandInfoCache(id, name, mac, data);
				}
			};

	public void closeDb() {
		mDB.close();
	}

	/**
	 * 按 CommandID 删除；内置指令的 id 为 -1，不会删到任何行
	 */
	public int deleteData(CommandInfoCache cmd) {
		try {
			// Returns the number of rows deleted: 0 when no row has that id, -1 on an SQL
			// exception.
			return mDB.delete("CommandInfo", "CommandID = ? ", new String[]{String.valueOf(cmd.getId())});
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
