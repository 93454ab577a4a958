/*
 * Reads a raw Android resource as text in the platform default charset. It rebuilds the text line
 * by line, so every line, the last included, ends in a single \n, and an empty resource gives an
 * empty string.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextResourceReader
{	
	
	public static String readRawResource(final Context context, final int resourceId){
		
		
		// An unknown id throws here, before the try, so that case does not turn into null.
		final InputStream inputStream = context.getResources().openRawResource(
				resourceId);
		
		final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		
		final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		
		String nextLine = "";
		
		final StringBuilder body = new StringBuilder();
		
		
		
		try
		{
			while ((nextLine = bufferedReader.readLine()) != null)
			{
				body.append(nextLine);
				body.append('\n');
			}
		}
		
		catch (IOException e)
		{
			// A read error gives null; the stream is closed either way.
			return null;
		}
		finally
		{
			try { bufferedReader.close(); } catch (IOException ignored) { }
		}
		
		
		
		return body.toString();
	}
}
