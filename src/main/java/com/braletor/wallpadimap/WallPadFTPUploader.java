/*
 * Runs one FTP upload on its own thread. start() connects to IP on port 21, logs in with id and
 * passwd, and stores the file in binary passive mode. Subclasses supply the two outcome callbacks,
 * and exactly one of them runs at the end of run, on the upload thread.
 */
package com.braletor.wallpadimap;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/** Uploads one file to the FTP server at IP (port 21) under its own file name. */
public abstract class WallPadFTPUploader extends Thread {
	String IP;
	String id;
	String passwd;
	String filepath;

	public WallPadFTPUploader(Context context,String IP,String id,String passwd,String filepath) {
		this.IP=IP;
		this.id=id;
		this.passwd=passwd;
		this.filepath=filepath;
	}

	protected abstract void ProcUploadSuccess();
	protected abstract void ProcUploadFail();

	@Override
	public void run() {
		FTPClient ftp=new FTPClient();
		// Stays false unless storeFile reports success, so a refused login, a connect error or any
		// exception ends in ProcUploadFail.
		boolean stored=false;
		try	{
			ftp.setConnectTimeout(WallPadiMAPClient.TIMEOUT);
			ftp.connect(IP,21);
			if(ftp.login(id,passwd))	{
				ftp.enterLocalPassiveMode();
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				File file=new File(filepath);
				try(InputStream in=new FileInputStream(file))	{
					stored=ftp.storeFile(file.getName(),in);
				}
				ftp.logout();
			}
		}
		catch(Exception e)	{
			Log.d("FTPUploader","upload of "+filepath+" to "+IP+" failed "+e);
		}
		finally	{
			try	{
				ftp.disconnect();
			}
			catch(Exception e)	{
			}
		}
		if(stored)
			ProcUploadSuccess();
		else
			ProcUploadFail();
	}
}
