/*
 * Reads and writes app-wide settings as text pairs in the globalkv table, where the key column is
 * unique, so each save overwrites the previous value. Typed getters and setters wrap save and get,
 * turning numbers and booleans to and from strings. For an absent key, get returns "-1", and each
 * typed getter replaces that with its own default. Objects are kept as serialized strings through
 * Tools. All calls go through Database.getDatabase, so Database.createDB must have run first.
 */
package net.valvato.retie.storage;

import android.content.ContentValues;
import android.database.Cursor;

import net.valvato.framework.tools.Tools;
import net.valvato.retie.model.IndexStartModel;
import net.valvato.retie.model.QQAccountModel;

public class GlobalDBHelper {
    
	public static final String TABLE_NAME = "globalkv";
	public static final String KEY_KEY = "key";
	public static final String KEY_VALUE = "value";
	
	/**
	 * Only the value column is selected, which is why get reads index 0.
	 */
	private final String [] columns = new String[] {KEY_VALUE};
	private static GlobalDBHelper dbObj;
	
	private GlobalDBHelper(){
		
	}
	
	public static GlobalDBHelper getInstance(){
		if(dbObj == null){
			dbObj = new GlobalDBHelper();
		}
		return dbObj;
	}
	
	public boolean save(String key, String value){
		ContentValues values = new ContentValues();
		values.put(KEY_KEY, key);
		values.put(KEY_VALUE, value);
		// replace returns the row id, or -1 on error, so true means the pair was stored.
		return (Database.getDatabase().replace(TABLE_NAME, null, values)>0);
	}
	
	public String get(String key){
		// "-1" marks an absent key, and the typed getters below test for it.
		return get(key,"-1");
	}
	
	public String get(String key, String defaultValue){
		// distinct with limit 1 returns at most one row, and key uniqueness already allows no more
		// than one.
		Cursor cursor = Database.getDatabase().query(true, TABLE_NAME, columns, KEY_KEY +"=?", new String[]{String.valueOf(key)}, null, null, null, "1");
		String value = defaultValue;
		if(cursor.moveToFirst()){
			value=cursor.getString(0);
		}
		cursor.close();
		return value;
	}
	
	public boolean del(String key){
		return (Database.getDatabase().delete(TABLE_NAME, KEY_KEY+"=?", new String[]{String.valueOf(key)})>0);
	}
	
	public int getChannelVersion(){
	    String ret = get("channle_ver");
	    // An absent key parses to -1. Text that is not an integer throws NumberFormatException.
	    return Integer.parseInt(ret);
	}
	
	public boolean saveChannelVersion(int ver){
	    return save("channle_ver",""+ver);
	}
	
	public int getPicMod(){
	    String ret = get("is_auto_pic");
	    int pic = Integer.parseInt(ret);
	    // Absent means 1: with no row, "-1" parses to -1 and becomes 1, while a stored "0" stays
	    // 0.
	    pic = pic==-1?1:pic;
		return pic;
	}
	
	public boolean savePicMod(int val){
	    return save("is_auto_pic",""+val);
	}
	
	public boolean getMessagePush(){
	    String value = get("MESSAGE_PUSH");
	    // With no row, get hands back its own "-1" literal, and string literals are interned, so
	    // == matches and the default becomes "true". A stored value goes to parseBoolean, where
	    // only "true" in any letter case gives true.
	    value = value=="-1"?"true":value;
	    return Boolean.parseBoolean(value);
	}
	
	public boolean saveMessagePush(boolean val){
	    return save("MESSAGE_PUSH",""+val);
	}
	
	public boolean getMessageReplyMe(){
	    String value = get("MESSAGE_REPLY_ME");
        value = value=="-1"?"true":value;
        return Boolean.parseBoolean(value);
	}
	
	public boolean saveMessageReplyMe(boolean val){
	    return save("MESSAGE_REPLY_ME",""+val);
	}
	
	public boolean getMessageDigMe(){
        String value = get("MESSAGE_DIG_ME");
        value = value=="-1"?"true":value;
        return Boolean.parseBoolean(value);
    }
	
	public boolean saveMessageDigMe(boolean val){
	    return save("MESSAGE_DIG_ME",""+val);
	}
	
	public boolean getSoundEnable(){
	    String value = get("sound_enable");
	    value = value=="-1"?"true":value;
	    return Boolean.parseBoolean(value);
	}
	
	public boolean saveSoundEnable(boolean val){
	    return save("sound_enable",""+val);
	}
	
	public boolean getVibrateEnable(){
	    String value = get("vibrate_enable");
	    value = value=="-1"?"true":value;
        return Boolean.parseBoolean(value);
	}
	
	public boolean saveVibrateEnable(boolean val){
	    return save("vibrate_enable",""+val);
	}
	
	
	public int getPushMod(){
		String ret = get("is_push_article");
		int push = Integer.parseInt(ret);
		// Same defaulting as getPicMod: an absent key gives 1.
		push = push==-1?1:push;
		return push;
	}
	
	public boolean savePushMod(int val){
		return save("is_push_article",""+val);
	}
	
	public String getNotifyId(){
		return get("notify_id");
	}
	
	public boolean saveNotifyId(String val){
		return save("notify_id",val);
	}
	
	public long getDownloadID(){
		String ret = get("download_id");
		long id = Long.parseLong(ret);
		// An absent key gives 0 here rather than -1.
		id = id==-1?0:id;
		return id;
	}
	
	public boolean saveDownloadID(long val){
		return save("download_id",""+val);
	}
	
	public String getPollingTimeSlot() {
		return get("polling_time_slot");
	}

	public boolean savePollingTimeSlot(String slot) {
		return save("polling_time_slot", slot);
	}
	
	public String getAuthKey(){
		return get("auth_key");
	}
	
	public boolean saveAuthKey(String key){
		return save("auth_key", key);
	}
	
	/**
	 * A null object writes nothing and returns false.
	 */
	public boolean saveSerializeObject(String key, Object object){
		if(object != null){
			return save(key, Tools.Serialize(object));
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getSerializeObject(String key){
		String val = get(key);
		// An absent key gives null. The cast is unchecked, so a stored object of another type
		// fails only where the caller uses it as T.
		if("-1".equals(val)){
			return null;
		}else{
			return (T) Tools.Deserialize(val);
		}
	}
	
	/**
	 * 临时保存qq登陆信息
	 * */
	public void saveQQAccount(QQAccountModel value) {
		// The result of save is dropped, so the caller cannot tell whether the account was stored.
		saveSerializeObject("qqlogin", value);
	}
	
	/**
	 * 获取临时保存的qq登陆信息
	 * */
	public QQAccountModel getQQAccount() {
		return getSerializeObject("qqlogin");
	}
	
	public boolean saveIndexStartModel(IndexStartModel value){
		return saveSerializeObject("index_model", value);
	}
	
	public IndexStartModel getIndexStartModel(){
		return getSerializeObject("index_model");
	}
	
	/**
	 * 获取保存的IMEI
	 * */
	public String getIMEI(){
		// Defaults to an empty string here, not "-1", so an absent IMEI reads as empty.
		return get("imei","");
	}
	
	public boolean saveIMEI(String imei){
		return save("imei",imei);
	}
	
	/**
	 * 获取保存的UUID
	 * */
	public String getUUID(){
		return get("uuid","");
	}
	
	public boolean saveUUID(String uuid){
		return save("uuid",uuid);
	}
	
	public String getDraft(){
	    return get("draft","");
	}
	
	public boolean saveDraft(String val){
	    return save("draft", val);
	}
	
}
