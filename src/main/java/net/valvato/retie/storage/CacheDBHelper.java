/*
 * Keeps cached responses as key/value text rows in the cache table, and stores serialized objects
 * as Tools.Serialize text in the same rows, so a key holds either kind; getSerializeObject
 * reverses saveSerializeObject.
 */
package net.valvato.retie.storage;

import android.content.ContentValues;
import android.database.Cursor;

import net.valvato.framework.tools.Tools;

/**
 * Response cache over the cache table: the JSON body of a request, or a serialized model, under
 * the request's cache key.
 */
public class CacheDBHelper {

	public static final String TABLE_NAME = "cache";
	public static final String KEY_KEY = "key";
	public static final String KEY_VALUE = "value";

	private final String [] columns = new String[] {KEY_VALUE};
	private static CacheDBHelper dbObj;

	private CacheDBHelper(){

	}

	public static CacheDBHelper getInstance(){
		if(dbObj == null){
			dbObj = new CacheDBHelper();
		}
		return dbObj;
	}

	public boolean save(String key, String value){
		ContentValues values = new ContentValues();
		values.put(KEY_KEY, key);
		values.put(KEY_VALUE, value);
		return (Database.getDatabase().replace(TABLE_NAME, null, values)>0);
	}

	/**
	 * Null when the key is absent.
	 */
	public String get(String key){
		// String.valueOf turns a null key into the text "null", so get(null) looks up that literal
		// key; the limit of "1" reads at most one row.
		Cursor cursor = Database.getDatabase().query(true, TABLE_NAME, columns, KEY_KEY +"=?", new String[]{String.valueOf(key)}, null, null, null, "1");
		String value = null;
		if(cursor.moveToFirst()){
			value=cursor.getString(0);
		}
		cursor.close();
		return value;
	}

	public boolean saveSerializeObject(String key, Object object){
		// A null object is not written and gives false.
		if(object != null){
			return save(key, Tools.Serialize(object));
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public <T> T getSerializeObject(String key){
		String val = get(key);
		// An absent key returns null before Deserialize runs; the cast to T is unchecked, so a
		// wrong type fails only where the caller uses the result.
		if(val == null){
			return null;
		}
		return (T) Tools.Deserialize(val);
	}
}
