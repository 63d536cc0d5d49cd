/*
 * Keeps a per-device record of file sync pairs in sync_file_table, each row linking a source path
 * to a target path with a sync state. Callers get the single instance through getInstance, which
 * also refreshes the device id. The private query builder adds that id to every lookup, so rows
 * stored under another id are ignored by the inserts, the state methods and the row check. The
 * inserts reuse a matching row, the state methods read or flip sync_state, and the delete methods
 * remove rows by target path.
 */
package com.fenvotec.space.android.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.utility.DbQueryUtils;
import com.fenvotec.space.android.utility.SpaceLog;

import java.util.List;

public class SpaceSyncFileOpenHelper extends SpaceOpenHelper {
	private static final String TAG = SpaceSyncFileOpenHelper.class.getSimpleName();
	/**
	 * Created lazily by getInstance and volatile, so the double-checked null test sees a fully
	 * built helper.
	 */
	private static volatile SpaceSyncFileOpenHelper mInstance;
	/**
	 * Read by every lookup and written into every new row; replaced on each getInstance call, so
	 * later calls follow the current device id.
	 */
	private static String mDeviceID;
	
	protected SpaceSyncFileOpenHelper(Context context) {
		super(context.getApplicationContext());
		
	}
	
	public static SpaceSyncFileOpenHelper getInstance(Context context) {
		if (mInstance == null) {
			synchronized (SpaceFavoriteOpenHelper.class) {
				if (mInstance == null) {
					mInstance = new SpaceSyncFileOpenHelper(context);
				}
			}
		}
		synchronized (SpaceFavoriteOpenHelper.class) {
			mDeviceID = Device.getInstance().getDeviceId();
		}
		
		return mInstance;
	}
	
	public long insert(File from, File to, int state) {
		long rowid = -1;
		if (from == null || to == null) {
			return rowid;
		}
		
		String from_path = from.getAbsolutePath();
		String to_path = to.getAbsolutePath();
		
		// Check if the file had existed in the table
		Cursor c = query(from_path, to_path, -1);
		// A state of -1 matches any state. More than one match returns -1 without inserting, and
		// exactly one returns that row's key_id, so repeating the same pair never adds a second
		// row.
		if (c != null) {
			int count = c.getCount();
			if (count > 1) {
				c.close();
				return rowid;
			}
			else if (count == 1) {
				c.moveToFirst();
				int id = c.getInt(0);
				c.close();
				rowid = id;
				return rowid;
			}
			c.close();
		}

		ContentValues cv = new ContentValues();
		cv.put("from_path", from_path);
		cv.put("to_path", to_path);
		cv.put("sync_state", state);
		cv.put("device_id", mDeviceID);
		// Stored as 1 when the target is a space file and 0 otherwise.
		cv.put("to_where", to.isSpaceFile() ? 1 : 0);
		cv.put("time_created", System.currentTimeMillis());
		
		rowid = mDb.insert("sync_file_table", null, cv);
		SpaceLog.d(TAG, "insert rowid:" + rowid);
		
		return rowid;
	}
	
	public boolean insert(List<File> from, File dir) {
		boolean result = false;
		if (from == null || from.size() <= 0 || dir == null) {
			return result;
		}
		
		// If the folder is missing and mkdir fails, nothing is recorded and false is returned.
		if (!dir.exists()) {
			boolean ret = dir.mkdir();
			if (!ret) {
				return result;
			}
		}
		for (File file : from) {
			// Each target keeps the source's name under dir and takes dir's space-file flag; every
			// pair starts at state 0, and the result stays true even if single inserts return -1.
			insert(file, new File(dir, file.getName(), dir.isSpaceFile()), 0);
		}
		
		result = true;
		
		return result;
	}
	
	@SuppressWarnings("unused")
	private boolean updateState(int id, int state) {
		if (id >= 0) {
			Cursor c = mDb.query("sync_file_table", new String [] { "key_id", "sync_state" }, "key_id" + "=" + id, null, null, null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					int key_id = c.getInt(0);
					int ori_state = c.getInt(1);
					if (key_id == id && ori_state != state) {
						ContentValues cv = new ContentValues();
						cv.put("key_id", c.getInt(0));
						cv.put("sync_state", state);
						
						mDb.update("sync_file_table", cv, "key_id" + "=" + id, null);
					}
				}
				c.close();
			}
		}
		
		return false;
	}
	
	public boolean updateState(String from, String to, int state) {
		// Only a row in the other state is looked up: asking for 0 searches state 1 rows, while 1
		// or any other value searches state 0 rows. The first match is then set to the new state.
		Cursor c = query(from, to, (state == 0 ? 1 : 0));
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				int key_id = c.getInt(0);
				int ori_state = c.getInt(1);
				if (ori_state != state) {
					ContentValues cv = new ContentValues();
					cv.put("key_id", c.getInt(0));
					cv.put("sync_state", state);
					
					mDb.update("sync_file_table", cv, "key_id" + "=" + key_id, null);
				}
			}
			c.close();
		}
		
		return false;
	}
	
	/**
	 * @return the sync_state of the record matching from and to,
	 * or <b>-1</b> when no such record exists
	 */
	public int queryState(String from, String to) {
		int state = -1;
		
		// Column 1 of the query cursor is sync_state.
		Cursor c = query(from, to, -1);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				state = c.getInt(1);
			}
			
			c.close();
		}
		
		return state;
	}
	
	public String querySyncToPath(String from) {
		String to = null;
		
		// Only state 1 rows are searched; column 2 of the first match is its to_path, and null is
		// returned if none match.
		Cursor c = query(from, null, 1);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				to = c.getString(2);
			}
			
			c.close();
		}
		
		return to;
	}
	
	/**
	 * Filters by the passed device id instead of the stored one; true when at least one row was
	 * deleted.
	 */
	public boolean deleteWithToPath(String deviceId, String to) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("device_id");
		sb.append("=");
		DbQueryUtils.appendEscapedSQLString(sb, deviceId);
		sb.append(" and ");
		sb.append("to_path");
		sb.append("=");
		DbQueryUtils.appendEscapedSQLString(sb, to);
		
		return mDb.delete("sync_file_table", sb.toString(), null) > 0;
	}
	
	public boolean checkIfDeviceIdIsInSyncTable () {
		Cursor c = query(null,null,-1 );
		int count = c.getCount();
		c.close();
		return count != 0;
	}
	
	/**
	 * The device id condition is always present; a state of -1 or a null or empty path drops that
	 * condition. Callers read columns 0, 1 and 2 as key_id, sync_state and to_path.
	 */
	private Cursor query(String from, String to, int state) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("device_id");
		sb.append("='");
		sb.append(mDeviceID);
		sb.append("'");
		
		if (state != -1) {
			sb.append(" and ");
			sb.append("sync_state");
			sb.append("=");
			sb.append(state);
		}
		if (!TextUtils.isEmpty(from)) {
			sb.append(" and ");
			sb.append("from_path");
			sb.append("=");
			DbQueryUtils.appendEscapedSQLString(sb, from);
		}
		if (!TextUtils.isEmpty(to)) {
			sb.append(" and ");
			sb.append("to_path");
			sb.append("=");
			DbQueryUtils.appendEscapedSQLString(sb, to);
		}
		
		return mDb.query("sync_file_table", new String [] { "key_id", "sync_state", "to_path" }, sb.toString(), null, null, null, null);
	}

	public boolean clearSyncToPath(String path) {
		boolean result = false;
		if (TextUtils.isEmpty(path)) {
			return result;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("to_path");
		sb.append(" like ");
		// LIKE is used, so % or _ in path act as wildcards and ASCII letters match regardless of
		// case.
		DbQueryUtils.appendEscapedSQLString(sb, path);
		// 查找to_path中相关的条目
		Cursor c = mDb.query("sync_file_table", new String [] { "key_id", "to_path" }, sb.toString(), null, null, null, null);
		if(c == null) {
			return result;
		}
		try {
			// With no matching rows moveToFirst fails and getInt throws inside the try, so result
			// stays false; a failure mid-loop also returns false after earlier rows were already
			// deleted.
			c.moveToFirst();
			do {
				//删除相关的条目
				mDb.delete("sync_file_table", "key_id"+"="+String.valueOf(c.getInt(0)), null);
			} while (c.moveToNext());
			result = true;
		} catch (Exception e) {}
		finally {
			c.close();
		}
		return result;
	}
}
