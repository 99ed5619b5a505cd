/*
 * Holds only the RowMapper callback, which DBBaseDao.queryForListBySql calls once for each row.
 */
package com.example.Study.dao;

import android.database.Cursor;

public class SQLiteTemplate {

	/**
	 * 把查询结果的当前行转换为对象；rowNum 为从 0 开始的行号
	 */
	public interface RowMapper<T> {
		T mapRow(Cursor cursor, int rowNum);
	}
}
