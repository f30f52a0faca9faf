/*
 * Records downloaded files with their size and the time they were recorded, then reads sizes back
 * one file at a time or summed over all rows. A lazily created single instance serializes insert,
 * single-file lookup and delete-all on its lock array. The total-size scan runs outside that lock.
 * All access goes through Database.getDatabase, so Database.createDB must have run first.
 */
package net.valvato.retie.storage;

import android.content.ContentValues;
import android.database.Cursor;

import net.valvato.framework.tools.DEBUG;

public class DownloadDBHelper {
    public static final String TABLE_NAME = "download";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_SIZE = "size";
    
    private final String [] columns = new String[] {KEY_FILENAME, KEY_TIMESTAMP, KEY_SIZE};
    private final String [] sizeColumns = new String[] {KEY_SIZE};
    private static DownloadDBHelper dbObj;
    
    /**
     * Any object works as a monitor. This one belongs to the instance, so it guards only calls
     * made on the singleton.
     */
    private byte[] lock = new byte[1];
    
    private DownloadDBHelper(){
        
    }
    
    public static DownloadDBHelper getInstance(){
        if(dbObj == null){
            dbObj = new DownloadDBHelper();
        }
        return dbObj;
    }
    
    public boolean insertValue(String key, long value){
        
        synchronized (lock) {
            ContentValues values = new ContentValues();
            values.put(KEY_FILENAME, key);
            // Stored as milliseconds since the epoch, taken at the moment the row is written.
            values.put(KEY_TIMESTAMP, System.currentTimeMillis());
            values.put(KEY_SIZE, value);
            // replace returns the new row id, or -1 on error, so true means a row was written.
            return (Database.getDatabase().replace(TABLE_NAME, null, values)>0);
        }
    }
    
    public long getSize(String file){
        synchronized(lock){
            Cursor cursor = Database.getDatabase().query(true, TABLE_NAME, columns, KEY_FILENAME +"=?", new String[]{String.valueOf(file)}, null, null, null, "1");
            long value = 0;
            if(cursor.moveToFirst()){
                // Index 2 is size, the third entry of columns. A file with no row yields 0.
                value=cursor.getLong(2);
            }
            cursor.close();
            return value;
        }
        
    }
    
    /**
     * Sums the size column over every row, including repeated rows for one filename. An empty
     * table gives 0.
     */
    public long getTotalSize() {
        long size=0;
        int rowCount = 0;
        Cursor cursor = queryTheCursor();

        cursor.getCount();

        long startTime=System.currentTimeMillis();
        if (cursor.moveToFirst()) {
                int iRowNum = 0;
                do {
                        // Column 0 is size, the only column queryTheCursor selects.
                        size += cursor.getLong(0);
                    iRowNum++;
                } while (cursor.moveToNext());
                rowCount = iRowNum;
        }
        DEBUG.i("查询时间：" + (System.currentTimeMillis() - startTime) + "ms  大小:" + size + " bytes    "+rowCount+"条");
        cursor.close();
        return size;
    }
    
    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryTheCursor() {
        Cursor c = Database.getDatabase()
                        .query(false, TABLE_NAME, sizeColumns, null, null, null,
                                        null, null, null);
        return c;
       }
    
    public boolean deleteAll(){
        synchronized (lock) {
            return (Database.getDatabase().delete(TABLE_NAME, null, null)>0);
        }
    }
    
}
