/*
 * Reads text files from the app's private storage and downloads files into it. readLines returns
 * the non-empty lines of a file opened through the activity. downloadFile tries a fixed list of
 * servers in order and saves the first body it fully receives to getFilesDir()/filename, the same
 * path that BitmapLoader.loadScaledBitmap reads.
 */
package veltanor.alexey.pribcess_multi_race.util;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import veltanor.alexey.pribcess_multi_race.MyApplication;

public class FileHelper {
	/**
	 * Returns the non-empty lines in file order and never returns null. A missing file gives an
	 * empty list, and a read error partway through gives the lines read so far.
	 */
	public static ArrayList<String> readLines(String file, Activity activity) {
		ArrayList<String> linesOfSettings = new ArrayList<String>();
		try (BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(activity.openFileInput(file)))) {
			String line = null;
			linesOfSettings = new ArrayList<String>();
			while ((line = bufferedReader.readLine()) != null) {
				if (!line.equalsIgnoreCase("") && line.length() != 0) {
					linesOfSettings.add(line);
				}
			}
			Log.i("FileHelper", file + " read success. ");
		} catch (IOException e) {
			return linesOfSettings;
		}
		return linesOfSettings;
	}

	/**
	 * Returns normally even when every server fails, so callers learn of a failure only from the
	 * log.
	 */
	public static void downloadFile(String filename) {
		Log.d("FileHelper", "file "+filename+"  -start dawnloadFile");
		long time = System.currentTimeMillis();
		ArrayList<ServerAddress> servers = new ArrayList<ServerAddress>();
		servers.add(new ServerAddress("http://downloads.example", 80));
		servers.add(new ServerAddress("http://mirror.example", 80));
		servers.add(new ServerAddress("http://203.0.113.10",80));
		servers.add(new ServerAddress("http://203.0.113.11",80));

		// Servers are tried in list order, and the loop breaks after the first complete copy, so
		// later servers are contacted only when an earlier one throws.
		for (ServerAddress server : servers) {
			OutputStream output = null;
			InputStream input = null;
			URL url;
			HttpURLConnection connection = null;

			try {
				url = new URL(server.host +":"+server.port+"/ad_settings/"
						+ filename);
				// An HTTP error status makes getInputStream throw IOException, which moves the
				// loop on to the next server.
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				// download the file
				input = connection.getInputStream();
				// Truncates any existing file of that name. A copy that fails partway leaves a
				// partial file, and the next server's attempt then rewrites it from the start.
				output = new FileOutputStream(new File(MyApplication.getContext().getFilesDir()+"/"+filename));
				byte buffer[] = new byte[8];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);	}
				Log.d("FileHelper", "file "+filename+"  -dawnloaded. time="+(System.currentTimeMillis()-time));
				// success complete - break for server
				break;
			} catch (MalformedURLException e) {
				Log.e("FileHelper", "dawnloadFile malformed url error", e);
			} catch (IOException e) {
				Log.e("FileHelper", "dawnloadFile io error", e);
			} catch (SecurityException security) {
				Log.e("FileHelper", "dawnloadFile security error", security);
			} catch (Throwable e) {
				MyApplication.getInstance().getLogger().logExceptionInThread(e, "dawnloadFile"+filename);
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}
				if (connection != null)
					connection.disconnect();
			}
		}
	}

}
