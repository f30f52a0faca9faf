/*
 * Opens one shared SQLite file through a lazily created singleton helper and hands its writable
 * connection to the table helper classes via getDatabase. The constructor opens the database at
 * once. On a fresh install, onCreate builds the seven tables. When DATABASE_VERSION is raised,
 * onUpgrade runs instead. An upgrade keeps the globalkv rows by renaming that table aside,
 * dropping and recreating the tables, then copying the rows back. The other dropped tables start
 * empty. createDB must run before any helper calls getDatabase, because the static instance and
 * connection are only set there.
 */
package net.valvato.retie.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 存储到全局变量表(globalkv)中的部分参数：
 * 
1、channle_ver:当前客户端相应的频道版本号
2、is_push_article:新文章推送设置
3、polling_time_slot:当前轮询的时间间隔
4、auth_key：通信秘钥
5、MESSAGE_PUSH:消息提醒
6、MESSAGE_REPLY_ME:评论我的提醒
7、MESSAGE_DIG_ME:赞我的提醒
8、is_auto_pic：是否自动下载图片
9、qqlogin:qq账号信息(序列化保存)
10、notify_id:通知ID
11、sound_enable:系统通知是否声音提示
12、vibrate_enable:系统通知是否震动提示
13、index_model:首页模型
 */
public class Database extends SQLiteOpenHelper{

    public static final String DB_NAME = "dz.db";
    
    /**
     * Raising this number makes the next open call onUpgrade. That discards the rows of every
     * table except globalkv and the log table.
     */
    private static final int DATABASE_VERSION = 13;
    /**
     * Shared by every helper class through getDatabase. mInstance is set once by createDB, and mDB
     * holds the open writable connection.
     */
    private static Database mInstance = null;
    private static SQLiteDatabase mDB = null;
    
    /**
     * getWritableDatabase here creates or upgrades the file before the constructor returns, so all
     * schema work happens during the first createDB call.
     */
    private Database(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        mDB = super.getWritableDatabase();
    }
    
    /**
     * Returns the single helper, building it on the first call. The context passed on later calls
     * is not used.
     */
    public static Database createDB(Context context){
        if(mInstance == null){
            mInstance = new Database(context);
        }
        return mInstance;
    }

    /**
     * Also called from onUpgrade after the tables are dropped. Each CREATE uses IF NOT EXISTS, so
     * the log table, which is not dropped, is left as it is.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //保存各种信息
        initGlobalDB(db);
        //保存频道信息
        initChannelDB(db);
        //保存首页缓存的数据
        initCacheDB(db);
        //启动引导页
        initSplashDB(db);
        // 下载路径表
        initDownloadDB(db);
        // 托管api语句保存
        initApiTrusteeDB(db);
        // 临时log数据表
        initLogDB(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going from version 12 to 13 takes this path. The rename must come first, because
        // removeTables drops globalkv but not the _temp copy. The copy-back must come after
        // onCreate, so that globalkv exists again to receive the rows.
        if(oldVersion < newVersion){
            //先将全局变量表保存，重建表后恢复
            moveGlobalDB(db);
            removeTables(db);
            onCreate(db);
            recoverGlobalDB(db);
        }
    }
    
    /**
     * The key column is the primary key, so GlobalDBHelper.save's REPLACE overwrites an existing
     * key instead of adding a second row.
     */
    private void initGlobalDB(SQLiteDatabase db){
        StringBuilder sBuilder = new StringBuilder(200);
        sBuilder.append("CREATE TABLE IF NOT EXISTS ")
                .append(GlobalDBHelper.TABLE_NAME)
                .append(" (")
                .append(GlobalDBHelper.KEY_KEY).append(" VARCHAR primary key,")
                .append(GlobalDBHelper.KEY_VALUE).append(" VARCHAR)");
        db.execSQL(sBuilder.toString());
    }
    
    private void initChannelDB(SQLiteDatabase db){
        StringBuilder sBuilder = new StringBuilder(200);
        sBuilder.append("CREATE TABLE IF NOT EXISTS ")
                .append("channels")
                .append(" (")
                .append("cnId").append(" VARCHAR primary key,")
                .append("name").append(" VARCHAR,")
                .append("cType").append(" VARCHAR)");
        db.execSQL(sBuilder.toString());
    }
    
    private void initCacheDB(SQLiteDatabase db){
        StringBuilder sBuilder = new StringBuilder(200);
        sBuilder.append("CREATE TABLE IF NOT EXISTS ")
                .append("cache")
                .append(" (")
                .append("key").append(" VARCHAR primary key,")
                .append("value").append(" TEXT)");
        db.execSQL(sBuilder.toString());
    }
    
    private void initSplashDB(SQLiteDatabase db){
        StringBuilder sBuilder = new StringBuilder(200);
        sBuilder.append("CREATE TABLE IF NOT EXISTS ")
                .append(SplashDBHelper.TABLE_NAME)
                .append(" (")
                .append(SplashDBHelper.KEY_SPLASH_ID).append(" VARCHAR primary key,")
                .append(SplashDBHelper.KEY_TITLE).append(" VARCHAR,")
                .append(SplashDBHelper.KEY_SUBTITLE).append(" VARCHAR,")
                .append(SplashDBHelper.KEY_SPLASH_URL).append(" VARCHAR,")
                .append(SplashDBHelper.KEY_BEGIN).append(" VARCHAR,")
                .append(SplashDBHelper.KEY_END).append(" VARCHAR)");
        db.execSQL(sBuilder.toString());
    }
    
    /**
     * No column is a key, so a REPLACE never matches an existing row. Each insert adds a new row,
     * even for a filename already present.
     */
    private void initDownloadDB(SQLiteDatabase db){
        StringBuilder sBuilder = new StringBuilder(200);
        sBuilder.append("CREATE TABLE IF NOT EXISTS ")
                .append(DownloadDBHelper.TABLE_NAME)
                .append(" (")
                .append(DownloadDBHelper.KEY_FILENAME).append(" VARCHAR,")
                .append(DownloadDBHelper.KEY_TIMESTAMP).append(" VARCHAR,")// 系统时间
                .append(DownloadDBHelper.KEY_SIZE).append(" VARCHAR)");
        db.execSQL(sBuilder.toString());
    }
    
    /**
     * SQLite fills dataId itself, and with AUTOINCREMENT an id is not reused after its row is
     * deleted.
     */
    private void initApiTrusteeDB(SQLiteDatabase db){
        StringBuilder sBuilder = new StringBuilder(200);
        sBuilder.append("CREATE TABLE IF NOT EXISTS ")
                .append("apitrustee")
                .append(" (dataId integer primary KEY AUTOINCREMENT,")
                .append("operation").append(" VARCHAR,")
                .append("content").append(" VARCHAR,")
                .append("flag").append(" VARCHAR,")
                .append("extra").append(" VARCHAR)");
        db.execSQL(sBuilder.toString());
    }
    
    /**
     * Like download, this table has no key column, so every LogDBHelper.save call adds a row.
     */
    private void initLogDB(SQLiteDatabase db){
        StringBuilder sBuilder = new StringBuilder(200);
        sBuilder.append("CREATE TABLE IF NOT EXISTS ")
                .append(LogDBHelper.TABLE_NAME)
                .append(" (")
                .append(LogDBHelper.KEY_KEY).append(" VARCHAR,")
                .append(LogDBHelper.KEY_VALUE).append(" VARCHAR)");
        db.execSQL(sBuilder.toString());
    }
    
    /**
     * The log table is not listed here, so its rows survive an upgrade.
     */
    private void removeTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS "+GlobalDBHelper.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+"channels");
        db.execSQL("DROP TABLE IF EXISTS "+"cache");
        db.execSQL("DROP TABLE IF EXISTS "+SplashDBHelper.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+DownloadDBHelper.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+"apitrustee");
    }
    
	/**
	 * Requires globalkv to exist, since ALTER TABLE RENAME fails on a missing table. The renamed
	 * copy is not in removeTables' list, so it survives the drop.
	 */
	private void moveGlobalDB(SQLiteDatabase db) {
		StringBuilder sBuilder = new StringBuilder(200);
		sBuilder.append("ALTER TABLE ").append(GlobalDBHelper.TABLE_NAME)
				.append(" RENAME TO ").append(GlobalDBHelper.TABLE_NAME)
				.append("_temp;");
		db.execSQL(sBuilder.toString());
	}
    
	private void recoverGlobalDB(SQLiteDatabase db) {
		// The trailing semicolon ends the SELECT and DROP statements this name is appended to.
		String tab = GlobalDBHelper.TABLE_NAME+"_temp;";
		Cursor cursor = db.rawQuery("SELECT * FROM " + tab, null);
		// An empty table makes moveToFirst return false. Nothing is then inserted, but the temp
		// table is still dropped.
		if (cursor.moveToFirst()) {
			do {
				ContentValues cv = new ContentValues();
				cv.put(GlobalDBHelper.KEY_KEY, cursor.getString(cursor
						.getColumnIndex(GlobalDBHelper.KEY_KEY)));
				cv.put(GlobalDBHelper.KEY_VALUE, cursor.getString(cursor
						.getColumnIndex(GlobalDBHelper.KEY_VALUE)));
				// The freshly created globalkv is empty and the copied keys were unique, so these
				// inserts meet no key conflicts.
				db.insert(GlobalDBHelper.TABLE_NAME, null, cv);
			} while (cursor.moveToNext());
		}

		cursor.close();

		db.execSQL("DROP table if exists " + tab);
	}
	
	/**
	 * Reopens through the singleton when the connection was closed. createDB must have run first,
	 * or mInstance is null here.
	 */
	protected static SQLiteDatabase getDatabase(){
	    if(mDB == null || !mDB.isOpen()){
            mDB = mInstance.getWritableDatabase();
        }
	    return mDB;
	}
}
