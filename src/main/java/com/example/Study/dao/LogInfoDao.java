/*
 * Keeps log entries (name, state, time) in the LogInfo table of device.db and returns them newest
 * first. The constructor opens the database and creates the table when it is missing, and it must
 * come before the other calls. queryAllLog reads through DBBaseDao with mRowMapper, while
 * insertSingleData and deleteAllData write with SQLiteDatabase directly.
 */
package com.example.Study.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.Study.data.LogInfoCache;

import java.util.ArrayList;

public class LogInfoDao {
    DBBaseDao mBaseDao;
    /**
     * Static and reassigned by each constructor, so every LogInfoDao shares one handle, and
     * closeDb closes it for all of them.
     */
    static SQLiteDatabase mDB;

    public LogInfoDao(Context context) {
        mDB = SQLiteDatabase.openOrCreateDatabase(
                context.getFilesDir().getAbsolutePath() + "/device.db", null);
        if(mDB!=null){
            mBaseDao = new DBBaseDao(mDB);
        }
        if(!mBaseDao.tabIsExist("LogInfo")){
            mDB.execSQL(DBContent.DeviceInfo.getCreateLogSQL());
        }
    }

    public ArrayList<LogInfoCache> queryAllLog(){
        // When LogTime holds text, DESC compares it character by character, so "9:05" sorts ahead
        // of "10:05" because '9' is greater than '1'.
        String sql = "select * from LogInfo ORDER BY LogTime DESC";
        ArrayList<LogInfoCache> list = (ArrayList<LogInfoCache>) mBaseDao.queryForListBySql(sql,this.mRowMapper,null);
        return list;
    }

    public int insertSingleData(LogInfoCache logInfo) {
        // Returns 0 on success, not the generated LogID.
        try {
            // insert reports a failure by returning -1
            return mDB.insert("LogInfo", null, this.makeValues(logInfo)) == -1 ? -1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * LogID is never put, so its value on insert comes from the table definition.
     */
    private ContentValues makeValues(LogInfoCache logInfo) {
        ContentValues cv = new ContentValues();
        cv.put("LogName", logInfo.getLogName());
        cv.put("LogState", logInfo.getLogState());
        cv.put("LogTime", logInfo.getLogTime());
        return cv;
    }

    private static final SQLiteTemplate.RowMapper<LogInfoCache> mRowMapper =
            new SQLiteTemplate.RowMapper<LogInfoCache>() {
                @Override
                public LogInfoCache mapRow(Cursor cursor, int rowNum) {
                    int id = cursor.getInt(cursor.getColumnIndex("LogID"));
                    String name = cursor.getString(cursor.getColumnIndex("LogName"));
                    String state = cursor.getString(cursor.getColumnIndex("LogState"));
                    String time = cursor.getString(cursor.getColumnIndex("LogTime"));
                    // The LogInfoCache constructor takes no id, so the id read above is set on the
                    // object afterwards.
                    LogInfoCache data = new LogInfoCache(
                            name,
                            state,
                            time
                    );
                    data.setId(id);
                    return data;
                }
            };


    public void closeDb() {
        mDB.close();
    }

    public void deleteAllData() {
        // An empty where clause clears the whole LogInfo table, and the returned count is only
        // written to the error log.
        int ret = mDB.delete("LogInfo", "", null);
        Log.e("\u027e\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u8c78",
                "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05b5\ufffd\ufffd" + ret);
    }
}
