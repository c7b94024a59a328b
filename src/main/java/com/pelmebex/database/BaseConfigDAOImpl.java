/*
 * Reads and writes rows of the t_base_config table, keyed by config_id, through DbHandler. Each
 * method opens the database, runs one statement and closes it again, so no connection is held
 * between calls.
 */
package com.pelmebex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelmebex.model.BaseConfig;

/**
 * 基础配置表(t_base_config) CURD 实现类
 *
 */
public class BaseConfigDAOImpl{

	private DbHandler dbHandler;

	public BaseConfigDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}

	
	public void insertBaseConfig(BaseConfig mBaseConfig) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("config_id", mBaseConfig.getConfigId());
		values.put("config_value", mBaseConfig.getConfigValue());
		values.put("last_modified", mBaseConfig.getLastModified());
		// config_id is the primary key, so inserting an existing id fails; SQLiteDatabase.insert
		// reports that by returning -1, which is discarded here.
		db.insert(DbHandler.TABLE_BASE_CONFIG, null, values);
		db.close();
	}


	public BaseConfig queryBaseConfigById(String id) {
		BaseConfig config = null;
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		Cursor cursor = db.query(DbHandler.TABLE_BASE_CONFIG, new String[] {
						"config_id", "config_value",
						"last_modified"
				},
				"config_id=?",
				new String[] { id }, null, null, null, null);
		// At most one row can match the primary key; null is returned when none does.
		if (cursor.moveToNext()) {
			config = new BaseConfig();
			config.setConfigId(cursor.getString(cursor
					.getColumnIndex("config_id")));
			config.setConfigValue(cursor.getString(cursor
					.getColumnIndex("config_value")));
			config.setLastModified(cursor.getLong(cursor
					.getColumnIndex("last_modified")));
		}
		cursor.close();
		db.close();
		return config;
	}

	
	public void deleteByConfigId(String id) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete(DbHandler.TABLE_BASE_CONFIG, " config_id = ?",
				new String[] { id });
		db.close();
	
	}

	
	/**
	 *  更新数据
	 */
	public int  updateBaseConfig(BaseConfig mBaseConfig) {
		int result = 0;
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("config_id", mBaseConfig.getConfigId());
		values.put("config_value", mBaseConfig.getConfigValue());
		// last_modified is set to the current time, ignoring the value carried by mBaseConfig.
		values.put("last_modified", System.currentTimeMillis());
		result = db.update(DbHandler.TABLE_BASE_CONFIG,
				values,
				"config_id = ?",
				new String[] { mBaseConfig.getConfigId() });
		db.close();
		// The number of rows changed: 1 when the id exists, 0 when it does not, and in that case
		// nothing is inserted.
		return result;
	}

}
