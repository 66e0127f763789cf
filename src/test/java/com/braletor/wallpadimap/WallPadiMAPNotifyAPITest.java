package com.braletor.wallpadimap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.braletor.WallPadDataMgr.WallpadVistorPicData;
import com.braletor.WallPadDataMgr.wallpaddbmgr;

import imapserver.ImapServerStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

/** The jobs through WallPadiMAPNotifyAPI against the iMAP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WallPadiMAPNotifyAPITest {
	static ImapServerStandIn server;
	static File pictures;
	final Context ctx=RuntimeEnvironment.getApplication();
	/** Each WALLPAD_NOTIFY as KIND, or KIND:NOTICONTENT. */
	final List<String> notices=new CopyOnWriteArrayList<String>();
	final BlockingQueue<String> results=new LinkedBlockingQueue<String>();
	WallPadiMAPNotifyAPI api;

	@BeforeClass
	public static void startServer() throws Exception {
		pictures=Files.createTempDirectory("pictures").toFile();
		// Port 0 lets the system pick a free port, which getPort reads back for the setting rows.
		server=new ImapServerStandIn(0,pictures.getPath());
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Before
	public void setUp() {
		server.result="ok";
		server.version="1.0";
		server.clockOffset=0;
		// Hands out the real FTP password, so uploads succeed unless a test changes it.
		server.ftpPasswd=ImapServerStandIn.FTP_USER;
		server.received.clear();
		row("ip","127.0.0.5");
		row("dong","101");
		row("ho","202");
		row("server_ip","127.0.0.1");
		row("server_port",server.getPort());
		row("managepc_ip","127.0.0.2");
		row("managepc_port",server.getPort());
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,Intent it) {
				String content=it.getStringExtra("NOTICONTENT");
				notices.add(it.getIntExtra("KIND",0)+(content==null?"":":"+content));
			}
		},new IntentFilter("WALLPAD_NOTIFY"),Context.RECEIVER_NOT_EXPORTED);
		api=new WallPadiMAPNotifyAPI(ctx);
		api.SetElevatorRetCtr(new RetProci() {
			public void ProcSuccess() {
				results.add("success");
			}

			public void ProcError() {
				results.add("error");
			}
		});
	}

	void row(String name,Object value) {
		wallpaddbmgr db=new wallpaddbmgr(ctx);
		db.getWritableDatabase().execSQL("INSERT OR REPLACE INTO setting VALUES (?,?)",new Object[]{name,value});
		db.closeDB();
	}

	String setting(String name) {
		wallpaddbmgr db=new wallpaddbmgr(ctx);
		try(Cursor c=db.getReadableDatabase().rawQuery("SELECT value FROM setting WHERE name=?",new String[]{name}))	{
			return c.moveToFirst()?c.getString(0):null;
		}
		finally	{
			db.closeDB();
		}
	}

	/**
	 * Up to 500 rounds of 20 ms, about 10 s, idling the main looper each round so pending
	 * broadcasts are delivered. The test fails if the condition still doesn't hold.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for(int i=0;i<500&&!done.getAsBoolean();i++)	{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no answer in 10 s",done.getAsBoolean());
	}

	/**
	 * Substring match over the logged requests, which have whitespace squeezed to single spaces
	 * and begin with the address each request arrived at.
	 */
	boolean received(String what) {
		return server.received.stream().anyMatch(r->r.contains(what));
	}

	/**
	 * Binds a free port and closes it at once, giving a port that normally refuses connections,
	 * for the no-server cases.
	 */
	static int closedPort() throws Exception {
		try(ServerSocket socket=new ServerSocket(0))	{
			return socket.getLocalPort();
		}
	}

	@Test
	public void elevatorCallStoresStatusBits() throws Exception {
		api.CallElevator((byte)1);
		assertEquals("success",results.poll(10,TimeUnit.SECONDS));
		// elevator_status acts as bit flags. It is expected to read 1 after CallElevator(1) and 3
		// after a following CallElevator(0), so the down call adds bit 2.
		assertEquals("1",setting("elevator_status"));
		api.CallElevator((byte)0);
		assertEquals("success",results.poll(10,TimeUnit.SECONDS));
		assertEquals("3",setting("elevator_status"));
		assertTrue(received("127.0.0.1 event_notify: <service type = \"request\" name= \"event_notify\"> <event> \"elevator_dn\""));
		assertTrue(setting("elevator_up_time")!=null&&setting("elevator_dn_time")!=null);
		// Both calls are expected to broadcast 1048, one each, in order.
		await(()->notices.equals(List.of("1048","1048")));
	}

	@Test
	public void elevatorCallFailsOnOtherResultOrNoServer() throws Exception {
		server.result="busy";
		api.CallElevator((byte)1);
		assertEquals("error",results.poll(10,TimeUnit.SECONDS));
		// Later calls go to a port with no listener, so the no-server path reports error too. The
		// status stays at its default 0 because no call succeeded.
		api.SetServerIPcfg("127.0.0.1",closedPort());
		api.CallElevator((byte)0);
		assertEquals("error",results.poll(10,TimeUnit.SECONDS));
		assertEquals("0",setting("elevator_status"));
	}

	@Test
	public void lobbyDoorOpensAtZoneGatewayOrGivenGateway() throws Exception {
		api.OpenLobbyDoor();
		await(()->notices.contains("1044"));
		assertTrue(received("127.0.0.99 lobby_open"));
		api.OpenLobbyDoor("127.0.0.3");
		await(()->notices.equals(List.of("1044","1044")));
		assertTrue(received("127.0.0.3 lobby_open"));
		// Each successful opening plays sound 14 once, as seen in the WpadSound log; a failure
		// logs no sound.
		assertEquals(2,ShadowLog.getLogsForTag("WpadSound").stream().filter(l->l.msg.equals("play sound 14")).count());
	}

	@Test
	public void lobbyDoorFailsOnOtherResultOrNoServer() throws Exception {
		server.result="denied";
		api.OpenLobbyDoor();
		await(()->notices.contains("1043"));
		api.SetServerIPcfg("127.0.0.1",closedPort());
		api.OpenLobbyDoor("127.0.0.1");
		await(()->notices.equals(List.of("1043","1043")));
		assertTrue(ShadowLog.getLogsForTag("WpadSound").isEmpty());
	}

	@Test
	public void timeSyncSetsClockThatIsOff() throws Exception {
		server.clockOffset=3600;
		api.ReqGetSet();
		// An hour's offset counts as off, and the expected notices are 1021 followed by 1025.
		await(()->notices.equals(List.of("1021","1025")));
		// the device clock now reads the server's
		assertTrue(Math.abs(ShadowSystem.currentTimeMillis()-server.now().getTimeInMillis())<2000);
	}

	@Test
	public void bootupSetsClockWeatherAndServerVersion() throws Exception {
		// With today's weather_ver, the boot-up is expected to broadcast 1025, then the weather
		// from that row as 1015:SUNNY:-3:5, then 1021.
		server.clockOffset=60;
		server.version="1.5";
		row("weather_ver",String.format("%tY.%<tm.%<td.06:x:x:SUNNY:x:x:-3:5",server.now()));
		api.Send_Device_BootUP("1.2","3.4",null);
		await(()->notices.contains("1021"));
		assertEquals(List.of("1025","1015:SUNNY:-3:5","1021"),notices);
		assertEquals("1.5",setting("server_ver"));
		assertTrue(received("device_bootup: <service type=\"request\" name=\"device_bootup\" dev_type=\"homedev\"> <ver_bsp>"));
		notices.clear();
		// a stored weather version of another day gives way to today's rows of the weather table
		row("weather_ver","2000.00.00.06:x:x:SUNNY:x:x:-3:5");
		wallpaddbmgr db=new wallpaddbmgr(ctx);
		// Adds today's date as MMDD plus a row for 0000; only today's row is expected to show, as
		// 1015:RAIN:1:7.
		db.getWritableDatabase().execSQL("INSERT INTO weather VALUES (?,'RAIN',1,7), ('0000','SNOW',-9,-2)",new Object[]{String.format("%tm%<td",server.now())});
		db.closeDB();
		api.Send_Device_BootUP("1.2","3.4","1.5");
		await(()->notices.contains("1021"));
		assertEquals(List.of("1025","1015:RAIN:1:7","1021"),notices);
	}

	@Test
	public void bootupReportsNoServerAndServerOfOtherDanjiType() throws Exception {
		api.SetServerIPcfg("127.0.0.1",closedPort());
		// The first boot-up, with null versions, hits a closed port and is expected to give only
		// 1010.
		api.Send_Device_BootUP(null,null,null);
		await(()->notices.contains("1010"));
		api.SetServerIPcfg("127.0.0.1",server.getPort());
		server.clockOffset=60;
		// With new_danji_server still at its default 0, a 2.0 server counts as the other type and
		// gives 1301 after 1025.
		server.version="2.0";
		row("weather_ver","2000.00.00.06:x:x:SUNNY:x:x:-3:5");
		api.Send_Device_BootUP(null,null,null);
		await(()->notices.contains("1301"));
		assertEquals(List.of("1010","1025","1301"),notices);
		// With the flag at 1, the 1.0 server now counts as the other type; only notices 3 and 4
		// are checked.
		row("new_danji_server","1");
		server.version="1.0";
		api.Send_Device_BootUP(null,null,null);
		await(()->notices.size()==5);
		assertEquals(List.of("1025","1301"),notices.subList(3,5));
	}

	@Test
	public void modeChangeGoesToManagementPC() throws Exception {
		api.ModeChanged("away");
		await(()->received("127.0.0.2 mode_changed: <service type = \"request\" name= \"mode_changed\"> <new_mode> \"away\" </new_mode>"));
	}

	@Test
	public void dailyEnergyGivesLatestDay() throws Exception {
		api.GetEnergyUsage();
		await(()->!notices.isEmpty());
		assertEquals(List.of("1030:15;11;13;12;14;15;16;511;612;713;814;915;1016"),notices);
		assertTrue(received("distinguish = \"month\""));
	}

	@Test
	public void yearlyEnergyStoresFirstMonth() throws Exception {
		api.GetEnergyUsageMonth();
		await(()->setting("energy_mon")!=null);
		assertEquals("11;310;330;320;340;350;360;5100;6200;7300;8400;9500;10600",setting("energy_mon"));
	}

	File picture(String name) throws Exception {
		File file=new File(Files.createTempDirectory("camera").toFile(),name);
		Files.write(file.toPath(),new byte[]{1,2,3});
		return file;
	}

	@Test
	public void visitorPictureGoesUpByFTP() throws Exception {
		File file=picture("visitor1.jpg");
		api.UploadVistorPic(WallPadiMAPNotifyAPI.DEST_DOOR,file.getPath(),"20261215120000",false);
		await(()->received("visitor_upload_complete"));
		// DEST_DOOR is expected to report distinct home, and DEST_LOBBY lobby in the next test.
		assertTrue(received("visitor_upload_complete\"> <upload_info status=\"success\" dong=\"101\" ho=\"202\" distinct= \"home\" time= \"20261215120000\" filename = \"visitor1.jpg\""));
		assertTrue(new File(pictures,"visitor1.jpg").exists());
		WallpadVistorPicData data=new WallpadVistorPicData(ctx);
		// The row is gone after a successful upload.
		assertNull(data.GetVistorPicData(file.getPath(),"20261215120000"));
		data.closeDB();
	}

	@Test
	public void refusedUploadKeepsRowForReUpload() throws Exception {
		File file=picture("visitor2.jpg");
		// ftp_info now hands out a wrong password, so the login fails. The row is expected to
		// reach status 2 with no file stored.
		server.ftpPasswd="wrong";
		api.UploadVistorPic(WallPadiMAPNotifyAPI.DEST_LOBBY,file.getPath(),"20261215130000",false);
		await(()->{
			WallpadVistorPicData data=new WallpadVistorPicData(ctx);
			String[] row=data.GetVistorPicData(file.getPath(),"20261215130000");
			data.closeDB();
			return row[2].equals("2");
		});
		assertFalse(new File(pictures,"visitor2.jpg").exists());
		server.ftpPasswd=ImapServerStandIn.FTP_USER;
		// The last argument is true for the retry of the kept row; this time the real password is
		// handed out and the file arrives.
		api.UploadVistorPic(WallPadiMAPNotifyAPI.DEST_LOBBY,file.getPath(),"20261215130000",true);
		await(()->received("<upload_info status=\"success\" dong=\"101\" ho=\"202\" distinct= \"lobby\" time= \"20261215130000\" filename = \"visitor2.jpg\""));
		assertTrue(new File(pictures,"visitor2.jpg").exists());
	}
}
