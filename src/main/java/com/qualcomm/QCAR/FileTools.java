package com.qualcomm.QCAR;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * This class provides methods for performing some common Android OS file tasks,
 * as well as checking for network connectivity
 */
public class FileTools {

	private static final String LOGTAG = "QCAR";

	private Activity mAndroidActivity = null;
	
	public FileTools(Activity androidActivity)
	{
		mAndroidActivity = androidActivity;
	}
	
	
	/** Check if the contents of a file indicate a valid timestamp
	 * 
	 * @param fileWithTimeStamp name of the file storing the timestamp
	 * @return true  -> the timestamp in the file indicates the timestamp has not expired
	 *         false -> the timestamp in the file has expired
	 *                  or the file could not be successfully read
	 */
	public boolean checkTimeStamp(String fileWithTimeStamp)
	{
		// The file holds an 8-byte big-endian expiry time in milliseconds, as written by
		// writeTimeStamp. Returns true while now <= expiry.
		final int TStampSize = 8;
		byte[] TStamp = new byte[TStampSize];
		boolean result = false;
		
		// Read in the timestamp of the last update
		try
		{
			FileInputStream in = mAndroidActivity.openFileInput(fileWithTimeStamp);
		    		    
			int idx = 0;
			int bytesRead = 0;
			
		    // Stops at 8 bytes or end of stream. Bytes not read stay zero.
		    while (idx < TStamp.length && bytesRead >= 0)
		    {
		    	bytesRead = in.read(TStamp, idx, TStampSize-idx);
		    	idx += bytesRead;
		    }
		    in.close();
		    
		    // reconstruct timestamp
		    long lastMSecs = 0;	    
		    for (int i = 0; i < TStampSize; ++i)
		    {
		    	lastMSecs <<= 8;
		    	// Masking with 0xFF stops sign extension, for example byte 0x80 would otherwise
		    	// become 0xFFFFFFFFFFFFFF80. After the shift the low 8 bits are zero, so XOR acts
		    	// as OR.
		    	lastMSecs ^= (((long) TStamp[i]) & 0xFF);
		    }

		    long currentMSecs = System.currentTimeMillis();
		    result = (currentMSecs <= lastMSecs);
		}
		catch(Exception e)
		{
			// The file probably never existed
		}
		
		return result;
	}

	
	
	/** Create/Update a file containing a timestamp that expires after
	 * a period of supplied number of days interval has elapsed
	 * 
	 * @param fileWithTimeStamp name of the file storing the timestamp
	 * @param intervalInDays the number of days until timestamp expiry
	 * @return true -> the timestamp was successfully written to the file
	 *         false -> the timestamp could not be written (e.g. a permissions error occurred)
	 */
	public boolean writeTimeStamp(String fileWithTimeStamp, int intervalInDays)
	{
		// Get the current time in milliseconds
		long currentMSecs = System.currentTimeMillis();

		// The long factors keep the product in long. Int arithmetic would overflow past about 24.8
		// days (2^31 ms). For example, 7 days is 604800000 ms. A negative interval writes a time
		// already expired.
		long  updateIntervalMSecs;
		
		// convert from days to milliseconds
		updateIntervalMSecs = intervalInDays * 24L * 60L * 60L * 1000L;

		// store the future time at which we want to do the next update check
		long nextUpdateMSecs = currentMSecs + updateIntervalMSecs;
		
		// Prepare the byte decomposition of the next common update time
		final int TStampSize = 8;
		byte[] TStamp = new byte[TStampSize];

		for (int i = 0; i < TStampSize; ++i)
		{
			// The most significant byte goes first, the order checkTimeStamp reads back.
			TStamp[(TStampSize - 1) - i] = (byte)(nextUpdateMSecs >>> (i * 8));
		}

		boolean res = false;
		
		try
		{
			// MODE_PRIVATE replaces any earlier contents.
			FileOutputStream out = mAndroidActivity.openFileOutput(fileWithTimeStamp, Context.MODE_PRIVATE);
						
			try
			{
				out.write(TStamp);
			}
			finally
			{
				out.close();
			}
			res = true;
		}
		catch (Exception e)
		{
			// Probably a permissions or storage problem
		}
		
		return res;
	}


	
	/** Write data to a file
	 * 
	 * @param dataToStore data to store
	 * @param fileName name of the file to store it in
	 * @return true  -> the data was successfully written to the file
	 *         false -> the input array was null or empty
	 * @throws Exception
	 */
	public boolean writeFile(byte[] dataToStore, String fileName) throws Exception
	{
		boolean res = false;
		
		// Null or empty data returns false without creating the file. Write errors propagate to
		// the caller.
		if (dataToStore != null && dataToStore.length > 0)
		{
			FileOutputStream persistentFileOut = mAndroidActivity.openFileOutput(fileName, Context.MODE_PRIVATE);					
			try
			{
				persistentFileOut.write(dataToStore);
			}
			finally
			{
				persistentFileOut.close();
			}
			res = true;
		}
		
		return res;
	}
	

	
	/** Get the size of a previously saved data file
	 * 
	 * @param fileName name of the file to use
	 * @return 0  -> the method failed (the file was empty, did not exist, or could not be read)
	 *         >0 -> the size of the file in bytes
	 * @throws Exception
	 */
	public int getFileSize(String fileName) throws Exception
	{
		File dirToOpen = mAndroidActivity.getFilesDir();
		
		File fileToOpen = new File(dirToOpen, fileName);
		
		// Returns 0 for a missing, unreadable or empty file, and also for one larger than
		// Integer.MAX_VALUE. The directory is the one openFileInput uses.
		if (!fileToOpen.exists() || !fileToOpen.canRead() || fileToOpen.length() > Integer.MAX_VALUE ||
				fileToOpen.length() <= 0)
		{
			return 0;
		}
		else
		{		
			return (int) fileToOpen.length();
		}
	}
	
	
	
	/** Read data from a previously saved data file
	 * 
	 * @param data an already correctly sized array to receive the data read back from the file
	 * @param fileName name of the file to use
	 * @return true once the read has been done
	 * @throws Exception
	 */
	public boolean readFile(byte[] data, String fileName) throws Exception
	{
		// Makes a single read() call and ignores how many bytes it delivered.
		FileInputStream persistentFileIn = mAndroidActivity.openFileInput(fileName);
		persistentFileIn.read(data);
		persistentFileIn.close();
			
		return true;
	}
	
	
	
	/** Delete a previously saved data file
	 * 
	 * @param fileName name of the file to delete
	 * @return true  -> the file was successfully deleted
	 *         false -> the deletion failed (e.g. a permissions error occurred,
	 *                  or the file did not exist)
	 * @throws Exception
	 */
	public boolean deleteFile(String fileName) throws Exception
	{
		return mAndroidActivity.deleteFile(fileName);
	}
	
	
	
	/** Check whether there is network connectivity, and which type
	 * (WiFi, mobile)
	 * 
	 * @return a combination of the flags 1 and 2 -> to determine whether there is connectivity,
	 * and its type, test the returned value thus:<br>
	 * if (valueReturned & 0x1) != 0) -> mobile network connected<br>
	 * if (valueReturned & 0x2) != 0) -> WiFi connected<br>
	 * if (valueReturned & 0x3) != 0) -> WiFi or mobile network connected<br>
	 */
	public int checkConnectivity() 
	{
		// Check whether we are connected to a network
		int connectivity = 0;
	
		// Bit 1 means mobile connected and bit 2 means WiFi connected, so 3 means both. Any
		// exception yields 0.
		try
		{
			ConnectivityManager manager = (ConnectivityManager) 
			         mAndroidActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			if (manager != null)
			{
				NetworkInfo info;
				info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (info != null)
				{
					if (info.isConnected())
				 		connectivity |= 1;
					
					if (info.isAvailable())
					{
						// Mobile network is possible
					}
				}
				
				info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info != null)
				{
					if (info.isConnected())
				 		connectivity |= 2;
					
					info.isAvailable();
				}
			}
		}
		catch (Exception ex)
		{
			
		}
			
		return connectivity;
	}
}
