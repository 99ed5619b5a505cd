/*
 * Holds the CREATE TABLE text for the four tables of device.db. Each statement uses IF NOT EXISTS,
 * so running it against a table that already exists changes nothing.
 */
package com.example.Study.dao;

/**
 * device.db 中各表的建表语句
 */
public class DBContent {

	public static class DeviceInfo {

		/** 设备表 */
		public static String getCreateSQL() {
			// AUTOINCREMENT keeps ids rising and never reuses the id of a deleted row, so a stale
			// id cannot match a newer row.
			return "CREATE TABLE IF NOT EXISTS DeviceInfo ("
					+ "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "deviceName TEXT, "
					+ "devicePwd TEXT, "
					+ "deviceMacAddress TEXT, "
					+ "deviceType TEXT)";
		}

		/** 指令监听表 */
		public static String getCreateListenerSQL() {
			return "CREATE TABLE IF NOT EXISTS CmdListenerInfo ("
					+ "ListenerID INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "CmdName TEXT, "
					+ "ListData TEXT, "
					+ "SendData TEXT, "
					+ "ListenerState TEXT)";
		}

		/** 日志表 */
		public static String getCreateLogSQL() {
			return "CREATE TABLE IF NOT EXISTS LogInfo ("
					+ "LogID INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "LogName TEXT, "
					+ "LogState TEXT, "
					+ "LogTime TEXT)";
		}

		/** 控制指令表 */
		public static String getCreateCommandSQL() {
			return "CREATE TABLE IF NOT EXISTS CommandInfo ("
					+ "CommandID INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "CmdName TEXT, "
					+ "CmdMac TEXT, "
					+ "CmdData TEXT)";
		}
	}
}
