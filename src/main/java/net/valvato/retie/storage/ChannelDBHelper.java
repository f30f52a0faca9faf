package net.valvato.retie.storage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.ChannelItemOld;

/**
 * The channel tabs of the legacy screens, in the order the server sent them.
 */
public class ChannelDBHelper {

	public static final String TABLE_NAME = "channels";
	public static final String KEY_CNID = "cnId";
	public static final String KEY_NAME = "name";

	private final String [] columns = new String[] {KEY_CNID, KEY_NAME};
	private static ChannelDBHelper dbObj;

	private ChannelDBHelper(){

	}

	public static ChannelDBHelper getInstance(){
		if(dbObj == null){
			dbObj = new ChannelDBHelper();
		}
		return dbObj;
	}

	/**
	 * Rows come back in rowid order, the order saveAll wrote them. An empty table gives an empty
	 * list.
	 */
	public ArrayList<ChannelItemOld> getAll(){
		Cursor cursor = Database.getDatabase().query(TABLE_NAME, columns, null, null, null, null, "rowid");
		ArrayList<ChannelItemOld> channels = new ArrayList<ChannelItemOld>();
		while(cursor.moveToNext()){
			channels.add(new ChannelItemOld(Integer.parseInt(cursor.getString(0)), cursor.getString(1)));
		}
		cursor.close();
		return channels;
	}

	/**
	 * A null list stores nothing and returns false.
	 */
	public boolean saveAll(ArrayList<ChannelItemOld> channels){
		if(channels == null){
			return false;
		}
		boolean success = true;
		for(ChannelItemOld channel : channels){
			ContentValues values = new ContentValues();
			values.put(KEY_CNID, channel.getCnId());
			values.put(KEY_NAME, channel.getName());
			success &= (Database.getDatabase().replace(TABLE_NAME, null, values)>0);
		}
		return success;
	}

	public boolean deleteAll(){
		return (Database.getDatabase().delete(TABLE_NAME, null, null)>0);
	}
}
