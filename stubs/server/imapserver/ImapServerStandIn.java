/*
 * Stand-in for the complex's iMAP server, which commands elevators, lobby doors and meters and
 * can't be had here. It reads one request up to </imap>, logs the address it came in on, the
 * service and what it carried, answers by the service name and closes. Replies come from its
 * settings, its clock (the machine's plus an offset) and the meter data file stubs/meter.xml.
 * Visitor pictures go to a real FTP server (Apache FtpServer) that it runs on port 21.
 *
 * Run: ImapServerStandIn PORT [PICTURE_FOLDER]; settings as system properties: imap.result (ok),
 * imap.version (1.0), imap.clockOffset (seconds, 0), imap.meter (stubs/meter.xml).
 */
package imapserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class ImapServerStandIn extends Thread {
	public static final String FTP_USER="wallpad";
	static final Pattern SERVICE=Pattern.compile("name\\s*=\\s*\"(\\w+)\"");

	public volatile String result=System.getProperty("imap.result","ok");
	public volatile String version=System.getProperty("imap.version","1.0");
	public volatile int clockOffset=Integer.getInteger("imap.clockOffset",0);
	/** The FTP password that ftp_info hands out; the FTP user's own is FTP_USER. */
	public volatile String ftpPasswd=FTP_USER;
	/** What each request carried, as logged. */
	public final List<String> received=new CopyOnWriteArrayList<String>();
	final ServerSocket server;
	final FtpServer ftp;

	public ImapServerStandIn(int port,String pictures) throws Exception {
		server=new ServerSocket(port);
		if(pictures==null)	{
			ftp=null;
			return;
		}
		FtpServerFactory factory=new FtpServerFactory();
		ListenerFactory listener=new ListenerFactory();
		listener.setPort(21);
		factory.addListener("default",listener.createListener());
		BaseUser user=new BaseUser();
		user.setName(FTP_USER);
		user.setPassword(FTP_USER);
		user.setHomeDirectory(pictures);
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		ftp=factory.createServer();
		ftp.start();
	}

	public static void main(String[] args) throws Exception {
		ImapServerStandIn stub=new ImapServerStandIn(Integer.parseInt(args[0]),args.length>1?args[1]:null);
		System.out.println("iMAP server stand-in on port "+stub.getPort()+(args.length>1?", FTP on 21 into "+args[1]:""));
		stub.run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public Calendar now() {
		Calendar now=Calendar.getInstance();
		now.add(Calendar.SECOND,clockOffset);
		return now;
	}

	public void close() throws Exception {
		server.close();
		if(ftp!=null)
			ftp.stop();
	}

	@Override
	public void run() {
		while(!server.isClosed())	{
			try(Socket sock=server.accept())	{
				sock.setSoTimeout(5000);
				InputStream in=sock.getInputStream();
				String request=read(in);
				Matcher name=SERVICE.matcher(request);
				String service=name.find()?name.group(1):"none";
				String address=sock.getLocalAddress().getHostAddress();
				String log=address+" "+service+": "+request.substring(Math.max(0,request.indexOf("<service"))).replaceAll("\\s+"," ");
				System.out.println(log);
				received.add(log);
				sock.getOutputStream().write(reply(service,request,address).getBytes(StandardCharsets.UTF_8));
				sock.shutdownOutput();
				while(in.read()>=0);
			}
			catch(IOException e)	{
				if(!server.isClosed())
					System.out.println("request failed: "+e);
			}
		}
	}

	static String read(InputStream in) throws IOException {
		Reader reader=new InputStreamReader(in,StandardCharsets.UTF_8);
		StringBuilder request=new StringBuilder();
		int c;
		while(!request.toString().endsWith("</imap>")&&(c=reader.read())>=0)
			request.append((char)c);
		return request.toString();
	}

	String reply(String service,String request,String address) throws IOException {
		String body="";
		if(service.equals("device_bootup"))
			body=String.format("<date year=\"%tY\" month=\"%<tm\" date=\"%<td\"/><time hour=\"%<tH\" min=\"%<tM\" sec=\"%<tS\"/><ver_server>%s</ver_server>",now(),version);
		else if(service.equals("get_setup_info"))
			body=String.format("<setting value=\"%tY%<tm%<td%<tH%<tM%<tS\"/>",now());
		else if(service.equals("visitor_access_info"))
			body="<ftp_info user=\""+FTP_USER+"\" passwd=\""+ftpPasswd+"\" path=\""+address+"\"/>";
		else if(service.equals("get_ems_metering"))	{
			// day rows answer a month's metering, month rows a year's
			String key=Pattern.compile("distinguish\\s*=\\s*\"year\"").matcher(request).find()?"month=":"day=";
			for(String row:Files.readAllLines(Paths.get(System.getProperty("imap.meter","stubs/meter.xml"))))
				if(row.contains(key))
					body+=row;
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<imap ver=\"1.0\"><service type=\"reply\" name=\""+service+"\" result=\""+result+"\">"+body+"</service></imap>";
	}
}
