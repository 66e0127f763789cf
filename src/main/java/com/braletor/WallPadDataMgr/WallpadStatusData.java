/*
 * Typed accessors over the setting table inherited from wallpaddbmgr, plus a one-time read of the
 * weather table and a device clock setter. Getters and setters go through Get and Set on the
 * shared db handle, so every value is stored as text and the numeric getters parse it back.
 */
package com.braletor.WallPadDataMgr;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class WallpadStatusData extends wallpaddbmgr {
	public WallpadStatusData(Context context) {
		super(context);
	}

	public static class WeatherData {
		public String date;
		public String code;
		public String low;
		public String high;
	}

	/** The weather rows, read once; dates are MMDD. */
	public static class WeatherTable {
		final List<WeatherData> list=new ArrayList<WeatherData>();

		public List<WeatherData> GetWeatherList() {
			return list;
		}
	}

	public AddressSet getAddressMGR() {
		AddressSet addr=new AddressSet();
		addr.IPAddress=Get("ip");
		addr.Dong=Get("dong");
		addr.Ho=Get("ho");
		return addr;
	}

	public String GetServerIP() {
		return Get("server_ip");
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the row is missing (null) or not a
	 * number; the "0" defaults keep a fresh database parseable.
	 */
	public int GetServerPort() {
		return Integer.parseInt(Get("server_port"));
	}

	public String GetManagePCIP() {
		return Get("managepc_ip");
	}

	public int GetManagePCPort() {
		return Integer.parseInt(Get("managepc_port"));
	}

	public int GetElevatorStatus() {
		return Integer.parseInt(Get("elevator_status"));
	}

	public void SetElevatorStatus(int status) {
		// The int is bound through SQL into a TEXT column and read back as its decimal string, so
		// 3 becomes "3".
		Set("elevator_status",status);
	}

	public void SetElevatorCallUpTime() {
		Set("elevator_up_time",System.currentTimeMillis());
	}

	public void SetElevatorCallDnTime() {
		Set("elevator_dn_time",System.currentTimeMillis());
	}

	public void SetEnergyMonData(String data) {
		Set("energy_mon",data);
	}

	public void SetServerVer(String ver) {
		Set("server_ver",ver);
	}

	public String GetWeatherVer() {
		return Get("weather_ver");
	}

	public WeatherTable GetWeatherTableController() {
		WeatherTable table=new WeatherTable();
		// Reads every row with no ordering and no date filter; picking a day is left to the
		// caller.
		try(Cursor c=db.rawQuery("SELECT date, code, low, high FROM weather",null))	{
			while(c.moveToNext())	{
				WeatherData row=new WeatherData();
				row.date=c.getString(0);
				row.code=c.getString(1);
				row.low=c.getString(2);
				row.high=c.getString(3);
				table.list.add(row);
			}
		}
		return table;
	}

	/** Sets the device clock; month counts from 1. */
	public void setSystemTime(int year,int month,int day,int hour,int min,int sec) {
		// GregorianCalendar counts months from 0, hence month-1, so month 12 becomes DECEMBER; the
		// default time zone applies.
		SystemClock.setCurrentTimeMillis(new GregorianCalendar(year,month-1,day,hour,min,sec).getTimeInMillis());
	}
}
