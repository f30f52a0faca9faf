/*
 * Keeps key-value text pairs in the log table and dumps them to the Android log. save writes a
 * pair, get reads one key, del removes a key and printAll prints every row. The table has no key
 * column, so each save adds a row. get then returns the value of one matching row, or "-1" when
 * none exists. del removes every row with that key.
 */
package net.valvato.retie.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

public class LogDBHelper {
    
	public static final String TABLE_NAME = "log";
	public static final String KEY_KEY = "key";
	public static final String KEY_VALUE = "value";
	
	private final String [] columns = new String[] {KEY_VALUE};
	private static LogDBHelper dbObj;
	
	private LogDBHelper(){
		
	}
	
	public static LogDBHelper getInstance(){
		if(dbObj == null){
			dbObj = new LogDBHelper();
		}
		return dbObj;
	}
	
	public boolean save(String key, String value){
		ContentValues values = new ContentValues();
		values.put(KEY_KEY, key);
		values.put(KEY_VALUE, value);
		return (Database.getDatabase().replace(TABLE_NAME, null, values)>0);
	}
	
	public String get(String key){
		Cursor cursor = Database.getDatabase().query(true, TABLE_NAME, columns, KEY_KEY +"=?", new String[]{String.valueOf(key)}, null, null, null, "1");
		String value = "-1";
		if(cursor.moveToFirst()){
			value=cursor.getString(0);
		}
		cursor.close();
		return value;
	}
	
	public boolean del(String key){
		return (Database.getDatabase().delete(TABLE_NAME, KEY_KEY+"=?", new String[]{String.valueOf(key)})>0);
	}
	
	public void printAll(){
	    Cursor cursor = Database.getDatabase().query(TABLE_NAME, new String[]{KEY_KEY, KEY_VALUE}, null, null, null, null, null);
	    // The cursor starts before the first row, so moveToNext visits every row, including the
	    // first. An empty table logs nothing.
	    while(cursor.moveToNext()){
	        Log.e("---dbg1---", "key["+cursor.getString(0)+"]  value["+cursor.getString(1)+"]");
	    }
	    cursor.close();
	}
	
}
