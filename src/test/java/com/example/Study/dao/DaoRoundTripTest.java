/*
 * Writes rows through DeviceInfoDao, CmdListenerInfoDao and CommandInfoDao on the Robolectric
 * application and reads them back. Each test opens one DAO and closes it at the end. The command
 * test also opens device.db in the app's files directory with SQLiteDatabase and inserts rows by
 * hand, so CommandInfoDao must read that same file. Rows are looked up by MAC, by name and by the
 * id read back from the table. Update and delete are checked by the row counts they return.
 */
package com.example.Study.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.example.Study.data.CmdListenerInfoCache;
import com.example.Study.data.CommandInfoCache;
import com.example.Study.data.DeviceInfoCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The tables of device.db, written and read back as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class DaoRoundTripTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void devicesAreFoundUpdatedAndDeletedByMac() {
        DeviceInfoDao dao = new DeviceInfoDao(app);
        // Arguments are id, name, password, MAC and type, as the getters below show; null leaves
        // the id to the table.
        dao.insertSingleData(new DeviceInfoCache(null, "灯", "888888", "A1B2C3D4E5F6", "1"));
        dao.insertSingleData(new DeviceInfoCache(null, "门", "123456", "0011223344AA", "2"));
        assertEquals(2, dao.queryAllDevice().size());
        DeviceInfoCache d = dao.fetchDeviceByMac("0011223344AA");
        assertEquals("门", d.getName());
        assertEquals("123456", d.getPwd());
        assertEquals("2", d.getType());
        assertTrue(dao.isDeviceExist("A1B2C3D4E5F6"));
        assertFalse(dao.isDeviceExist("FFFFFFFFFFFF"));

        d.setName("客厅门");
        // updateData and deleteData return the number of rows changed: 1 for the stored device.
        assertEquals(1, dao.updateData(d));
        assertEquals("客厅门", dao.fetchDeviceByMac("0011223344AA").getName());
        assertEquals(1, dao.deleteData(d));
        assertNull(dao.fetchDeviceByMac("0011223344AA"));
        // After the door row is deleted, the light is the only row left.
        assertEquals("灯", dao.queryAllDevice().get(0).getName());
        dao.closeDb();
    }

    @Test
    public void listenerStateIsUpdatedByNameAndRowDeletedById() {
        CmdListenerInfoDao dao = new CmdListenerInfoDao(app);
        // The 0 passed as id is not what the row keeps; the table's id comes back through
        // queryAllListener.
        dao.insertSingleData(new CmdListenerInfoCache(0, "LISTENER_STATE_OPEN", "开灯", "cc01", "aa01"));
        CmdListenerInfoCache c = dao.queryAllListener().get(0);
        assertEquals("cc01", c.getListenerData());
        assertEquals("aa01", c.getSendData());
        assertTrue(dao.isCmdExist("开灯"));

        c.setListenerState("LISTENER_STATE_CLOSE");
        assertEquals(1, dao.updateData(c));
        assertEquals("LISTENER_STATE_CLOSE", dao.fetchListenerByName("开灯").getListenerState());
        // deleted by the id read back: a new object with id 0 matches nothing
        assertEquals(0, dao.deleteData(new CmdListenerInfoCache(0, "", "开灯", "", "")));
        // c carries the id read back, so this delete matches its row.
        assertEquals(1, dao.deleteData(c));
        assertTrue(dao.queryAllListener().isEmpty());
        dao.closeDb();
    }

    @Test
    public void commandsComeInSavedOrderAndBuiltInsDeleteNothing() {
        CommandInfoDao dao = new CommandInfoDao(app);
        // The raw inserts below need CommandInfo to exist, so the DAO is opened first.
        assertTrue(dao.queryAllCommand().isEmpty());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getFilesDir() + "/device.db", null);
        db.execSQL("insert into CommandInfo (CmdName, CmdMac, CmdData) values (?, ?, ?)",
                new Object[]{"灯1开", "A1B2C3D4E5F6", "aa01000100ff0000ff0000ff0000ff000064f5bb"});
        db.execSQL("insert into CommandInfo (CmdName, CmdMac, CmdData) values (?, ?, ?)",
                new Object[]{"查询", "A1B2C3D4E5F6", "aa01"});
        db.close();

        List<CommandInfoCache> cmds = dao.queryAllCommand();
        assertEquals("灯1开", cmds.get(0).getName());
        assertEquals("aa01", cmds.get(1).getData());
        // A command that is not stored, with id -1, deletes nothing and returns 0.
        assertEquals(0, dao.deleteData(new CommandInfoCache(-1, "全开", "A1B2C3D4E5F6", "aa01")));
        assertEquals(1, dao.deleteData(cmds.get(0)));
        cmds = dao.queryAllCommand();
        assertEquals(1, cmds.size());
        assertEquals("查询", cmds.get(0).getName());
        dao.closeDb();
    }
}
