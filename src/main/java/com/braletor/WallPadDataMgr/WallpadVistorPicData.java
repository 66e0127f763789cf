/*
 * Keeps one visitor_pic row per picture, keyed by file path plus capture time through the shared
 * KEY clause. A picture is inserted at status 0 with its FTP details, and StatusUpdate and
 * UpdateFTPInfo change it later. DeletePic removes it.
 */
package com.braletor.WallPadDataMgr;

import android.content.Context;
import android.database.Cursor;

/** Visitor pictures waiting for upload: status 1 is being sent, 2 failed. */
public class WallpadVistorPicData extends wallpaddbmgr {
	/**
	 * Starts with a space so it can be appended right after the table name.
	 */
	static final String KEY=" WHERE filepath=? AND time=?";

	public WallpadVistorPicData(Context context) {
		super(context);
	}

	public void InsertPicInfo(String time,String user,String passwd,String path,String filepath,String distinct) {
		// Arguments are bound in column order (filepath, time, status 0, place, user, passwd,
		// path), so distinct lands in the place column.
		db.execSQL("INSERT INTO visitor_pic VALUES (?,?,0,?,?,?,?)",new Object[]{filepath,time,distinct,user,passwd,path});
	}

	public void StatusUpdate(int status,String filepath,String time) {
		db.execSQL("UPDATE visitor_pic SET status=?"+KEY,new Object[]{status,filepath,time});
	}

	public void UpdateFTPInfo(String filepath,String time,String user,String passwd,String path) {
		db.execSQL("UPDATE visitor_pic SET user=?, passwd=?, path=?"+KEY,new Object[]{user,passwd,path,filepath,time});
	}

	/** The row as filepath, time, status, distinct, user, passwd, path; null if there is none. */
	public String[] GetVistorPicData(String filepath,String time) {
		try(Cursor c=db.rawQuery("SELECT * FROM visitor_pic"+KEY,new String[]{filepath,time}))	{
			if(!c.moveToFirst())
				return null;
			String[] row=new String[c.getColumnCount()];
			for(int i=0;i<row.length;i++)
				row[i]=c.getString(i);
			return row;
		}
	}

	public void DeletePic(String filepath,String time) {
		db.execSQL("DELETE FROM visitor_pic"+KEY,new Object[]{filepath,time});
	}
}
