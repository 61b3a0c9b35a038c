/*
 * Static helpers that fetch an image over HTTP and write it as a JPEG, check whether a mobile or
 * Wi-Fi connection is up, convert dp to pixels, and unpack a zip archive on a background thread.
 * downloadAndSave chains downloadBitmap into saveBitmap, so the decoded Bitmap goes straight from
 * the network stream to a file named after a numeric id. Each step catches and logs its own
 * failures, so callers see a null Bitmap or an empty path rather than an exception. unzip sends
 * every entry name through resolveEntry, which keeps extracted paths inside the destination
 * folder.
 */
package com.zalvenix.ray;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MediaUtils
{
	private static String TAG = MediaUtils.class.getSimpleName();
	
	private static int dpToPx(Context context, int dp)
	{
		// Scales by the display density and the cast truncates, so 1 dp at density 1.5 gives 1.5,
		// returned as 1 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	private static Bitmap downloadBitmap(String url)
	{
		Bitmap bitmap = null;
		try
		{
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			
			// decodeStream returns null when the bytes are not a decodable image, so the result
			// can be null even when no IOException is thrown.
			bitmap = BitmapFactory.decodeStream(is);
			Log.d(TAG, "image down sucess" + url);

		}catch (IOException e){
			e.printStackTrace();
			Log.d(TAG, "image down false" + url);
		}
		
		return bitmap;
	}
	private static String saveBitmap(Bitmap bitmap, String folder,
			long filename)
	{
		String savedFilename = "";
		
		try
		{
			// The numeric id becomes the file name, e.g. folder "/x" and 42 give /x/42.jpg; an
			// existing file with that name is overwritten.
			File file = new File(folder, filename + ".jpg");
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			// Set only after the write has finished, so any exception, including one from a null
			// bitmap, leaves the empty-string result.
			savedFilename = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			Log.i(TAG, "saveBitmapToSDCard false" + filename);
		}
		
		return savedFilename;
	}
	
	private static boolean isNetworkAvailable(Context _pContext)
	{
		ConnectivityManager connectivityManager;

		// Only the mobile and Wi-Fi types are checked, so a connection over any other transport
		// reports false here.
		connectivityManager = (ConnectivityManager) _pContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mInternetNetWorkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo mWiFiNetWorkInfo     = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Devices without a mobile or Wi-Fi radio return no info for that type.
		if ((mInternetNetWorkInfo != null && mInternetNetWorkInfo.isConnected())
				|| (mWiFiNetWorkInfo != null && mWiFiNetWorkInfo.isConnected())) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String downloadAndSave(String url, String folder,
			long filename)
	{
		// A failed download gives a null Bitmap, which makes compress throw inside saveBitmap; its
		// catch turns that into an empty returned path.
		return saveBitmap(downloadBitmap(url), folder, filename);
	}
	
	private static File resolveEntry(String workDir, String entryName) throws IOException {
		// Both paths are made canonical so that ".." segments and symbolic links are resolved
		// before the containment check, e.g. entry "../a" under /d resolves to /a and is rejected.
		File base = new File(workDir).getCanonicalFile();
		File target = new File(workDir, entryName).getCanonicalFile();
		// Appending the separator stops a sibling such as /d2 from passing as a prefix of /d; the
		// base itself is accepted for an entry that names the root.
		if (!target.equals(base)
				&& !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Entry outside destination: " + entryName);
		}
		return target;
	}
	
	private static void unzip(final File source, final File destination) {
		// Extraction runs on its own thread and this method returns at once; the only sign of
		// completion is the final log line.
		new Thread() {
			public void run() {
				long SysTime1 = System.currentTimeMillis();
				//[0] create zip input stream instance
				try {
				ZipInputStream zipIn = new ZipInputStream(new FileInputStream(source));
				//[1] get zip file entry -> store in zip entry
				ZipEntry resEntry = null;
				//[1.1] make working path
				String workDir = destination.getAbsolutePath() +"/";
				
				//[2] unzip zip file
				byte[] buffer = new byte[4096];
				int buffer_size;
				OutputStream outStream;
				
				while((resEntry = zipIn.getNextEntry()) != null) 
				{
					if(resEntry.isDirectory()) 
					{
						File dir = resolveEntry(workDir, resEntry.getName());
						// mkdir creates only the last path element, so its parent must already
						// exist, for example from an earlier directory entry.
						if( !dir.exists() )
							dir.mkdir();
						
						Log.i(TAG, "[DIR] " + resEntry.getName());
					}
					else	// if file
					{
						File checkFile = resolveEntry(workDir, resEntry.getName());
						// A file already on disk is skipped rather than overwritten, so running
						// the extraction again leaves earlier output untouched.
						if(checkFile.exists()){
							Log.i(TAG, "[FILE] " + resEntry.getName() + " Exist");
							continue;
						}
						
						outStream = new FileOutputStream(checkFile);
						
						while(true) 
						{
							// ZipInputStream.read returns -1 at the end of the current entry, not
							// of the archive, so this loop copies exactly one entry.
							buffer_size = zipIn.read(buffer);
							if( buffer_size == -1) 
								break;
							
							outStream.write(buffer, 0, buffer_size);
						}
						
						outStream.close();					
						
						Log.i(TAG, "[FILE] " + resEntry.getName() + "Unzip");
					}
				}
				  
				zipIn.close();
				long SysTime2 = System.currentTimeMillis() - SysTime1;
				// Integer division reports whole seconds, e.g. 2500 ms is logged as 2.
				Log.i(TAG, "COMPLETED in " + SysTime2/1000 + " seconds.");
			
				}
				 catch(Exception e) {
					// Any failure, including a rejected entry path, stops extraction at that
					// point; entries already written stay on disk.
					Log.e(TAG, "FAILED");
				 }
			};
		}.start();
		
	}

}
