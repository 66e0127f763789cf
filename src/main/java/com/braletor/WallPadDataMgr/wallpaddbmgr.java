/*
 * SQLite helper under all the WallPadDataMgr classes. Each instance opens wallpad.db for writing
 * in its constructor and keeps the handle in db for Get and Set. The tables and default setting
 * rows are created only when the file is first made, and later instances share that file.
 */
package com.braletor.WallPadDataMgr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The wallpad's database: the setting table holds named values (address, servers, statuses,
 * versions), beside the weather and visitor picture tables.
 */
public class wallpaddbmgr extends SQLiteOpenHelper {
	/**
	 * Flat name/value pairs, read two at a time by onCreate, so the length must stay even.
	 */
	static final String[] DEFAULTS={"ip","0.0.0.0","dong","0","ho","0","server_ip","0.0.0.0","server_port","0",
			"managepc_ip","0.0.0.0","managepc_port","0","elevator_status","0","weather_ver","","new_danji_server","0"};

	public static class AddressSet {
		public String IPAddress;
		public String Dong;
		public String Ho;
	}

	protected SQLiteDatabase db;

	public wallpaddbmgr(Context context) {
		super(context,"wallpad.db",null,1);
		// Opening the database here runs onCreate on the first construction, so the tables exist
		// before any Get or Set.
		db=getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE setting (name TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE weather (date TEXT, code TEXT, low TEXT, high TEXT)");
		db.execSQL("CREATE TABLE visitor_pic (filepath TEXT, time TEXT, status INTEGER, place TEXT, user TEXT, passwd TEXT, path TEXT)");
		for(int i=0;i<DEFAULTS.length;i+=2)
			db.execSQL("INSERT INTO setting VALUES (?,?)",new Object[]{DEFAULTS[i],DEFAULTS[i+1]});
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
	}

	public void closeDB() {
		close();
	}

	protected String Get(String name) {
		try(Cursor c=db.rawQuery("SELECT value FROM setting WHERE name=?",new String[]{name}))	{
			return c.moveToFirst()?c.getString(0):null;
		}
	}

	/**
	 * INSERT OR REPLACE on the primary key name, so Set both adds and overwrites. The value is
	 * bound as given, for example a long time stamp.
	 */
	protected void Set(String name,Object value) {
		db.execSQL("INSERT OR REPLACE INTO setting VALUES (?,?)",new Object[]{name,value});
	}
}
