/*
 * Base for iMAP requests. A subclass sets the target with SetServerIPConfig, sends XML through
 * SendXMLDoc, and reads the parsed reply in ProcComplite through SetItem and GetAttributeVal. The
 * target is copied when a send starts, so a later SetServerIPConfig doesn't redirect a send
 * already under way. doc and items are shared fields, so only one reply can be examined at a time.
 */
package com.braletor.wallpadimap;

import android.content.Context;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * TCP/XML client of the iMAP server: sends one request, reads the reply up to </imap> and hands
 * it to ProcComplite as a DOM, or calls ProcError when the server can't be reached.
 */
public abstract class WallPadiMAPClient {
	static final int TIMEOUT=5000;

	protected Context context;
	/** The main server. */
	protected String ServerIP;
	protected int SvrPort;
	/** The target of the next send. */
	String TargetIP;
	int TargetPort;
	protected Document doc;
	NodeList items;

	protected abstract void ProcComplite();
	protected abstract void ProcError();

	protected void setContext(Context context) {
		this.context=context;
	}

	protected void SetServerIPConfig(String ip,int port) {
		// the first target given is the main server too
		if(ServerIP==null)	{
			ServerIP=ip;
			SvrPort=port;
		}
		TargetIP=ip;
		TargetPort=port;
	}

	protected void SendXMLDoc(final String xml,boolean inThread) {
		final String ip=TargetIP;
		final int port=TargetPort;
		Runnable send=new Runnable() {
			public void run() {
				Send(xml,ip,port);
			}
		};
		if(inThread)
			new Thread(send).start();
		else
			send.run();
	}

	void Send(String xml,String ip,int port) {
		StringBuilder reply=new StringBuilder();
		try(Socket sock=new Socket())	{
			sock.connect(new InetSocketAddress(ip,port),TIMEOUT);
			sock.setSoTimeout(TIMEOUT);
			sock.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
			sock.getOutputStream().flush();
			Reader in=new InputStreamReader(sock.getInputStream(),StandardCharsets.UTF_8);
			int c;
			while((c=in.read())>=0)	{
				reply.append((char)c);
				// The ending is checked only after a '>' so the string isn't rebuilt for every
				// character. Reading stops at </imap> or when the server closes the stream.
				if(c=='>'&&reply.toString().endsWith("</imap>"))
					break;
			}
		}
		catch(Exception e)	{
			Log.d("WApiClient","no reply from "+ip+":"+port+" "+e);
			// Connect, write and read failures, including the 5 s timeouts, all go to ProcError,
			// and ProcComplite is not called.
			ProcError();
			return;
		}
		try	{
			doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(reply.toString())));
		}
		catch(Exception e)	{
			// Unparseable XML still calls ProcComplite, with doc null, so SetItem leaves items
			// null and every GetAttributeVal returns null.
			doc=null;
		}
		ProcComplite();
	}

	protected void SetItem(String tag) {
		items=doc==null?null:doc.getElementsByTagName(tag);
	}

	protected String GetAttributeVal(int i,String name) {
		if(items==null||items.getLength()<=i)
			return null;
		Element item=(Element)items.item(i);
		// A missing attribute gives null rather than the DOM's empty string.
		return item.hasAttribute(name)?item.getAttribute(name):null;
	}

	protected String trimquotation(String str) {
		return str.replace("\"","").trim();
	}
}
