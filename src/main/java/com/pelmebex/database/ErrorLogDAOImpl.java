/*
 * Keeps error logs in the t_error_log table: insertErrorLog adds a row under a new random log_id,
 * queryErrorLogList reads all rows back as UserErrorLog objects, and deleteById removes one by
 * that id. Each method opens a database from the handler made in the constructor and closes it
 * before returning.
 */
package com.pelmebex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelmebex.model.UserErrorLog;

import java.util.ArrayList;
import java.util.UUID;

public class ErrorLogDAOImpl {

	private DbHandler dbHandler;

	public ErrorLogDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}

	/**
	 * 新增错误日志
	 */
	public void insertErrorLog(UserErrorLog log) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The id is generated here and never taken from the log, so the caller learns it only by
		// reading the list back.
		values.put("log_id", UUID.randomUUID().toString());
		values.put("errorMsg", log.getErrorMsg());
		values.put("errorFrom", log.getErrorFrom());
		values.put("remark", log.getRemark());
		db.insert("t_error_log", null, values);
		db.close();
	}

	/**
	 * 根据id删除错误日志
	 */
	public void deleteById(String logId) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete("t_error_log", " log_id = ?", new String[] { logId });
		db.close();
	}

	/**
	 * 查询全部的错误日志信息
	 * @return ArrayList<UserErrorLog>
	 */
	public ArrayList<UserErrorLog> queryErrorLogList() {
		ArrayList<UserErrorLog> dbList = new ArrayList<UserErrorLog>();
		// Without a handler the method returns an empty list and opens nothing.
		if (dbHandler == null) {
			return dbList;
		}
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		String[] columns = { "log_id", "errorMsg", "errorFrom", "remark" };
		Cursor c = db.query("t_error_log", columns, null, null, null, null, null);
		while (c.moveToNext()) {
			UserErrorLog aloneLog = new UserErrorLog();
			aloneLog.setErrorMsg(c.getString(c.getColumnIndex("errorMsg")));
			aloneLog.setErrorFrom(c.getString(c.getColumnIndex("errorFrom")));
			aloneLog.setLogId(c.getString(c.getColumnIndex("log_id")));
			aloneLog.setRemark(c.getString(c.getColumnIndex("remark")));
			dbList.add(aloneLog);
		}
		c.close();
		db.close();
		return dbList;
	}
}
