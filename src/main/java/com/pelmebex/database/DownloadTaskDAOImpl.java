/*
 * Stores download tasks as rows of the t_download_task table and maps them to and from
 * DownloadItem objects. Every method takes a database from the DbHandler built in the constructor,
 * runs one insert, query, update or delete, and closes the database (and any cursor) before
 * returning, so nothing stays open between calls. Rows are keyed by task_id, which
 * insertDownloadTask generates; the lookup, update and single delete match on it, while url_tag
 * groups rows for querying or deleting together. Insert and update stamp last_modified with the
 * current time, which queryByTime uses to return only rows changed after a cutoff.
 */
package com.pelmebex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelmebex.model.DownloadItem;
import com.pelmebex.model.TaskItem;
import com.pelmebex.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DownloadTaskDAOImpl {

	/**
	 * Source of database connections and the only state the methods share; each method asks it for
	 * a database and closes that database itself.
	 */
	private DbHandler dbHandler;

	public DownloadTaskDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}

	/**
	 * 新增下载任务
	 */
	public DownloadItem insertDownloadTask(DownloadItem item) {
		// Any task id already on the item is replaced by a fresh random UUID, so each call inserts
		// a new row; the caller reads the new id from the returned object, which is the same item
		// passed in.
		item.setTaskId(UUID.randomUUID().toString());
		// The download task type is set on the returned object only; no task type column is
		// written to the table.
		item.setTaskType(TaskItem.TASK_TYPE_DOWNLOAD);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("task_id", item.getTaskId());
		values.put("url", item.getUrl());
		values.put("source_type", item.getSourceType());
		values.put("url_tag", item.getUrlTag());
		values.put("quality_label", item.getQualityLabel());
		values.put("file_size", item.getFileSize());
		values.put("bitrate", item.getBitrate());
		values.put("frequency", item.getFrequency());
		values.put("output_file_path", item.getOutputFilePath());
		values.put("output_name", item.getOutputName());
		values.put("progress", item.getProgressStatus());
		// The two timestamps come from separate clock reads, so last_modified can be a millisecond
		// past create_time; a fresh row is already newer than any earlier cutoff passed to
		// queryByTime.
		values.put("create_time", System.currentTimeMillis());
		values.put("last_modified", System.currentTimeMillis());
		db.insert("t_download_task", null, values);
		db.close();
		return item;
	}

	/**
	 * Returns the task whose task_id equals the argument, or null when no row matches; if several
	 * rows matched, only the first the cursor yields is read.
	 */
	public DownloadItem queryDownloadTaskById(String taskId) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		// Each name here is read back below through getColumnIndex, and the same list and mapping
		// are repeated in all four query methods, so a new column has to be added in every one of
		// them.
		String[] columns = { "task_id", "url", "source_type",
				"url_tag", "quality_label", "file_size", "bitrate",
				"frequency", "output_file_path", "output_name",
				"progress", "create_time", "last_modified" };
		Cursor c = db.query("t_download_task", columns, "task_id=?", new String[] { taskId }, null, null,
				null, null);
		DownloadItem item = null;
		// moveToNext moves the cursor from before the first row onto it, so this both tests for a
		// match and positions the cursor for the reads.
		if (c.moveToNext()) {
			item = new DownloadItem();
			item.setTaskId(c.getString(c.getColumnIndex("task_id")));
			item.setUrl(c.getString(c.getColumnIndex("url")));
			item.setSourceType(c.getInt(c.getColumnIndex("source_type")));
			item.setUrlTag(c.getString(c.getColumnIndex("url_tag")));
			item.setQualityLabel(c.getString(c.getColumnIndex("quality_label")));
			item.setFileSize(c.getLong(c.getColumnIndex("file_size")));
			item.setBitrate(c.getString(c.getColumnIndex("bitrate")));
			item.setFrequency(c.getString(c.getColumnIndex("frequency")));
			item.setOutputFilePath(c.getString(c.getColumnIndex("output_file_path")));
			item.setOutputName(c.getString(c.getColumnIndex("output_name")));
			item.setProgressStatus(c.getInt(c.getColumnIndex("progress")));
			item.setCreateTime(c.getLong(c.getColumnIndex("create_time")));
			item.setLastModified(c.getLong(c.getColumnIndex("last_modified")));
		}
		c.close();
		db.close();
		return item;
	}

	/**
	 * Returns every task sharing the given url_tag, possibly several; an unmatched tag gives an
	 * empty list rather than null.
	 */
	public List<DownloadItem> queryByUrlTag(String urlTag) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		List<DownloadItem> list = new ArrayList<DownloadItem>();
		String[] columns = { "task_id", "url", "source_type",
				"url_tag", "quality_label", "file_size", "bitrate",
				"frequency", "output_file_path", "output_name",
				"progress", "create_time", "last_modified" };
		Cursor c = db.query("t_download_task", columns, "url_tag=?", new String[] { urlTag }, null, null,
				null, null);
		DownloadItem item = null;
		while (c.moveToNext()) {
			item = new DownloadItem();
			item.setTaskId(c.getString(c.getColumnIndex("task_id")));
			item.setUrl(c.getString(c.getColumnIndex("url")));
			item.setSourceType(c.getInt(c.getColumnIndex("source_type")));
			item.setUrlTag(c.getString(c.getColumnIndex("url_tag")));
			item.setQualityLabel(c.getString(c.getColumnIndex("quality_label")));
			item.setFileSize(c.getLong(c.getColumnIndex("file_size")));
			item.setBitrate(c.getString(c.getColumnIndex("bitrate")));
			item.setFrequency(c.getString(c.getColumnIndex("frequency")));
			item.setOutputFilePath(c.getString(c.getColumnIndex("output_file_path")));
			item.setOutputName(c.getString(c.getColumnIndex("output_name")));
			item.setProgressStatus(c.getInt(c.getColumnIndex("progress")));
			item.setCreateTime(c.getLong(c.getColumnIndex("create_time")));
			item.setLastModified(c.getLong(c.getColumnIndex("last_modified")));
			list.add(item);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * 查询上次更新时间之后修改过的下载任务
	 */
	public List<DownloadItem> queryByTime(long lastModified) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		List<DownloadItem> list = new ArrayList<DownloadItem>();
		String[] columns = { "task_id", "url", "source_type",
				"url_tag", "quality_label", "file_size", "bitrate",
				"frequency", "output_file_path", "output_name",
				"progress", "create_time", "last_modified" };
		// The comparison is strict: with a cutoff of 1000, a row stamped 1001 is returned but one
		// stamped exactly 1000 is not, so passing the newest last_modified already seen skips that
		// row.
		String selection = " last_modified > ? ";
		String[] selectionArgs = new String[] { CommonUtils.longToString(lastModified) };
		Cursor c = db.query("t_download_task", columns, selection, selectionArgs, null, null, null, null);
		DownloadItem item = null;
		while (c.moveToNext()) {
			item = new DownloadItem();
			item.setTaskId(c.getString(c.getColumnIndex("task_id")));
			item.setUrl(c.getString(c.getColumnIndex("url")));
			item.setSourceType(c.getInt(c.getColumnIndex("source_type")));
			item.setUrlTag(c.getString(c.getColumnIndex("url_tag")));
			item.setQualityLabel(c.getString(c.getColumnIndex("quality_label")));
			item.setFileSize(c.getLong(c.getColumnIndex("file_size")));
			item.setBitrate(c.getString(c.getColumnIndex("bitrate")));
			item.setFrequency(c.getString(c.getColumnIndex("frequency")));
			item.setOutputFilePath(c.getString(c.getColumnIndex("output_file_path")));
			item.setOutputName(c.getString(c.getColumnIndex("output_name")));
			item.setProgressStatus(c.getInt(c.getColumnIndex("progress")));
			item.setCreateTime(c.getLong(c.getColumnIndex("create_time")));
			item.setLastModified(c.getLong(c.getColumnIndex("last_modified")));
			list.add(item);
		}
		c.close();
		db.close();
		return list;

	}

	/**
	 * 查询所有下载任务
	 */
	public List<DownloadItem> queryAll() {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		List<DownloadItem> list = new ArrayList<DownloadItem>();
		String[] columns = { "task_id", "url", "source_type",
				"url_tag", "quality_label", "file_size", "bitrate",
				"frequency", "output_file_path", "output_name",
				"progress", "create_time", "last_modified" };
		// No selection and no ordering, so every row comes back in whatever order SQLite yields.
		Cursor c = db.query("t_download_task", columns, null, null, null, null, null, null);
		DownloadItem item = null;
		while (c.moveToNext()) {
			item = new DownloadItem();
			item.setTaskId(c.getString(c.getColumnIndex("task_id")));
			item.setUrl(c.getString(c.getColumnIndex("url")));
			item.setSourceType(c.getInt(c.getColumnIndex("source_type")));
			item.setUrlTag(c.getString(c.getColumnIndex("url_tag")));
			item.setQualityLabel(c.getString(c.getColumnIndex("quality_label")));
			item.setFileSize(c.getLong(c.getColumnIndex("file_size")));
			item.setBitrate(c.getString(c.getColumnIndex("bitrate")));
			item.setFrequency(c.getString(c.getColumnIndex("frequency")));
			item.setOutputFilePath(c.getString(c.getColumnIndex("output_file_path")));
			item.setOutputName(c.getString(c.getColumnIndex("output_name")));
			item.setProgressStatus(c.getInt(c.getColumnIndex("progress")));
			item.setCreateTime(c.getLong(c.getColumnIndex("create_time")));
			item.setLastModified(c.getLong(c.getColumnIndex("last_modified")));
			list.add(item);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * 删除下载任务
	 */
	public void deleteByTaskId(String taskId) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		// Deleting an id that isn't stored changes nothing and raises no error.
		db.delete("t_download_task", " task_id = ?", new String[] { taskId });
		db.close();
	}

	/**
	 * Removes all tasks sharing the tag in one statement, the counterpart of queryByUrlTag.
	 */
	public void deleteByUrlTag(String urlTag) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete("t_download_task", " url_tag = ?", new String[] { urlTag });
		db.close();
	}

	/**
	 * 更新下载任务
	 */
	public int updateDownloadTask(DownloadItem item) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Every stored column except create_time is overwritten from the item, so null fields on
		// the item are written as null; load the row with queryDownloadTaskById first when
		// changing only some fields.
		values.put("task_id", item.getTaskId());
		values.put("url", item.getUrl());
		values.put("source_type", item.getSourceType());
		values.put("url_tag", item.getUrlTag());
		values.put("quality_label", item.getQualityLabel());
		values.put("file_size", item.getFileSize());
		values.put("bitrate", item.getBitrate());
		values.put("frequency", item.getFrequency());
		values.put("output_file_path", item.getOutputFilePath());
		values.put("output_name", item.getOutputName());
		values.put("progress", item.getProgressStatus());
		// Refreshing last_modified makes the updated row show up in later queryByTime calls with
		// any earlier cutoff.
		values.put("last_modified", System.currentTimeMillis());
		// Returns the number of rows whose task_id matched: 0 means no such task exists and
		// nothing was written.
		int num = db.update("t_download_task", values, "task_id = ?", new String[] { item.getTaskId() });
		db.close();
		return num;
	}
}
