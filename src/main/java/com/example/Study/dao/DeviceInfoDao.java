/*
 * Stores device records (name, password, MAC address, type) in the DeviceInfo table of the same
 * device.db file that CmdListenerInfoDao and LogInfoDao open. The constructor opens the database,
 * builds DBBaseDao over it and runs the create SQL when the table is missing, and every other
 * method depends on that. Reads go through DBBaseDao.queryForListBySql, with mRowMapper turning
 * rows into DeviceInfoCache objects. Writes use SQLiteDatabase directly. The MAC address is the
 * key for lookup, update and delete, so it serves as the record's identity.
 */
package com.example.Study.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.Study.data.DeviceInfoCache;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoDao {
    DBBaseDao mBaseDao;
    /**
     * Static, so all instances share the handle from the latest constructor call, and closeDb on
     * one closes it for the rest.
     */
    static SQLiteDatabase mDB;

    public DeviceInfoDao(Context context) {
        mDB = SQLiteDatabase.openOrCreateDatabase(
                context.getFilesDir().getAbsolutePath() + "/device.db", null);
        if(mDB!=null){
            mBaseDao = new DBBaseDao(mDB);
        }
        // The SQL from getCreateSQL must create a table named DeviceInfo so that this check passes
        // on the next construction.
        if(!mBaseDao.tabIsExist("DeviceInfo")){
            mDB.execSQL(DBContent.DeviceInfo.getCreateSQL());
        }
    }

    /**
     * Existence is checked with a full fetch, and a null mac is turned into the text "null" by
     * String.valueOf.
     */
    public Boolean isDeviceExist(String mac){
        return fetchDeviceByMac(mac)!=null;
    }

    /**
     * The first row with this deviceMacAddress is returned, or null when none match.
     */
    public DeviceInfoCache fetchDeviceByMac(String mac) {
        // single quotes are doubled so the mac cannot break out of the SQL literal
        String sql = "select * from DeviceInfo where deviceMacAddress = '"+String.valueOf(mac).replace("'", "''")+"'";
        List<DeviceInfoCache> list = mBaseDao.queryForListBySql(sql,this.mRowMapper,null);
        if(list.size()>0){
            return list.get(0);
        }
        return null;
    }

    //获取全部数据
    public ArrayList<DeviceInfoCache> queryAllDevice(){
        String sql = "select * from DeviceInfo";
        // Without ORDER BY, devices come back in whatever order SQLite yields.
        ArrayList<DeviceInfoCache> list = (ArrayList<DeviceInfoCache>) mBaseDao.queryForListBySql(sql,this.mRowMapper,null);
        return list;
    }

    //添加数据
    public int insertSingleData(DeviceInfoCache deviceInfo) {
        // Success maps to 0 instead of the new row id.
        try {
            // insert reports a failure by returning -1
            return mDB.insert("DeviceInfo", null, this.makeValues(deviceInfo)) == -1 ? -1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    //组合数据ContentValues
    private ContentValues makeValues(DeviceInfoCache deviceInfo) {
        // ID is never put, so updates leave it unchanged and on insert its value comes from the
        // table definition.
        ContentValues cv = new ContentValues();
        cv.put("deviceName", deviceInfo.getName());
        cv.put("devicePwd", deviceInfo.getPwd());
        cv.put("deviceMacAddress", deviceInfo.getMac());
        cv.put("deviceType", deviceInfo.getType());
        return cv;
    }


    //将Cursor转换为需要的格式
    private static final SQLiteTemplate.RowMapper<DeviceInfoCache> mRowMapper =
            new SQLiteTemplate.RowMapper<DeviceInfoCache>() {
                @Override
                public DeviceInfoCache mapRow(Cursor cursor, int rowNum) {
                    // ID is read with getString, so DeviceInfoCache receives it as text.
                    String id = cursor.getString(cursor.getColumnIndex("ID"));
                    String name = cursor.getString(cursor.getColumnIndex("deviceName"));
                    String pwd = cursor.getString(cursor.getColumnIndex("devicePwd"));
                    String mac = cursor.getString(cursor.getColumnIndex("deviceMacAddress"));
                    String type = cursor.getString(cursor.getColumnIndex("deviceType"));

                    DeviceInfoCache data = new DeviceInfoCache(
                            id,
                            name,
                            pwd,
                            mac,
                            type
                    );
                    return data;
                }
            };

    /**
     * The MAC in the where clause comes from the same object whose MAC is written back, so this
     * rewrites name, password and type but cannot move a row to a new MAC address.
     */
    public int updateData(DeviceInfoCache deviceInfoCache) {
        int rows = mDB.update("DeviceInfo",
                makeValues(deviceInfoCache), "deviceMacAddress = ?", new String[]{String.valueOf(deviceInfoCache.getMac())});
        return rows;
    }

    /**
     * Only the columns the caller puts into values are changed. For example, a ContentValues
     * holding just deviceName renames the device at that MAC and leaves the other columns alone.
     * Returns the number of rows changed.
     */
    public int updateDataByDeviceMac(ContentValues values,String mac) {
        int rows = mDB.update("DeviceInfo",
                values, "deviceMacAddress = ?", new String[]{String.valueOf(mac)});
        return rows;
    }

    public void closeDb() {
        mDB.close();
    }

    /**
     * Every row with the object's MAC is removed. Returns that count, or -1 if delete throws.
     */
    public int deleteData(DeviceInfoCache deviceInfo) {
        try {
            return mDB.delete("DeviceInfo", "deviceMacAddress = ? ", new String[]{deviceInfo.getMac()});
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void deleteAllData() {
        // An empty where clause removes every row in DeviceInfo, and ret is used only in the log
        // line below.
        int ret = mDB.delete("DeviceInfo", "", null);
        // Logged at error level, with the delete result appended to the message.
        Log.e("\u5220\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u501f\u5907",
                "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c\u951f\u65a4\u62f7" + ret);
    }
}
