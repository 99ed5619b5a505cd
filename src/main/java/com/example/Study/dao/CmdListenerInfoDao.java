/*
 * Stores command listener records in the CmdListenerInfo table of device.db in the app's files
 * directory. The constructor opens the database, wraps it in DBBaseDao and creates the table when
 * tabIsExist reports it missing, so it must run before any other call. Reads build a SQL string
 * and go through DBBaseDao.queryForListBySql with the static mRowMapper, which turns each cursor
 * row into a CmdListenerInfoCache. Writes call SQLiteDatabase insert, update and delete directly,
 * using ContentValues from makeValues. Lookups and updates match on CmdName, while deletion
 * matches on ListenerID.
 */
package com.example.Study.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.Study.data.CmdListenerInfoCache;

import java.util.ArrayList;
import java.util.List;

public class CmdListenerInfoDao {
    DBBaseDao mBaseDao;
    /**
     * Static, so every instance uses the handle opened by the most recent constructor call, and
     * closeDb on any instance closes that shared handle.
     */
    static SQLiteDatabase mDB;

    public CmdListenerInfoDao(Context context) {
        mDB = SQLiteDatabase.openOrCreateDatabase(
                context.getFilesDir().getAbsolutePath() + "/device.db", null);
        if(mDB!=null){
            mBaseDao = new DBBaseDao(mDB);
        }
        // This check runs on each construction, and the SQL from getCreateListenerSQL must create
        // a table named CmdListenerInfo, or the check fails again next time.
        if(!mBaseDao.tabIsExist("CmdListenerInfo")){
            mDB.execSQL(DBContent.DeviceInfo.getCreateListenerSQL());
        }
    }

    /**
     * Existence is judged by a full row fetch, and a null name becomes the text "null" through
     * String.valueOf, so it matches only a row whose CmdName is literally "null".
     */
    public Boolean isCmdExist(String name){
        return fetchListenerByName(name)!=null;
    }

    /**
     * Matches on CmdName and returns the first matching row, or null when none match.
     */
    public CmdListenerInfoCache fetchListenerByName(String CmdName) {
        // single quotes are doubled so the name cannot break out of the SQL literal
        String sql = "select * from CmdListenerInfo where CmdName = '"+String.valueOf(CmdName).replace("'", "''")+"'";
        List<CmdListenerInfoCache> list = mBaseDao.queryForListBySql(sql,this.mRowMapper,null);
        // When several rows share a name, only the first one returned is used and the rest are not
        // reported.
        if(list.size()>0){
            return list.get(0);
        }
        return null;
    }

    //获取全部数据
    public ArrayList<CmdListenerInfoCache> queryAllListener(){
        String sql = "select * from CmdListenerInfo";
        // No ORDER BY is given, so row order is whatever SQLite yields.
        ArrayList<CmdListenerInfoCache> list = (ArrayList<CmdListenerInfoCache>) mBaseDao.queryForListBySql(sql,this.mRowMapper,null);
        return list;
    }

    //添加数据
    public int insertSingleData(CmdListenerInfoCache listenerInfo) {
        // Success is reported as 0 rather than the new row id, so callers cannot learn the
        // assigned ListenerID from this call.
        try {
            // insert reports a failure by returning -1
            return mDB.insert("CmdListenerInfo", null, this.makeValues(listenerInfo)) == -1 ? -1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    //组合数据ContentValues
    private ContentValues makeValues(CmdListenerInfoCache listenerInfo) {
        // ListenerID is never put, so update leaves it as stored and on insert its value comes
        // from the table definition.
        ContentValues cv = new ContentValues();
        cv.put("CmdName", listenerInfo.getName());
        cv.put("ListData", listenerInfo.getListenerData());
        cv.put("SendData", listenerInfo.getSendData());
        cv.put("ListenerState", listenerInfo.getListenerState());
        return cv;
    }


    //将Cursor转换为需要的格式
    private static final SQLiteTemplate.RowMapper<CmdListenerInfoCache> mRowMapper =
            new SQLiteTemplate.RowMapper<CmdListenerInfoCache>() {
                @Override
                public CmdListenerInfoCache mapRow(Cursor cursor, int rowNum) {
                    // Columns are found by name, so the mapping does not depend on the column
                    // order that select * returns.
                    int ListenerId = cursor.getInt(cursor.getColumnIndex("ListenerID"));
                    String CmdName = cursor.getString(cursor.getColumnIndex("CmdName"));
                    String ListData = cursor.getString(cursor.getColumnIndex("ListData"));
                    String SendData = cursor.getString(cursor.getColumnIndex("SendData"));
                    String ListenerState = cursor.getString(cursor.getColumnIndex("ListenerState"));

                    // The constructor takes id, state, name, list data, send data, which is a
                    // different order from the reads above.
                    CmdListenerInfoCache data = new CmdListenerInfoCache(ListenerId,
                            ListenerState,
                            CmdName,
                            ListData,
                            SendData
                    );

                    return data;
                }
            };

    public void closeDb() {
        mDB.close();
    }

    /**
     * Returns the number of rows removed: 0 when no row has the object's ListenerID, or -1 if
     * delete throws.
     */
    public int deleteData(CmdListenerInfoCache listenerInfo) {
        try {
            return mDB.delete("CmdListenerInfo", "ListenerID = ? ", new String[]{listenerInfo.getId()+""});
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Rows are matched by CmdName rather than ListenerID, so every row with that name gets the
     * same four values. Returns the count changed, and unlike insert and delete, exceptions here
     * are not caught.
     */
    public int updateData(CmdListenerInfoCache cmdListenerInfoCache) {
        int rows = mDB.update("CmdListenerInfo",
                makeValues(cmdListenerInfoCache), "CmdName = ?", new String[]{String.valueOf(cmdListenerInfoCache.getName())});
        return rows;
    }
}
