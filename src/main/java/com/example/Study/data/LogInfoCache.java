/*
 * One row of LogInfo. The constructor leaves id at 0, and setId fills it in once the LogID is
 * known.
 */
package com.example.Study.data;

/**
 * 一条日志：内容、状态、时间；id 为表中的 LogID
 */
public class LogInfoCache {
	private int id;
	private String logName;
	private String logState;
	private String logTime;

	public LogInfoCache(String logName, String logState, String logTime) {
		this.logName = logName;
		this.logState = logState;
		this.logTime = logTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLogName() {
		return logName;
	}

	public String getLogState() {
		return logState;
	}

	public String getLogTime() {
		return logTime;
	}
}
