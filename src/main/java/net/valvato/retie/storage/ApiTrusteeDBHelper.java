/*
 * Queues requests that could not be sent in the apitrustee table and reads them back for delivery:
 * insertValue appends a row, selectAll groups every row by operation into one JSON object, and
 * deleteUpTo removes rows up to a dataId once they are handled. The lazily created single instance
 * holds no state of its own, and each call goes through Database.getDatabase().
 */
package net.valvato.retie.storage;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests that failed to send, kept in the apitrustee table until a flush delivers them.
 */
public class ApiTrusteeDBHelper {

	public static final String TABLE_NAME = "apitrustee";
	public static final String KEY_DATA_ID = "dataId";
	public static final String KEY_OPERATION = "operation";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_FLAG = "flag";
	public static final String KEY_EXTRA = "extra";

	private final String [] columns = new String[] {KEY_DATA_ID, KEY_OPERATION, KEY_CONTENT, KEY_FLAG, KEY_EXTRA};
	private static ApiTrusteeDBHelper dbObj;

	private ApiTrusteeDBHelper(){

	}

	public static ApiTrusteeDBHelper getInstance(){
		if(dbObj == null){
			dbObj = new ApiTrusteeDBHelper();
		}
		return dbObj;
	}

	public boolean insertValue(String operation, String content, int flag, String extra){
		ContentValues values = new ContentValues();
		values.put(KEY_OPERATION, operation);
		values.put(KEY_CONTENT, content);
		values.put(KEY_FLAG, flag);
		values.put(KEY_EXTRA, extra);
		// insert returns the new row id, or -1 on failure, so true means a row was written.
		return (Database.getDatabase().insert(TABLE_NAME, null, values)>0);
	}

	public int getCount(){
		// Only the id column is fetched, since just the row count is needed.
		Cursor cursor = Database.getDatabase().query(TABLE_NAME, new String[]{KEY_DATA_ID}, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Every row, grouped by operation in insertion order:
	 * {"article":[{"dataId":1,"content":"101","flag":"1","extra":null}], ...}. Null when the table
	 * is empty.
	 */
	public JSONObject selectAll() throws JSONException{
		Cursor cursor = Database.getDatabase().query(TABLE_NAME, columns, null, null, null, null, KEY_DATA_ID);
		JSONObject all = null;
		while(cursor.moveToNext()){
			if(all == null){
				all = new JSONObject();
			}
			JSONObject item = new JSONObject();
			item.put(KEY_DATA_ID, cursor.getInt(0));
			item.put(KEY_CONTENT, cursor.getString(2));
			// flag is stored as an int but read back as a string, so it shows in the JSON as "1",
			// not 1.
			item.put(KEY_FLAG, cursor.getString(3));
			// A missing extra becomes JSONObject.NULL so that the key is still written; putting a
			// Java null would drop the key.
			item.put(KEY_EXTRA, cursor.isNull(4) ? JSONObject.NULL : cursor.getString(4));
			JSONArray items = all.optJSONArray(cursor.getString(1));
			if(items == null){
				items = new JSONArray();
				all.put(cursor.getString(1), items);
			}
			items.put(item);
		}
		cursor.close();
		return all;
	}

	public boolean deleteAll(){
		// Returns false when the table was already empty, because zero rows were deleted.
		return (Database.getDatabase().delete(TABLE_NAME, null, null)>0);
	}

	/**
	 * Deletes every row whose dataId is at most the given id, so passing the highest id seen in
	 * selectAll clears that batch and keeps rows added since; for example, deleteUpTo(5) keeps row
	 * 6.
	 */
	public boolean deleteUpTo(int dataId){
		return (Database.getDatabase().delete(TABLE_NAME, KEY_DATA_ID + "<=?", new String[]{String.valueOf(dataId)})>0);
	}
}
