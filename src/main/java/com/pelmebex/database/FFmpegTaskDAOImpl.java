/*
 * Persists conversion tasks as rows of t_ffmpeg_task_item and maps them to and from
 * FFmpegTaskItem. Every method takes a database from the DbHandler created in the constructor,
 * runs one statement, and closes the database (and any cursor) before returning. Rows are keyed by
 * task_id, which insertConvertTask keeps or generates and returns; lookup, update and delete all
 * match on it. Insert and update stamp last_modified with the current time, so queryFFmpegTask can
 * return only tasks changed after a cutoff.
 */
package com.pelmebex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.utils.CommonUtils;

import java.util.ArrayList;
import java.util.UUID;

public class FFmpegTaskDAOImpl {
	private DbHandler dbHandler;

	public FFmpegTaskDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}

	/**
	 * 添加转换任务
	 */
	public String insertConvertTask(FFmpegTaskItem item) {
		// A null item inserts nothing and yields a null id, so callers must check the result
		// before using it.
		if (item == null) {
			return null;
		}
		// 已有taskId时沿用，否则生成新的
		String taskId;
		// Null and the empty string both count as missing; comparing against "" with
		// equalsIgnoreCase matches only the empty string.
		if (item.getTaskId() == null || "".equalsIgnoreCase(item.getTaskId())) {
			taskId = UUID.randomUUID().toString();
			// The generated id is also written back to the item, so the caller's object and the
			// returned string agree.
			item.setTaskId(taskId);
		} else {
			taskId = item.getTaskId();
		}
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("task_id", taskId);
		values.put("input_file_path", item.getInputFilePath());
		values.put("output_file_path", item.getOutputFilePath());
		values.put("output_name", item.getOutputName());
		values.put("target_bitrate", item.getBitrate());
		values.put("target_format", item.getTargetFormat());
		values.put("artist", item.getArtist());
		values.put("album", item.getAlbum());
		values.put("album_aritst", item.getAlbumArtist());
		values.put("file_size", item.getFileSize());
		values.put("start_ms", item.getStartMs());
		values.put("end_ms", item.getEndMs());
		values.put("progress_status", item.getProgressStatus());
		values.put("convert_status", item.getConvertStatus());
		// task_type is taken from the item and stored with the row, so whatever type the caller
		// set is what later reads return.
		values.put("task_type", item.getTaskType());
		// Every new task starts with error code 0, whatever the item holds. Only updateFFmpegTask
		// writes the item's own error code.
		values.put("error_code", 0);
		// The two timestamps come from separate clock reads, so last_modified can be a millisecond
		// past create_time; a new task is already newer than any earlier cutoff given to
		// queryFFmpegTask.
		values.put("create_time", System.currentTimeMillis());
		values.put("last_modified", System.currentTimeMillis());
		db.insert("t_ffmpeg_task_item", null, values);
		db.close();
		// Returns the stored task id, the key the lookup, update and delete methods take.
		return taskId;
	}

	/**
	 * 查询转换器任务列表
	 */
	public ArrayList<FFmpegTaskItem> queryAudioConvertTaskList() {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		ArrayList<FFmpegTaskItem> list = new ArrayList<FFmpegTaskItem>();
		// The same column list and cursor-to-item mapping are repeated in all three query methods;
		// a new column has to be added to the list and to the setters in each of them.
		String[] columns = { "task_id", "input_file_path", "output_file_path", "output_name",
				"target_bitrate", "target_format", "artist", "album",
				"album_aritst", "file_size", "start_ms", "end_ms",
				"convert_status", "progress_status", "task_type", "error_code",
				"create_time", "last_modified" };
		// Tasks come back in descending text order of output_name, e.g. "b.mp3" before "a.mp3"; no
		// other query here sorts.
		String orderBy = "output_name desc";
		Cursor c = db.query("t_ffmpeg_task_item", columns, null, null, null, null, orderBy, null);
		FFmpegTaskItem item = null;
		while (c.moveToNext()) {
			item = new FFmpegTaskItem();
			item.setTaskId(c.getString(c.getColumnIndex("task_id")));
			item.setInputFilePath(c.getString(c.getColumnIndex("input_file_path")));
			item.setOutputFilePath(c.getString(c.getColumnIndex("output_file_path")));
			item.setOutputName(c.getString(c.getColumnIndex("output_name")));
			item.setBitrate(c.getString(c.getColumnIndex("target_bitrate")));
			item.setTargetFormat(c.getString(c.getColumnIndex("target_format")));
			item.setArtist(c.getString(c.getColumnIndex("artist")));
			item.setAlbum(c.getString(c.getColumnIndex("album")));
			item.setAlbumArtist(c.getString(c.getColumnIndex("album_aritst")));
			item.setFileSize(c.getLong(c.getColumnIndex("file_size")));
			item.setStartMs(c.getLong(c.getColumnIndex("start_ms")));
			item.setEndMs(c.getLong(c.getColumnIndex("end_ms")));
			item.setConvertStatus(c.getInt(c.getColumnIndex("convert_status")));
			item.setProgressStatus(c.getInt(c.getColumnIndex("progress_status")));
			item.setTaskType(c.getInt(c.getColumnIndex("task_type")));
			item.setErrorCode(c.getInt(c.getColumnIndex("error_code")));
			item.setCreateTime(c.getLong(c.getColumnIndex("create_time")));
			item.setLastModified(c.getLong(c.getColumnIndex("last_modified")));
			list.add(item);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * 根据任务id查询转换任务
	 * @param taskId 任务id
	 * @return FFmpegTaskItem
	 */
	public FFmpegTaskItem queryAudioConvertTaskById(String taskId) {
		// A null id returns null without opening the database; an unknown id also gives null,
		// after the query finds no row.
		if (taskId == null) {
			return null;
		}
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		String[] columns = { "task_id", "input_file_path", "output_file_path", "output_name",
				"target_bitrate", "target_format", "artist", "album",
				"album_aritst", "file_size", "start_ms", "end_ms",
				"convert_status", "progress_status", "task_type", "error_code",
				"create_time", "last_modified" };
		Cursor c = db.query("t_ffmpeg_task_item", columns, "task_id=?", new String[] { taskId }, null, null, null, null);
		FFmpegTaskItem item = null;
		// Only the first matching row is read into the item.
		if (c.moveToNext()) {
			item = new FFmpegTaskItem();
			item.setTaskId(c.getString(c.getColumnIndex("task_id")));
			item.setInputFilePath(c.getString(c.getColumnIndex("input_file_path")));
			item.setOutputFilePath(c.getString(c.getColumnIndex("output_file_path")));
			item.setOutputName(c.getString(c.getColumnIndex("output_name")));
			item.setBitrate(c.getString(c.getColumnIndex("target_bitrate")));
			item.setTargetFormat(c.getString(c.getColumnIndex("target_format")));
			item.setArtist(c.getString(c.getColumnIndex("artist")));
			item.setAlbum(c.getString(c.getColumnIndex("album")));
			item.setAlbumArtist(c.getString(c.getColumnIndex("album_aritst")));
			item.setFileSize(c.getLong(c.getColumnIndex("file_size")));
			item.setStartMs(c.getLong(c.getColumnIndex("start_ms")));
			item.setEndMs(c.getLong(c.getColumnIndex("end_ms")));
			item.setConvertStatus(c.getInt(c.getColumnIndex("convert_status")));
			item.setProgressStatus(c.getInt(c.getColumnIndex("progress_status")));
			item.setTaskType(c.getInt(c.getColumnIndex("task_type")));
			item.setErrorCode(c.getInt(c.getColumnIndex("error_code")));
			item.setCreateTime(c.getLong(c.getColumnIndex("create_time")));
			item.setLastModified(c.getLong(c.getColumnIndex("last_modified")));
		}
		c.close();
		db.close();
		return item;
	}

	/**
	 * 查询上次更新时间之后修改过的转换任务
	 */
	public ArrayList<FFmpegTaskItem> queryFFmpegTask(long lastModified) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		String[] columns = { "task_id", "input_file_path", "output_file_path", "output_name",
				"target_bitrate", "target_format", "artist", "album",
				"album_aritst", "file_size", "start_ms", "end_ms",
				"convert_status", "progress_status", "task_type", "error_code",
				"create_time", "last_modified" };
		// The comparison is strict: with a cutoff of 1000, a task stamped 1001 is returned but one
		// stamped exactly 1000 is not, so passing the newest last_modified already seen skips that
		// task.
		String selection = " last_modified > ? ";
		String[] selectionArgs = new String[] { CommonUtils.longToString(lastModified) };
		ArrayList<FFmpegTaskItem> list = new ArrayList<FFmpegTaskItem>();
		Cursor c = db.query("t_ffmpeg_task_item", columns, selection, selectionArgs, null, null, null, null);
		FFmpegTaskItem item = null;
		while (c.moveToNext()) {
			item = new FFmpegTaskItem();
			item.setTaskId(c.getString(c.getColumnIndex("task_id")));
			item.setInputFilePath(c.getString(c.getColumnIndex("input_file_path")));
			item.setOutputFilePath(c.getString(c.getColumnIndex("output_file_path")));
			item.setOutputName(c.getString(c.getColumnIndex("output_name")));
			item.setBitrate(c.getString(c.getColumnIndex("target_bitrate")));
			item.setTargetFormat(c.getString(c.getColumnIndex("target_format")));
			item.setArtist(c.getString(c.getColumnIndex("artist")));
			item.setAlbum(c.getString(c.getColumnIndex("album")));
			item.setAlbumArtist(c.getString(c.getColumnIndex("album_aritst")));
			item.setFileSize(c.getLong(c.getColumnIndex("file_size")));
			item.setStartMs(c.getLong(c.getColumnIndex("start_ms")));
			item.setEndMs(c.getLong(c.getColumnIndex("end_ms")));
			item.setConvertStatus(c.getInt(c.getColumnIndex("convert_status")));
			item.setProgressStatus(c.getInt(c.getColumnIndex("progress_status")));
			item.setTaskType(c.getInt(c.getColumnIndex("task_type")));
			item.setErrorCode(c.getInt(c.getColumnIndex("error_code")));
			item.setCreateTime(c.getLong(c.getColumnIndex("create_time")));
			item.setLastModified(c.getLong(c.getColumnIndex("last_modified")));
			list.add(item);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * 根据taskId删除转换任务
	 * @param taskId 任务id
	 */
	public void deleteAudioConvertTask(String taskId) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		// An unknown id deletes nothing and raises no error.
		db.delete("t_ffmpeg_task_item", " task_id = ?", new String[] { taskId });
		db.close();
	}

	/**
	 * 更新转换任务
	 */
	public int updateFFmpegTask(FFmpegTaskItem item) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		// All columns but create_time are rewritten from the item, including convert_status and
		// error_code, so load the task with queryAudioConvertTaskById first when only a few fields
		// should change.
		values.put("task_id", item.getTaskId());
		values.put("input_file_path", item.getInputFilePath());
		values.put("output_file_path", item.getOutputFilePath());
		values.put("output_name", item.getOutputName());
		values.put("target_bitrate", item.getBitrate());
		values.put("target_format", item.getTargetFormat());
		values.put("artist", item.getArtist());
		values.put("album", item.getAlbum());
		values.put("album_aritst", item.getAlbumArtist());
		values.put("file_size", item.getFileSize());
		values.put("start_ms", item.getStartMs());
		values.put("end_ms", item.getEndMs());
		values.put("progress_status", item.getProgressStatus());
		values.put("task_type", item.getTaskType());
		values.put("convert_status", item.getConvertStatus());
		values.put("error_code", item.getErrorCode());
		// A fresh last_modified lets queryFFmpegTask pick up this change with any earlier cutoff.
		values.put("last_modified", System.currentTimeMillis());
		// Returns the count of rows whose task_id matched; 0 means the task is not stored and
		// nothing changed.
		int num = db.update("t_ffmpeg_task_item", values, "task_id = ?", new String[] { item.getTaskId() });
		db.close();
		return num;
	}

}
