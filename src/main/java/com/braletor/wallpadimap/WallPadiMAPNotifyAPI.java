/*
 * Sends event and request messages as XML to a building server, a lobby gateway or a management
 * PC, and acts on each reply. Each public request method sets DoWork, chooses the target address
 * and calls SendXMLDoc. When the reply arrives, ProcComplite reads the parsed doc and branches on
 * DoWork; ProcError branches the same way when the request fails. Results go to the local
 * databases through WallpadStatusData, WallpadVistorPicData and WallpadDeviceSet, and to other
 * components as WALLPAD_NOTIFY broadcasts whose KIND extra says what happened. Visitor pictures
 * take two round trips: a request for FTP details, then an upload thread and a completion notice.
 */
package com.braletor.wallpadimap;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.braletor.WallPadDataMgr.WallpadDeviceSet;
import com.braletor.WallPadDataMgr.WallpadStatusData;
import com.braletor.WallPadDataMgr.WallpadVistorPicData;
import com.braletor.WallPadDataMgr.wallpaddbmgr;
import com.braletor.commons.APIErrorCode;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kr.co.icontrols.wallpadsupport.WpadSound;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Only one request is tracked at a time, through DoWork, UploadFilePath and UploadTime. Starting a
 * new request before the last reply has been handled changes how that reply is read.
 */
public class WallPadiMAPNotifyAPI extends WallPadiMAPClient {
	/**
	 * Opens the status database, reads the elevator status, discards the value and closes the
	 * database again.
	 */
	protected void FreeElevatorCall(int Arg1)
	{
		WallpadStatusData wdb=new WallpadStatusData(ctx);
		
		wdb.GetElevatorStatus();
		
		wdb.closeDB();
	}
	
	/** ====================  Member Variables =====================*/
	
	RetProci ElevatorProc;
	/**
	 * Set once in the constructor. Used for every database helper, broadcast and sound this class
	 * creates.
	 */
	Context ctx;
	/**
	 * Path and time of the visitor picture being uploaded. UploadVistorPic sets them, and the FTP
	 * reply handler and VistorUploader read them.
	 */
	String UploadFilePath;
	String UploadTime;
	
	
	/** =====================Constant Variables=======================*/
	
	
	final int NOTIFY_ELEVATOR_UP=8;	
	/**
	 * Values that DoWork takes. The two elevator values are also used as indexes into eventString.
	 */
	final int NOTIFY_ELEVATOR_DN=9;
	final int NOTIFY_DEVICE_BOOTUP=13;
	final int OPEN_LOBBY_DOOR=14;
	final int UPLOAD_VISTOR_PICTURE=15;
	final int UPLOAD_VISTOR_COMPLITE=16;
	final int REQ_GET_SET_SYNC=17;
	final int NOTIFY_DEVICE_MODECHANGED=18;
	final int NOTIFY_GET_METERING=19;
	final int NOTIFY_GET_METERING_MONTH=20;
	
	/**
	 * Indexed by event kind in GetXML. Index 8 is "elevator_up" and index 9 is "elevator_dn",
	 * which match NOTIFY_ELEVATOR_UP and NOTIFY_ELEVATOR_DN. Each entry keeps its double quotes,
	 * so the quotes end up inside the event element.
	 */
	String eventString[]={"\"news_arrival\"","\"box_arrival\"","\"box_delivered\"",
			"\"car_arrival\"","\"epic_completed\"","\"epic_down_fail\"",
			"\"elevator_arrived\"","\"elevator_arrived_up\"","\"elevator_up\"","\"elevator_dn\"",
			"\"elevator_cancel\"","\"elevator_move_info_set\"","\"elevator_move_info_clear\""};
	
	/**
	 * The constructor overwrites these from the stored address. The "NONE" values last only until
	 * then.
	 */
	String myIP="NONE";
	String myDong="NONE";
	String myHo="NONE";
	/**
	 * Built once in the constructor from the IP, dong and ho read at that moment, so a later
	 * address change needs a new instance. Every outgoing message starts with it and must close
	 * the imap element itself.
	 */
	String XMLHeader;
	/**
	 * Holds the kind of the request in flight, and both reply handlers branch on it. It is -1
	 * until the first request, and no branch matches -1.
	 */
	int DoWork=-1;	
	public APIErrorCode ErrorCode;
	public iMAP_RET_DATA imapSync;
	
	/** ================ Constructors =====================*/
	
	public WallPadiMAPNotifyAPI(Context context){
		// The context is set on the parent before the address and server settings are read.
		super.setContext(context);
		WallpadStatusData wdb=new WallpadStatusData(context);
		ErrorCode=new APIErrorCode();
		wallpaddbmgr.AddressSet myaddr=wdb.getAddressMGR();
		myDong=myaddr.Dong;
		myIP=myaddr.IPAddress;
		myHo=myaddr.Ho;
		// The server address and port stored in the database become the default target.
		// OpenLobbyDoor and ModeChanged change the target to other hosts.
		SetServerIPConfig(wdb.GetServerIP(),wdb.GetServerPort());
		wdb.closeDB();
		// The sender attribute joins the dong and ho numbers with Korean unit suffixes, for
		// example dong 101 and ho 1203 give "101동 1203호".
		XMLHeader="<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<imap ver = \"1.0\" address = \""+myIP+"\" sender = \""+myDong+"동 "+myHo+"호\">\r\n";		
		ctx=context;
		imapSync=new iMAP_RET_DATA();
	}
	
	/**====================Public Callable Methods=========================*/

	public void SetServerIPcfg(String SvrIP,int SvrPort)	{
		// Only stores the fields. CallElevator, Send_Device_BootUP, GetEnergyUsage and
		// GetEnergyUsageMonth pass these fields back to SetServerIPConfig before each send.
		// ReqGetSet and UploadVistorPic send without resetting the target.
		ServerIP=SvrIP;
		this.SvrPort=SvrPort;
	}
	
	/**
	 * Receives ProcSuccess or ProcError once the elevator reply has been read. If it is null,
	 * elevator replies are ignored.
	 */
	public void SetElevatorRetCtr(RetProci ctr)	{
		ElevatorProc=ctr;
	}
	
	/**
	 * EventKind must lie in 0..12, the bounds of eventString. CallElevator passes 8 or 9.
	 */
	private String GetXML(int EventKind)	{
		return XMLHeader+"<service type = \"request\" name= \"event_notify\">\r\n<event> "+eventString[EventKind]+" </event>\r\n</service>\r\n </imap>";		
	}
	
	/**
	 * Runs when a reply has arrived. Each request kind reads its own elements from doc. DoWork is
	 * copied once so that every check in this call sees the same kind. An exception in any branch
	 * is logged by the outer catch.
	 */
	@Override
	protected void ProcComplite() {
		NodeList nodes;
		
		String tmp;
		
		WallpadStatusData wdb;
		
		int i;
		int tmpwork;
		try
		{
			tmpwork=DoWork;
			if(tmpwork==NOTIFY_ELEVATOR_UP || tmpwork==NOTIFY_ELEVATOR_DN)
			{
				// Success needs a listener, a parsed doc and a "result" attribute on service equal
				// to "ok" in any case. A null doc gives no callback at all. A missing or different
				// result calls ProcError.
				if(ElevatorProc!=null)
				{					
					if(doc!=null)
					{
						SetItem("service");
						tmp=GetAttributeVal(0,"result");
						if(tmp!=null)
						{
							if(tmp.equalsIgnoreCase("ok"))
							{
								wdb=new WallpadStatusData(ctx);	
								
								if(tmpwork==NOTIFY_ELEVATOR_UP)
								{
									// The status works as a bit set: an up call sets bit 1 and a
									// down call sets bit 2. A stored 0 becomes 1 after an up call,
									// and then 3 after a down call.
									wdb.SetElevatorStatus(wdb.GetElevatorStatus()|1);
									wdb.SetElevatorCallUpTime();
								}
								else
								{
									wdb.SetElevatorStatus(wdb.GetElevatorStatus()|2);
									wdb.SetElevatorCallDnTime();
								}
								
								wdb.closeDB();
								
								ElevatorProc.ProcSuccess();
							}
							else
								ElevatorProc.ProcError();
						}
						else
							ElevatorProc.ProcError();
					}
				}
			}
			else if(tmpwork==NOTIFY_GET_METERING)
			{
				// Each reading starts as "0", so any attribute missing from the reply is broadcast
				// as "0".
				String Yday="0";
				String ElectUsed="0";
				String HotwaterUsed="0";
				String CarbonUsed="0";
				String EnergyRead="0";
				String GasUsed="0";
				String WaterUsed="0";
				String EnergyUsed="0";
				String CarbonRead="0";
				String ElectRead="0";
				String GasRead="0";
				String WaterRead="0";
				String HotwaterRead="0";

				// Values from the valuelist element being scanned. They carry over to the next
				// element if that element lacks an attribute.
				String tmpDay="0";
				String tmpElectUsed="0";
				String tmpHotwaterUsed="0";
				String tmpCarbonUsed="0";
				String tmpEnergyRead="0";
				String tmpGasUsed="0";
				String tmpWaterUsed="0";
				String tmpEnergyUsed="0";
				String tmpCarbonRead="0";
				String tmpElectRead="0";
				String tmpGasRead="0";
				String tmpWaterRead="0";
				String tmpHotwaterRead="0";

				if(doc==null)
					return;

				// Each valuelist is one day. Day numbers are compared as integers, so days 3, 5
				// and 4 keep day 5. A tie with the kept day does not replace it. A day that is not
				// numeric throws, which stops the scan but still broadcasts what was kept.
				nodes=doc.getElementsByTagName("valuelist");

				NamedNodeMap attrmap;
				Node attrnode;
				
				try
				{
					for(i=0;i<nodes.getLength();i++)	{
						attrmap=nodes.item(i).getAttributes();
						for(int j=0;j<attrmap.getLength();j++){
							attrnode=attrmap.item(j);
							if(attrnode.getNodeName().equalsIgnoreCase("day"))
								tmpDay=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("elect_read"))
								tmpElectRead=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("gas_read"))
								tmpGasRead=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("water_read"))
								tmpWaterRead=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("hotwater_read"))
								tmpHotwaterRead=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("energy_read"))
								tmpEnergyRead=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("carbon_read"))
								tmpCarbonRead=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("elect_used"))
								tmpElectUsed=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("gas_used"))
								tmpGasUsed=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("water_used"))
								tmpWaterUsed=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("hotwater_used"))
								tmpHotwaterUsed=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("energy_used"))
								tmpEnergyUsed=attrnode.getNodeValue();
							else if(attrnode.getNodeName().equalsIgnoreCase("carbon_used"))
								tmpCarbonUsed=attrnode.getNodeValue();
						}
						// keep the values of the latest day
						if(Integer.parseInt(Yday)<Integer.parseInt(tmpDay))
						{
							Yday=tmpDay;
							ElectUsed=tmpElectUsed;
							HotwaterUsed=tmpHotwaterUsed;
							CarbonUsed=tmpCarbonUsed;
							EnergyRead=tmpEnergyRead;
							GasUsed=tmpGasUsed;
							WaterUsed=tmpWaterUsed;
							EnergyUsed=tmpEnergyUsed;
							CarbonRead=tmpCarbonRead;
							ElectRead=tmpElectRead;
							GasRead=tmpGasRead;
							WaterRead=tmpWaterRead;
							HotwaterRead=tmpHotwaterRead;
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Sent even when parsing failed part way, with the last kept values or the "0"
				// defaults.
				Intent it=new Intent();
				it.setAction("WALLPAD_NOTIFY");
				it.putExtra("KIND",1030);
				// Thirteen values in a fixed order separated by semicolons: day, then the six used
				// values (electricity, water, gas, hot water, energy, carbon), then the six
				// readings (electricity, gas, water, hot water, energy, carbon). The order of
				// water and gas differs between the two groups.
				it.putExtra("NOTICONTENT",Yday+";"+ElectUsed+";"+WaterUsed+";"+GasUsed+";"+HotwaterUsed+";"+EnergyUsed+";"+CarbonUsed+";"+ElectRead+";"+GasRead+";"+WaterRead+";"+HotwaterRead+";"+EnergyRead+";"+CarbonRead);				
				ctx.sendBroadcast(it);
			}
			else if(tmpwork==NOTIFY_GET_METERING_MONTH)	{
				String ElectUsed,HotwaterUsed,CarbonUsed,EnergyRead,GasUsed,WaterUsed,Month,EnergyUsed,CarbonRead,ElectRead,GasRead,WaterRead,HotwaterRead;
				if(doc==null)
					return;
				// The yearly reply is read from the first valuelist only. Other valuelists are
				// ignored.
				ElectUsed=HotwaterUsed=CarbonUsed=EnergyRead=GasUsed=WaterUsed=Month=EnergyUsed=CarbonRead=ElectRead=GasRead=WaterRead=HotwaterRead="0";	
				nodes=doc.getElementsByTagName("valuelist");

				try
				{
					// If there is no valuelist, item(0) is null and the exception is caught, so
					// the record stored below is all "0".
					NamedNodeMap attrmap=nodes.item(0).getAttributes();
					for(i=0;i<attrmap.getLength();i++)	{
						Node attrnode=attrmap.item(i);					
						if(attrnode.getNodeName().equalsIgnoreCase("month"))
							Month=attrnode.getNodeValue();											
						else if(attrnode.getNodeName().equalsIgnoreCase("elect_read"))
							ElectRead=attrnode.getNodeValue();
						else if(attrnode.getNodeName().equalsIgnoreCase("gas_read"))
							GasRead=attrnode.getNodeValue();
						else if(attrnode.getNodeName().equalsIgnoreCase("water_read"))
							WaterRead=attrnode.getNodeValue();
						else if(attrnode.getNodeName().equalsIgnoreCase("hotwater_read"))
							HotwaterRead=attrnode.getNodeValue();
						else if(attrnode.getNodeName().equalsIgnoreCase("energy_read"))
							EnergyRead=attrnode.getNodeValue();
						else if(attrnode.getNodeName().equalsIgnoreCase("carbon_read"))
							CarbonRead=attrnode.getNodeValue();
						else if(attrnode.getNodeName().equalsIgnoreCase("elect_used"))
							ElectUsed=attrnode.getNodeValue();
						else if(attrnode.getNodeName().equalsIgnoreCase("gas_used"))
							GasUsed=attrnode.getNodeValue();
						else if(attrnode.getNodeName().equalsIgnoreCase("water_used"))
							WaterUsed=attrnode.getNodeValue();
						else if(attrnode.getNodeName().equalsIgnoreCase("hotwater_used"))
							HotwaterUsed=attrnode.getNodeValue();
						else if(attrnode.getNodeName().equalsIgnoreCase("energy_used"))
							EnergyUsed=attrnode.getNodeValue();
						else if(attrnode.getNodeName().equalsIgnoreCase("carbon_used"))
							CarbonUsed=attrnode.getNodeValue();											
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				String MonUseData=Month+";"+ElectUsed+";"+WaterUsed+";"+GasUsed+";"+HotwaterUsed+";"+EnergyUsed+";"+CarbonUsed+";"+ElectRead+";"+GasRead+";"+WaterRead+";"+HotwaterRead+";"+EnergyRead+";"+CarbonRead;
				WallpadStatusData wpdb=new WallpadStatusData(ctx);
				// Stored with the same field order as the daily broadcast, with month in place of
				// day.
				wpdb.SetEnergyMonData(MonUseData);
				wpdb.closeDB();		
			}
			else if(tmpwork==NOTIFY_DEVICE_BOOTUP)
			{		
				int SetTimeReq=0;
				String ServerVer="1.0";

				if(doc==null)
					return;

				// The reply must carry numeric date and time attributes. A missing or non-numeric
				// one throws, which skips all of the weather and version handling below.
				SetItem("date");
				String year=GetAttributeVal(0,"year");
				String month=GetAttributeVal(0,"month");
				String date=GetAttributeVal(0,"date");
				
				int Myear= Integer.parseInt(year);
				int Mmonth= Integer.parseInt(month);
				int Mdate=Integer.parseInt(date);
				
				SetItem("time");
				String hour=GetAttributeVal(0,"hour");
				String min=GetAttributeVal(0,"min");
				String sec=GetAttributeVal(0,"sec");
				
				int Mhour=Integer.parseInt(hour);
				int Mmin=Integer.parseInt(min);
				int Msec=Integer.parseInt(sec);
				
				Calendar oldTime=new GregorianCalendar();
				// The current time is taken before the fields are replaced. Milliseconds are not
				// reset, so the comparison covers whole seconds only. For example, server 10:00:07
				// against local 10:00:00 gives 7000 ms, which is over 5000, so the clock is set.
				long beforeTime=oldTime.getTimeInMillis();
				oldTime.set(Calendar.YEAR,Myear);
				oldTime.set(Calendar.MONTH,Mmonth-1);
				oldTime.set(Calendar.DAY_OF_MONTH,Mdate);
				oldTime.set(Calendar.HOUR_OF_DAY,Mhour);	
				oldTime.set(Calendar.MINUTE,Mmin);
				oldTime.set(Calendar.SECOND,Msec);
				long afterTime=oldTime.getTimeInMillis();
				wdb=new WallpadStatusData(ctx);
				if(Math.abs(afterTime-beforeTime)>5000)
				{
					SetTimeReq=1;
					// Gets the 1-based month. The Calendar above needed Mmonth-1.
					wdb.setSystemTime(Myear,Mmonth,Mdate,Mhour,Mmin,Msec);
					Intent it=new Intent();
					it.setAction("WALLPAD_NOTIFY");
					it.putExtra("KIND",1025);
					ctx.sendBroadcast(it);
				}

				// The stored weather version is split on ':' and its first field on '.'. The date
				// check needs at least four dot parts and three colon parts, and reads month and
				// day from parts 1 and 2.
				String WeatherVer=wdb.GetWeatherVer();

				String WeatherVal[]=WeatherVer.split(":");
				String DateVal[]=WeatherVal[0].split("[.]");
				if(DateVal.length<4||WeatherVal.length<3)
				{
					wdb.closeDB();
					return;
				}
				// If the stored weather date is not the server's date, the stored forecast list is
				// searched for an entry whose date is "MMDD". For example, month 3 and day 7 give
				// "0307", and each matching entry is broadcast.
				if(Integer.parseInt(DateVal[1])!=Mmonth||Integer.parseInt(DateVal[2])!=Mdate)
				{
					WallpadStatusData.WeatherTable weatherDB=wdb.GetWeatherTableController();
					if(weatherDB.GetWeatherList().size()>0)
					{
						String tmpDate=String.format("%02d%02d", Mmonth,Mdate);
						for(i=0;i<weatherDB.GetWeatherList().size();i++)
						{								
							if(weatherDB.GetWeatherList().get(i).date.equals(tmpDate))
							{
								
								Intent it=new Intent();
								it.setAction("WALLPAD_NOTIFY");
								it.putExtra("KIND",1015);
								it.putExtra("NOTICONTENT",weatherDB.GetWeatherList().get(i).code+":"+weatherDB.GetWeatherList().get(i).low+":"+weatherDB.GetWeatherList().get(i).high);
								ctx.sendBroadcast(it);
							}
						}
					}					
				}
				else
				{
					try
					{
						Intent it=new Intent();
						it.setAction("WALLPAD_NOTIFY");
						it.putExtra("KIND",1015);
						// Same day: fields 3, 6 and 7 of the stored string are sent as
						// code:low:high. A string shorter than eight fields throws here, the error
						// is logged and nothing is sent.
						it.putExtra("NOTICONTENT",WeatherVal[3]+":"+WeatherVal[6]+":"+WeatherVal[7]);
						ctx.sendBroadcast(it);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				wdb.closeDB();
				
				try
				{							
					// Any failure in this version block is swallowed silently. The time and weather
					// work above has already happened. A reply without ver_server counts as 1.0.
					nodes=doc.getDocumentElement().getElementsByTagName("ver_server");
					// The version is stored even when the reply has no ver_server element, in
					// which case ServerVer stays "1.0". trimquotation strips the quotes that the
					// element may carry.
					if(nodes!=null)
					{
						if(nodes.getLength()>0)
							ServerVer=trimquotation(nodes.item(0).getFirstChild().getNodeValue());
						Log.d("bootup","Bootup replay versionInfo : "+ServerVer);
						wdb=new WallpadStatusData(ctx);	
						wdb.SetServerVer(ServerVer);
						wdb.closeDB();
						
						WallpadDeviceSet wdvb=new WallpadDeviceSet(ctx);
						boolean isNewDanjiServer=wdvb.GetNewDanjiServer();
						wdvb.closeDB();
						
						// A device set for the new server that gets version 1.0, or a device set
						// for the old server that gets a version containing "2.", produces a 1301
						// broadcast. The method then returns without the 1021 broadcast.
						if((isNewDanjiServer && ServerVer.equalsIgnoreCase("1.0"))||(!isNewDanjiServer && ServerVer.indexOf("2.")>=0))
						{
							Intent it=new Intent();
							it.setAction("WALLPAD_NOTIFY");
							it.putExtra("KIND",1301);
							ctx.sendBroadcast(it);
							return;
						}
						
						// 1021 is sent only when the clock was changed above and the versions
						// agree. The 1025 broadcast for the clock change has already gone out.
						if(SetTimeReq==1)
						{
							Intent it=new Intent();
							it.setAction("WALLPAD_NOTIFY");
							it.putExtra("KIND",1021);
							ctx.sendBroadcast(it);
						}
					}
				}
				catch(Exception e)
				{
					
				}
			}	
			else if(tmpwork==OPEN_LOBBY_DOOR)
			{			
				String tmpresult;

				SetItem("service");
				tmpresult=GetAttributeVal(0,"result");
				Intent it=new Intent();
				it.setAction("WALLPAD_NOTIFY");

				// The success sound and 1044 only happen on an "ok" result. Any other value, or none,
				// sends 1043, which ProcError also sends when the request fails.
				if("ok".equalsIgnoreCase(tmpresult))
				{	
					it.putExtra("KIND",1044);
					WpadSound sndmgr=new WpadSound(ctx);
					sndmgr.Play(14);
				}
				else
					it.putExtra("KIND",1043);				

				ctx.sendBroadcast(it);
			}	
			else if(tmpwork==UPLOAD_VISTOR_PICTURE)
			{			
				String user;
				String passwd;
				String path;

				// The reply gives FTP credentials and a target, and these are saved against the
				// current picture. The path value is also given to the uploader as its host
				// argument.
				SetItem("ftp_info");
				user=GetAttributeVal(0,"user");
				passwd=GetAttributeVal(0,"passwd");
				path=GetAttributeVal(0,"path");

				WallpadVistorPicData wdp=new WallpadVistorPicData(ctx);
				wdp.UpdateFTPInfo(UploadFilePath,UploadTime, user,passwd,path);
				wdp.closeDB();
				// The uploader runs as its own thread. Its callbacks read UploadFilePath and
				// UploadTime when they run, not when the thread starts.
				VistorUploader vtuploader=new VistorUploader(ctx,path,user,passwd,UploadFilePath);
				vtuploader.start();		
			}
			else if(tmpwork==UPLOAD_VISTOR_COMPLITE)
			{
				// nothing to do
			}
			else if(tmpwork==REQ_GET_SET_SYNC)
			{
				String timestring;
				int year,month,date,hour,min,sec;
				try
				{
					SetItem("setting");
					timestring=GetAttributeVal(0,"value");
					// The value must be at least 14 digits in the form yyyyMMddHHmmss. For
					// example, characters 4-5 "07" give month 7, and Calendar receives 6. Shorter
					// or non-numeric text throws and is only logged.
					year=Integer.parseInt(timestring.substring(0,4));
					month=Integer.parseInt(timestring.substring(4,6));
					date=Integer.parseInt(timestring.substring(6,8));
					hour=Integer.parseInt(timestring.substring(8,10));
					min=Integer.parseInt(timestring.substring(10,12));
					sec=Integer.parseInt(timestring.substring(12,14));

					Calendar oldTime=new GregorianCalendar();
					long beforeTime=oldTime.getTimeInMillis();
					oldTime.set(Calendar.YEAR,year);
					oldTime.set(Calendar.MONTH,month-1);
					oldTime.set(Calendar.DAY_OF_MONTH,date);
					oldTime.set(Calendar.HOUR_OF_DAY,hour);	
					oldTime.set(Calendar.MINUTE,min);
					oldTime.set(Calendar.SECOND,sec);
					long afterTime=oldTime.getTimeInMillis();
					// As in the bootup case, the clock is changed only when the difference is over
					// 5000 ms. Two broadcasts follow, 1021 and then 1025.
					if(Math.abs(afterTime-beforeTime)>5000)
					{
						wdb=new WallpadStatusData(ctx);
						wdb.setSystemTime(year,month,date,hour,min,sec);
						wdb.closeDB();
						Intent it=new Intent();
						it.setAction("WALLPAD_NOTIFY");
						it.putExtra("KIND",1021);
						ctx.sendBroadcast(it);
						Intent it2=new Intent();
						it2.setAction("WALLPAD_NOTIFY");
						it2.putExtra("KIND",1025);
						ctx.sendBroadcast(it2);
					}

				}
				catch(Exception e)
				{
					Log.d("WApi","Exception e "+e);
					e.printStackTrace();
				}									
			}
			else if(tmpwork==NOTIFY_DEVICE_MODECHANGED)
			{
			
			}
		}
		catch(Exception e)
		{
			Log.d("WApi","Exception e "+e);
			e.printStackTrace();
		}			
	
	}
	
	/**
	 * Failure handling for elevator, bootup and lobby requests only. Other request kinds fail
	 * without any notice.
	 */
	@Override
	protected void ProcError()
	{
		int tmpwork;
		Intent it;
		tmpwork=DoWork;
		if(tmpwork==NOTIFY_ELEVATOR_UP||tmpwork==NOTIFY_ELEVATOR_DN)
		{
			if(ElevatorProc!=null){
				ElevatorProc.ProcError();
			}
		}
		else if(tmpwork==NOTIFY_DEVICE_BOOTUP)
		{						
			Intent itnotice=new Intent();
			itnotice.setAction("WALLPAD_NOTIFY");
			itnotice.putExtra("KIND",1010);
			ctx.sendBroadcast(itnotice);
		}	
		else if(tmpwork==OPEN_LOBBY_DOOR)
		{
			it=new Intent();
			it.setAction("WALLPAD_NOTIFY");
			it.putExtra("KIND",1043);		
			ctx.sendBroadcast(it);
		}
	}	

	/**
	 * Direction 0 means down, and any other value means up. The 1048 broadcast goes out right
	 * after sending, before any reply, so it does not say whether the call succeeded.
	 */
	public void CallElevator(byte direction)
	{	
		String XMLDoc;
		
		if(direction==0)
			DoWork=NOTIFY_ELEVATOR_DN;
		else
			DoWork=NOTIFY_ELEVATOR_UP;
		// Resets the target to the stored server, because OpenLobbyDoor or ModeChanged may have
		// pointed it elsewhere.
		SetServerIPConfig(ServerIP,SvrPort);
		XMLDoc=GetXML(DoWork);
		SendXMLDoc(XMLDoc,true);
		Intent itnotice=new Intent();
		itnotice.setAction("WALLPAD_NOTIFY");	
		itnotice.putExtra("KIND",1048);
		ctx.sendBroadcast(itnotice);
	}

	public void UploadVistorPic(int DestOfVistor ,String filepath ,String timestring,boolean ReUpload)
	{
		// DestOfVistor indexes this array: DEST_LOBBY (0) gives "lobby" and DEST_DOOR (1) gives
		// "home". Any other value throws, and the exception is only logged.
		String VistorCallerPlace[]={"lobby","home"};
		String path[];
		String uploadxml;
		try
		{
			path=filepath.split("/");
			uploadxml=XMLHeader+"<service type = \"request\" name= \"visitor_access_info\">\r\n    <visitor_info dong= \""+myDong+"\" ho= \""+myHo+"\" distinct= \""+VistorCallerPlace[DestOfVistor]+"\"  time= \""+timestring+"\" filename = \"";
			// Only the last segment of the path is sent. For example, "/a/b/pic.jpg" gives
			// "pic.jpg".
			uploadxml=uploadxml+path[path.length-1]+"\" message= \"null\"/>\r\n</service>\r\n</imap>";
			DoWork=UPLOAD_VISTOR_PICTURE;					
			WallpadVistorPicData wdp=new WallpadVistorPicData(ctx);
			// A first upload inserts a record with "NONE" for the user, password and path, which
			// the FTP reply fills in later. Both paths set status 1, and a failed upload sets
			// status 2.
			if(!ReUpload)
			{
				wdp.InsertPicInfo(timestring, "NONE","NONE", "NONE", filepath,VistorCallerPlace[DestOfVistor]);
				wdp.StatusUpdate(1, filepath, timestring);
			}
			else
				wdp.StatusUpdate(1, filepath, timestring);
			wdp.closeDB();

			// UploadFilePath and UploadTime key the FTP info update and the VistorUploader
			// callbacks. A second upload started before those finish overwrites them.
			UploadFilePath=filepath;
			UploadTime=timestring;
			SendXMLDoc(uploadxml,true);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void OpenLobbyDoor()	{
		String XMLDoc=XMLHeader+"<service type=\"request\" name=\"lobby_open\"/> \r\n</imap>";
		DoWork=OPEN_LOBBY_DOOR;
		//존 게이트웨이(x.x.0.99)로 전송
		String[] ipaddrs=myIP.split("[.]");
		SetServerIPConfig(ipaddrs[0]+"."+ipaddrs[1]+".0.99",SvrPort);
		SendXMLDoc(XMLDoc,true);
	}
	public void OpenLobbyDoor(String lobbyGw)	{
		String XMLDoc=XMLHeader+"<service type=\"request\" name=\"lobby_open\"/> \r\n</imap>";
		DoWork=OPEN_LOBBY_DOOR;
		// The target stays on this gateway afterwards, until another method resets it.
		SetServerIPConfig(lobbyGw,SvrPort);
		SendXMLDoc(XMLDoc,true);	
	}
	/**
	 * Sent to whatever target was set last, without resetting it. The reply is handled by the
	 * REQ_GET_SET_SYNC branch, which reads a 14-digit datetime.
	 */
	public void ReqGetSet()	{
		String XMLDoc=XMLHeader+"<service type=\"request\" name=\"get_setup_info\"> " +
				"\r\n   <guidemap devtype=\"homedev\" count=\"1\">\r\n" +
				"       <variable>\"datetime\"</variable>\r\n   </guidemap>\r\n</service>\r\n" +
				"</imap>";
		DoWork=REQ_GET_SET_SYNC;
		SendXMLDoc(XMLDoc,true);
	}
	
	/**
	 * The app and setting versions are wrapped in quotes, and the server version is not. ver_bsp
	 * is the platform build display string.
	 */
	private String Make_Device_Bootup_XML(String appver,String settingver,String serverver) {
			StringBuilder builder=new StringBuilder();
			
			builder.append(XMLHeader);
			builder.append("<service type=\"request\" name=\"device_bootup\" dev_type=\"homedev\">\r\n");
			builder.append("<ver_bsp>  \""+Build.DISPLAY+"\" </ver_bsp>\r\n");
			builder.append("<ver_app>  \""+appver+"\" </ver_app>\r\n");
			builder.append("<ver_setting>  \""+settingver+"\" </ver_setting>\r\n");
			builder.append("<ver_server>"+serverver+"</ver_server>\r\n");
			builder.append("</service>\r\n</imap>");
			return builder.toString();
	}
	
	public void Send_Device_BootUP(String appver,String settingver,String serverver)
	{
		String XMLDoc;
		// Null or empty values are replaced with defaults, so the message never has an empty
		// version element.
		if(appver==null||appver.equalsIgnoreCase(""))
			appver="0000.00.00";
		if(settingver==null||settingver.equalsIgnoreCase(""))
			settingver="0000.00.00";
		if(serverver==null||serverver.equalsIgnoreCase(""))
			serverver="1.0";
		XMLDoc=Make_Device_Bootup_XML(appver,settingver,serverver);
		
		DoWork=NOTIFY_DEVICE_BOOTUP;	
		
		SetServerIPConfig(ServerIP,SvrPort);
		SendXMLDoc(XMLDoc,true);
	}
	
	
	public void ModeChanged(String mode){
		String XMLDoc;
		
		XMLDoc=XMLHeader+"<service type = \"request\" name= \"mode_changed\">\r\n    <new_mode> \""+mode+"\" </new_mode>\r\n</service>\r\n</imap>\r\n";
		
		DoWork=NOTIFY_DEVICE_MODECHANGED;
		WallpadStatusData wdt=new WallpadStatusData(ctx);
		// Mode changes go to the management PC address and port from the status database. The
		// reply branch does nothing.
		SetServerIPConfig(wdt.GetManagePCIP(),wdt.GetManagePCPort());
		wdt.closeDB();
		SendXMLDoc(XMLDoc,true);
				
	}
	
	public void GetEnergyUsage(){
		String XMLDoc;
		// The year and month of yesterday are requested. Calendar months are 0-based, so 1 is
		// added. On the first of a month this asks for the previous month, and on January 1 for
		// December of the previous year.
		GregorianCalendar yesterday=new GregorianCalendar();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		int Y=yesterday.get(Calendar.YEAR);
		int M=yesterday.get(Calendar.MONTH);		
		XMLDoc=XMLHeader
				+"<service type = \"request\" name= \"get_ems_metering\">\r\n"
				+"    <guidemap distinguish = \"month\" elect = \"yes\" gas = \"yes\" water = \"yes\" hotwater = \"yes\" energy = \"yes\" carbon=\"yes\" support_ems=\"no\">\r\n"				
				+"    <datelist year = \""+Y+"\" month = \""+(M+1)+"\" />\r\n"				
				+"</guidemap>\r\n"
				+"</service>\r\n"
				+"</imap>\r\n";
		DoWork=NOTIFY_GET_METERING;
		SetServerIPConfig(ServerIP,SvrPort);
		SendXMLDoc(XMLDoc,true);	
	}
	
	public void GetEnergyUsageMonth(){
		String XMLDoc;
		GregorianCalendar lastMonth=new GregorianCalendar();
		// Asks for the whole year that contained last month, with month 0. In January this is the
		// previous year.
		lastMonth.add(Calendar.MONTH,-1);	
		
		int Y=lastMonth.get(Calendar.YEAR);
		XMLDoc=XMLHeader
				+"<service type = \"request\" name= \"get_ems_metering\">\r\n"
				+"    <guidemap distinguish = \"year\" elect = \"yes\" gas = \"yes\" water = \"yes\" hotwater = \"yes\" energy = \"yes\" carbon=\"yes\" support_ems=\"no\">\r\n"				
				+"    <datelist year = \""+Y+"\" month = \"0\" />\r\n"				
				+"</guidemap>\r\n"
				+"</service>\r\n"
				+"</imap>\r\n";
		DoWork=NOTIFY_GET_METERING_MONTH;
		SetServerIPConfig(ServerIP,SvrPort);
		SendXMLDoc(XMLDoc,true);	
	}
	
	/**
	 * Values for the DestOfVistor argument of UploadVistorPic.
	 */
	public static final int DEST_LOBBY=0;
	public static final int DEST_DOOR=1;
	/**=============================Internal Classes===============================*/
	
	public static class iMAP_RET_DATA{
		public String TargetIP;
		public String RETVAL;
		public String XML;
	}
	
	
	/**
	 * Handles the upload result for one picture. Both callbacks open their own database helper and
	 * close it before returning.
	 */
	class VistorUploader extends WallPadFTPUploader{
		
		public VistorUploader(Context context,String IP,String id,String passwd,String filepath) {
			super(context,IP,id,passwd,filepath);
		}
		
		/**
		 * Uses the outer UploadFilePath and UploadTime rather than the constructor arguments, so
		 * these must still match the upload that started this uploader.
		 */
		@Override
		protected void ProcUploadFail() {			
			// Status 2 marks the picture's record as failed. The record stays, so it can be sent
			// again with ReUpload.
			WallpadVistorPicData wpd=new WallpadVistorPicData(ctx);
			wpd.StatusUpdate(2, UploadFilePath, UploadTime);
			wpd.closeDB();			
		}

		@Override
		protected void ProcUploadSuccess() {
			WallpadVistorPicData wdp=new WallpadVistorPicData(ctx);
			try
			{
				// Reads the stored record for the picture. Element 3 fills the distinct attribute,
				// which matches the place value stored by InsertPicInfo. A missing record throws
				// and is caught below.
				String data[]=wdp.GetVistorPicData(UploadFilePath, UploadTime);
				
				String uploadxml=XMLHeader+
						"    <service type = \"notice\" name= \"visitor_upload_complete\">\r\n" +
						"    <upload_info status=\"success\" dong=\""+myDong+"\" ho=\""+myHo+"\" distinct= \""+data[3]+"\"  time= \""+UploadTime+"\" filename = \""; 
				String path[]=UploadFilePath.split("/");
				uploadxml=uploadxml+path[path.length-1]+"\"  message = \"null\" />\r\n</service>\r\n </imap>";								
				// The record is deleted before the notice is sent, so a failed notice is not
				// retried from the database.
				wdp.DeletePic(UploadFilePath, UploadTime);
				wdp.closeDB();
				// The reply to this notice falls into an empty branch. Changing DoWork here also
				// affects any other request still waiting for a reply.
				DoWork=UPLOAD_VISTOR_COMPLITE;			
				SendXMLDoc(uploadxml,false);					
			}
			catch(Exception e)
			{
				wdp.closeDB();
				Log.e("WallPadiMAPNotifyAPI","[ProcUploadSuccess] Exception Error");
				e.printStackTrace();
			}
		}
	}	
}
