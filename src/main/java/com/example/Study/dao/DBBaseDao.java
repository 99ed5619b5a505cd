/*
 * Runs queries for the DAOs on the database handle they pass in. It offers a check for whether a
 * table exists in sqlite_master, and a list query that maps each row through a RowMapper.
 */
package com.example.Study.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 各 DAO 共用的查询帮助类
 */
public class DBBaseDao {
	private final SQLiteDatabase mDB;

	public DBBaseDao(SQLiteDatabase db) {
		this.mDB = db;
	}

	/**
	 * 表是否已存在
	 */
	public boolean tabIsExist(String tabName) {
		if (tabName == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = mDB.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?",
					new String[]{tabName.trim()});
			// count(*) always returns one row, so this is simply count > 0.
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 执行查询，每一行用 rowMapper 转换；结果总是 ArrayList（无数据时为空列表）
	 */
	public <T> List<T> queryForListBySql(String sql, SQLiteTemplate.RowMapper<T> rowMapper, String[] args) {
		ArrayList<T> list = new ArrayList<T>();
		Cursor cursor = mDB.rawQuery(sql, args);
		try {
			int rowNum = 0;
			while (cursor.moveToNext()) {
				list.add(rowMapper.mapRow(cursor, rowNum++));
			}
		} finally {
			// The cursor is closed even when mapRow throws.
			cursor.close();
		}
		return list;
	}
}
