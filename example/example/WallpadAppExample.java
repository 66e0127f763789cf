/*
 * Example: the wallpad app's part, run under Robolectric (its Android host here) against the iMAP
 * server stand-in; not part of the test run (see README). It writes the rows that the wallpad's
 * setup would, prints each WALLPAD_NOTIFY and makes each job's call in turn, waiting for its
 * answer before the next, as DoWork is one field. System properties: imap.host (127.0.0.1),
 * imap.port (9000), picture (a file that it makes).
 */
package example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.braletor.WallPadDataMgr.WallpadVistorPicData;
import com.braletor.WallPadDataMgr.wallpaddbmgr;
import com.braletor.wallpadimap.RetProci;
import com.braletor.wallpadimap.WallPadiMAPNotifyAPI;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Robolectric supplies the context, SQLite and broadcasts on the JVM; the single test method walks
 * through every job in sequence.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpadAppExample {
	final Context ctx=RuntimeEnvironment.getApplication();
	/**
	 * Callbacks add to this list while await's polling reads it, hence a copy-on-write list.
	 */
	final List<String> answers=new CopyOnWriteArrayList<String>();
	/**
	 * Opening this helper creates wallpad.db with its default setting rows on first use, so the
	 * INSERT OR REPLACE rows below overwrite those defaults.
	 */
	final wallpaddbmgr db=new wallpaddbmgr(ctx);

	/**
	 * Polls up to 500 times at 20 ms, about 10 s, idling the main looper each round so queued
	 * broadcasts reach the receiver. It returns silently on timeout, so the next step runs anyway.
	 */
	void await(BooleanSupplier answered) throws InterruptedException {
		for(int i=0;i<500&&!answered.getAsBoolean();i++)	{
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Reads a setting row straight from the shared database; null when the name is absent.
	 */
	String setting(String name) {
		try(Cursor c=db.getReadableDatabase().rawQuery("SELECT value FROM setting WHERE name=?",new String[]{name}))	{
			return c.moveToFirst()?c.getString(0):null;
		}
	}

	@Test
	public void run() throws Exception {
		String host=System.getProperty("imap.host","127.0.0.1");
		String port=System.getProperty("imap.port","9000");
		// Name/value pairs taken two at a time. weather_ver starts with today's date in
		// year.month.day form, built from the current time, which the test expects to yield the
		// 1015 weather notice with SUNNY, -3 and 5.
		String[] rows={"ip","127.0.0.5","dong","101","ho","202","server_ip",host,"server_port",port,"managepc_ip",host,"managepc_port",port,
				"weather_ver",String.format("%tY.%<tm.%<td.06:x:x:SUNNY:x:x:-3:5",System.currentTimeMillis())};
		// Steps by 2, so rows must have an even length, and i+1 is the value.
		for(int i=0;i<rows.length;i+=2)
			db.getWritableDatabase().execSQL("INSERT OR REPLACE INTO setting VALUES (?,?)",new Object[]{rows[i],rows[i+1]});
		// Registered before any call so that no notice is missed; RECEIVER_NOT_EXPORTED limits it
		// to this app's broadcasts.
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,Intent it) {
				System.out.println("WALLPAD_NOTIFY KIND "+it.getIntExtra("KIND",0)+" NOTICONTENT "+it.getStringExtra("NOTICONTENT"));
				// Only the KIND number is kept, as a string, so the awaits below compare codes
				// such as "1044".
				answers.add(""+it.getIntExtra("KIND",0));
			}
		},new IntentFilter("WALLPAD_NOTIFY"),Context.RECEIVER_NOT_EXPORTED);
		WallPadiMAPNotifyAPI api=new WallPadiMAPNotifyAPI(ctx);
		// Both outcomes add the same marker, so the await after CallElevator ends on either.
		api.SetElevatorRetCtr(new RetProci() {
			public void ProcSuccess() {
				System.out.println("elevator call: success");
				answers.add("elevator");
			}

			public void ProcError() {
				System.out.println("elevator call: error");
				answers.add("elevator");
			}
		});

		api.CallElevator((byte)1);
		await(()->answers.contains("elevator"));
		System.out.println("elevator status "+setting("elevator_status"));
		api.OpenLobbyDoor();
		// 1044 and 1043 are the success and failure notices the test expects for the lobby door.
		await(()->answers.contains("1044")||answers.contains("1043"));
		// Cleared so that a kind from the previous job can't end the next await.
		answers.clear();
		api.OpenLobbyDoor(host);
		await(()->answers.contains("1044")||answers.contains("1043"));
		answers.clear();
		api.ReqGetSet();
		await(()->answers.contains("1025"));
		answers.clear();
		api.Send_Device_BootUP("1.0","1.0",null);
		// The test expects 1021 after a completed boot-up, 1301 for a server of the other danji
		// type and 1010 for an unreachable server.
		await(()->answers.contains("1021")||answers.contains("1301")||answers.contains("1010"));
		System.out.println("server version "+setting("server_ver"));
		answers.clear();
		api.GetEnergyUsage();
		await(()->answers.contains("1030"));
		api.GetEnergyUsageMonth();
		// The yearly call is awaited through the energy_mon row, not a broadcast.
		await(()->setting("energy_mon")!=null);
		System.out.println("yearly energy "+setting("energy_mon"));

		String picture=System.getProperty("picture");
		if(picture==null)	{
			picture=File.createTempFile("visitor",".jpg").getPath();
			Files.write(new File(picture).toPath(),new byte[]{1,2,3});
		}
		final String file=picture;
		// false as for a first upload; the test passes true when retrying a failed row.
		api.UploadVistorPic(WallPadiMAPNotifyAPI.DEST_DOOR,file,"20261215120000",false);
		WallpadVistorPicData pics=new WallpadVistorPicData(ctx);
		await(()->{
			String[] row=pics.GetVistorPicData(file,"20261215120000");
			// A successful upload leaves no row and a failed one is marked status 2, so either
			// ends the wait.
			return row==null||row[2].equals("2");
		});
		String[] row=pics.GetVistorPicData(file,"20261215120000");
		System.out.println("visitor picture "+file+(row==null?": uploaded":": upload failed, status "+row[2]));
		pics.closeDB();
		db.closeDB();
		// the mode change and the upload's notice get no answer; let them reach the server
		api.ModeChanged("away");
		// A fixed pause, since there is no answer to await.
		Thread.sleep(1000);
		System.out.println("mode change sent");
	}
}
