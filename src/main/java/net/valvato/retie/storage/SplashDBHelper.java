/*
 * Stores the current splash entry in the splash table and reads it back as an UpdateSplashModel.
 * save clears the table before writing, so one row remains after a successful save. getSplashModel
 * builds the model from the first row by rowid. Writes are serialized on a per-instance lock, but
 * reads are not.
 */
package net.valvato.retie.storage;

import android.content.ContentValues;
import android.database.Cursor;

import net.valvato.retie.model.UpdateSplashModel;

public class SplashDBHelper {
    
    public static final String TABLE_NAME = "splash";
    public static final String KEY_SPLASH_ID = "splashId";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_SPLASH_URL = "splashUrl";
    public static final String KEY_BEGIN = "begin";
    public static final String KEY_END = "end";
    
    
    private final String [] columns = new String[] {KEY_SPLASH_ID, KEY_TITLE, KEY_SUBTITLE, KEY_SPLASH_URL, KEY_BEGIN, KEY_END};
    private static SplashDBHelper dbObj;
    private byte[] lock = new byte[1];
    
    private SplashDBHelper(){
        
    }
    
    public static SplashDBHelper getInstance(){
        if(dbObj == null){
            dbObj = new SplashDBHelper();
        }
        return dbObj;
    }
    
    public boolean save(UpdateSplashModel update){
        synchronized (lock) {
            boolean success = false;
            // A null update returns false and leaves the stored entry untouched.
            if(update != null){
                //先清除以前的引导页
                Database.getDatabase().delete(TABLE_NAME, null, null);
                //存储新引导页信息
                ContentValues values = new ContentValues();
                values.put(KEY_SPLASH_ID, update.getSplashId());
                values.put(KEY_TITLE, update.getTitle());
                values.put(KEY_SUBTITLE, update.getSubtitle());
                values.put(KEY_SPLASH_URL, update.getSplashUrl());
                values.put(KEY_BEGIN, update.getBegin());
                values.put(KEY_END, update.getEnd());
                // The delete and the insert run as separate statements. If the insert fails, the
                // table is left empty and getSplashModel returns null.
                success = (Database.getDatabase().replace(TABLE_NAME, null, values)>0);
            }
            return success;
        }
    }
    
    public UpdateSplashModel getSplashModel(){
        // Ordering by rowid makes the first row the oldest insert; after a save there is only one
        // row.
        Cursor cursor = Database.getDatabase().query(TABLE_NAME, columns, null, null, null, null, "rowid", null);
        // 列顺序：splashId, title, subtitle, splashUrl, begin, end
        UpdateSplashModel update = null;
        // With no row, the result stays null.
        if (cursor.moveToFirst()) {
            // splashId, begin and end are parsed as ints from their VARCHAR columns. Non-numeric
            // or null text throws NumberFormatException.
            update = new UpdateSplashModel(
                    Integer.parseInt(cursor.getString(0)), 
                    cursor.getString(1), 
                    cursor.getString(2), 
                    cursor.getString(3), 
                    Integer.parseInt(cursor.getString(4)), 
                    Integer.parseInt(cursor.getString(5)));
        }
        cursor.close();
        return update;
    }
    
    
}
