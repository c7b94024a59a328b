/*
 * Opens the app's SQLite database and defines its four tables: conversion output tasks, download
 * tasks, config key-value rows and error log rows. BaseConfigDAOImpl constructs it and uses its
 * public table-name constants. onCreate builds every table on first open. A higher DB_VERSION
 * triggers onUpgrade, which drops all four tables and recreates them empty.
 */
package com.pelmebex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHandler extends SQLiteOpenHelper{

	/**
	 * Raising this number wipes every stored task, config value and error log on the next open,
	 * because onUpgrade recreates the tables instead of migrating them.
	 */
	private static final int DB_VERSION = 17;
	private static final String DB_NAME = "beer_converter";

	public static final String TABLE_FFMPEG_TASK = "t_ffmpeg_task_item";//转换后-输出文件记录表
	public static final String TABLE_DOWNLOAD_TASK = "t_download_task";//下载任务表
	public static final String TABLE_BASE_CONFIG = "t_base_config";//配置表
	public static final String TABLE_ERROR_LOG = "t_error_log";//本地记录错误信息表
	
	public DbHandler(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Uses the literal table name, which must stay equal to TABLE_FFMPEG_TASK so that the DAOs
		// and onUpgrade reach the same table.
		String CREATE_FFMPEG_TASK_TABLE = "CREATE TABLE t_ffmpeg_task_item("
				+ "task_id TEXT PRIMARY KEY, "
				+ "input_file_path TEXT, "
				+ "output_file_path TEXT, "
				+ "output_name TEXT, "
				+ "target_bitrate TEXT, "
				+ "target_format TEXT, "
				+ "artist TEXT, "
				+ "album TEXT, "
				+ "album_aritst TEXT, "
				+ "file_size INTEGER, "
				+ "start_ms INTEGER, "
				+ "end_ms INTEGER, "
				+ "convert_status INTEGER, "
				+ "progress_status INTEGER, "
				+ "task_type INTEGER, "
				+ "error_code INTEGER, "
				+ "create_time INTEGER, "
				+ "last_modified INTEGER" + ");";

		// task_id is a text primary key, so each download task needs a unique id string before it
		// is inserted.
		String CREATE_DOWNLOAD_TASK_TABLE = "CREATE TABLE "
				+ TABLE_DOWNLOAD_TASK + " (" + "task_id TEXT PRIMARY KEY, "
				+ "url TEXT, " + "source_type TEXT, " + "url_tag TEXT, "
				+ "quality_label TEXT, " + "file_size INTEGER, "
				+ "bitrate TEXT, " + "frequency TEXT, "
				+ "output_file_path TEXT, " + "output_name TEXT, "
				+ "progress INTEGER, " + "create_time INTEGER, "
				+ "last_modified INTEGER" + ");";

		db.execSQL(CREATE_FFMPEG_TASK_TABLE);
		db.execSQL(CREATE_DOWNLOAD_TASK_TABLE);

		// base config
		db.execSQL("CREATE TABLE " + TABLE_BASE_CONFIG + " ("
				+ "config_id TEXT PRIMARY KEY, "
				+ "config_value TEXT, "
				+ "last_modified INTEGER" + ");");

		db.execSQL("CREATE TABLE " + TABLE_ERROR_LOG + " ("
				+ "log_id TEXT PRIMARY KEY, "
				+ "errorMsg TEXT, "
				+ "errorFrom TEXT, "
				+ "remark TEXT" + ");");

		System.out.println("************* DbHandler onCreate... ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS t_ffmpeg_task_item");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_TASK);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BASE_CONFIG);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ERROR_LOG);
		// Rebuilds through onCreate so the schema after an upgrade is exactly the one a fresh
		// install gets.
		onCreate(db);
	}
}
