/*
 * IntentService that decides, each time it handles an intent, whether the trial is still running.
 * It keeps one billing row in CarProvider. On the first run it inserts the install time, last
 * check time, paid flag, device id and a payload, and reports the device to the backup server.
 * Later runs stop if the row is paid, and open TrialEnded if the row is flagged mustpay or the
 * trial length has passed since install. Otherwise, on the first run too, it asks the server at
 * most once per check interval through queryPaidStatus: "yes" marks the app paid in the provider
 * and preferences, "no" leads to showTrialEnded, and anything else changes nothing.
 */
package com.brirozo.ultimatecardock;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brirozo.ultimatecardock.data.CarProvider;
import com.brirozo.ultimatecardock.util.Functions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONObject;

public class TrialService extends IntentService {

	private String logTag="UCD";
	/**
	 * 600000 ms is 10 minutes between server checks.
	 */
	private long checkIntervalMs=600000;
	/**
	 * 604800000 ms is 7 days of trial counted from firstinstall.
	 */
	private long trialLengthMs=604800000;
	private String developerPayload;
	
	public TrialService() {
		super("TrialService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context =getApplicationContext();	 
		// A new UUID is made on every intent, but it is stored only when the row is first
		// inserted; each server request sends the current run's value.
		developerPayload=UUID.randomUUID().toString();
		String deviceId="";
		//read the device id only if the phone permission has been granted
		if (android.os.Build.VERSION.SDK_INT>22) {
		     // On API 23 and up the id is read only when the permission has been granted;
		     // otherwise it stays "".
		     if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED) {
		         TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		         if (telephonyManager!=null) deviceId=telephonyManager.getDeviceId(); 
		         }
		     }
		else  {
	         TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	         if (telephonyManager!=null) deviceId=telephonyManager.getDeviceId();
			}
	    // A null from getDeviceId is turned into "", so the later equals calls can't fail on null.
	    if (deviceId==null) deviceId=""; 
	    
		long currentMs=System.currentTimeMillis();
		Cursor cursor=null;
		String[] projection={"*"};
		// A failed query is ignored and leaves cursor null, which skips all local checks and goes
		// straight to the server query.
		try {
			cursor=context.getContentResolver().query(CarProvider.billUri, projection, null, null, null);	
		}
		catch (Exception ex) {
			
		}
		if (cursor!=null) {
			// No row means this is the first run, so the row is created with lastcheck equal to
			// firstinstall.
			if (cursor.getCount()==0) {
				ContentValues values = new ContentValues(); 	
				values.put("firstinstall", currentMs);
				values.put("lastcheck", currentMs);
				values.put("ispaid","no");
				values.put("deviceid",deviceId);	
				values.put("developerpayload",developerPayload);						
				context.getContentResolver().insert(CarProvider.billUri, values);
				// An empty id or the all-zero id is never reported.
				if (!deviceId.equals("") && !deviceId.equals("000000000000000")) {
					reportDeviceId(deviceId);			//includes the network check
				}
			}
			else {
				cursor.moveToFirst();
				String firstInstallMs=cursor.getString(cursor.getColumnIndex("firstinstall"));
				String lastCheckMs=cursor.getString(cursor.getColumnIndex("lastcheck"));
				String isPaid=cursor.getString(cursor.getColumnIndex("ispaid"));
				String deviceid=cursor.getString(cursor.getColumnIndex("deviceid"));
				ContentValues values = new ContentValues(); 				
				// Fills in a device id that was empty at install but can be read now.
				if (!deviceId.equals("") && deviceid.equals("")) {
					reportDeviceId(deviceId);					//includes the network check
					values.put("deviceid",deviceId);	
					getContentResolver().update(CarProvider.billUri, values, null, null);
				}				
				// The order matters: paid stops; mustpay shows the end screen without asking the
				// server; expiry shows it. Example: installed at T and last checked at T, a run at
				// T+5 min returns because 5 < 10, a run at T+12 min goes on to the server, and a
				// run at T+8 days shows the end screen.
				if (isPaid.equals("yes")) {cursor.close();return;}
				if (isPaid.equals(getString(R.string.mustpay))) {cursor.close();showTrialEnded();return;}
				if (currentMs>Long.valueOf(firstInstallMs)+trialLengthMs) {cursor.close();showTrialEnded();return;}
				if (currentMs<Long.valueOf(lastCheckMs)+checkIntervalMs) {cursor.close();return;}
				// lastcheck is updated before the server call, so a failed call still waits a full
				// interval before the next try.
				values.put("lastcheck",currentMs);	
				getContentResolver().update(CarProvider.billUri, values, null, null);
			}
			cursor.close();
		}		
		if (!isNetworkAvailable()) return;
		String queryResult=getString(R.string.error);
		// An empty id or the all-zero id keeps the error result, which ends the run without
		// changes.
		if (deviceId.equals("") || deviceId.equals("000000000000000")) queryResult=getString(R.string.error); 	
			else queryResult=queryPaidStatus(deviceId);
		if (queryResult.equals("yes")) {
			ContentValues values = new ContentValues();
			values.put("ispaid", "yes");
			try {
				getContentResolver().update(CarProvider.billUri, values, null, null);
			}
			catch (Exception ex) {
				
			}
			SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor=sharedPreferences.edit();
    	editor.putInt("ispaid", 1);
    	editor.apply();
    	return;
		}
			
		// The app is still in trial on the server, so nothing changes.
		if (queryResult.equals(getString(R.string.intrial)))  {
			return;
		}
		
		try {
			// Pauses 500 ms and checks the network again; error, nointernet and "NoRecord" all end
			// without changes, and only an exact "no" ends the trial.
			Thread.sleep(500);
		}
		catch (InterruptedException ex) {
			Log.e(logTag, "Error thread sleep"+ex);
		}		
		
		if (!isNetworkAvailable()) return;
		if (queryResult.equals(getString(R.string.error)) || queryResult.equals(getString(R.string.nointernet))) {
			return;
		}
		
		if (queryResult.equals("no")) showTrialEnded();
	}
	
    /**
     * Storing mustpay makes later runs open TrialEnded straight from the local row without asking
     * the server; NEW_TASK is needed because the activity is started from the application context.
     */
    private void showTrialEnded() {
		ContentValues values = new ContentValues(); 
		values.put("ispaid",getString(R.string.mustpay));
		getContentResolver().update(CarProvider.billUri, values, null, null);
		Intent intent = new Intent(getBaseContext(),TrialEnded.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getApplication().startActivity(intent);
    }
    
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return (networkInfo != null) && (networkInfo.getState() != null)
                && networkInfo.getState().equals(NetworkInfo.State.CONNECTED);
    }
    
    /**
     * Registers the device with action=insert and this run's payload; it is skipped when there is
     * no network or no usable id, and failures are only logged.
     */
    private void reportDeviceId(String deviceId) {
	 	 if (!isNetworkAvailable()) return;
    	 if (deviceId.equals("") || deviceId.equals("000000000000000")) return;
		try {
    	    System.setProperty("http.keepAlive", "false");	  
    	    
    		URL url = new URL(Functions.backupUrl);    		

    	    String urlParameters = "deviceid=" + deviceId;
    	    urlParameters+="&action=insert";
    	    urlParameters+="&KEY="+Functions.licenseHash;
    	    urlParameters+="&developerpayload="+developerPayload; 
    	    urlParameters+="&serial="+Build.SERIAL;
    	    urlParameters+="&phone="+Build.MODEL+": "+Build.MANUFACTURER;            
    	    
    	    byte[] postData       = urlParameters.getBytes( Charset.forName( "UTF-8" ));
    	    int    postDataLength = postData.length; 
    				
   			HttpURLConnection conn= (HttpURLConnection) url.openConnection();           
   	        conn.setDoOutput( true );
   			conn.setInstanceFollowRedirects( false );
   	        conn.setRequestMethod( "POST" );
   	        conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
   	        conn.setRequestProperty( "charset", "utf-8");
   	        conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
   	        conn.setUseCaches( false );
    	    
   	        DataOutputStream wr = new DataOutputStream(conn.getOutputStream ());
   	        wr.write( postData );
   	        wr.flush ();
   	        wr.close ();
   	        
   	        //read result
			InputStream inputStream = conn.getInputStream();
    	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"), 8);
    	    StringBuilder sb = new StringBuilder();
    	    String line = null;
    	    while ((line = reader.readLine()) != null) {
    	       sb.append(line + "\n");
    	       }
    	    inputStream.close();
      	    Log.i("UCD","sb:"+sb.toString());						
		}
		catch (Exception ex) {Log.e(logTag,"remote db insert failed:"+ex);}		
	}
	
	/**
	 * Returns nointernet for a null, empty or all-zero id, or when offline. It returns "NoRecord"
	 * after re-registering the device, "yes" when haspaid is yes, the intrial string when intrial
	 * is yes, and "no" when intrial is no. Any other field combination keeps nointernet, and an
	 * exception gives error.
	 */
	private String queryPaidStatus(String deviceId) {
		String result=getString(R.string.nointernet);
		if (deviceId == null) return result;
 	 	if (!isNetworkAvailable()) return result;
    	 if (deviceId.equals("") || deviceId.equals("000000000000000")) return result;
    try {
	    System.setProperty("http.keepAlive", "false");	  
		URL url = new URL(Functions.backupUrl);  

	    String urlParameters = "deviceid=" + deviceId;
	    urlParameters+="&action=getbilling";
	    urlParameters+="&KEY="+Functions.licenseHash;
	    urlParameters+="&developerpayload="+developerPayload;
	    urlParameters+="&serial="+Build.SERIAL;
	    urlParameters+="&phone="+Build.MODEL+": "+Build.MANUFACTURER;     
	    
	    byte[] postData       = urlParameters.getBytes( Charset.forName( "UTF-8" ));
	    int    postDataLength = postData.length;
				
			HttpURLConnection conn= (HttpURLConnection) url.openConnection();           
	        conn.setDoOutput( true );
			conn.setInstanceFollowRedirects( false );
	        conn.setRequestMethod( "POST" );
	        conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
	        conn.setRequestProperty( "charset", "utf-8");
	        conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
	        conn.setUseCaches( false );
	    
	        DataOutputStream wr = new DataOutputStream(conn.getOutputStream ());
	        wr.write( postData );
	        wr.flush ();
	        wr.close ();	   	    
	    
    	 InputStream inputStream = conn.getInputStream();
    	 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"), 8);
    	 StringBuilder sb = new StringBuilder();

    	 String line = null;
    	 while ((line = reader.readLine()) != null) {
    	        sb.append(line + "\n");
    	 }
    	 inputStream.close();
    	 
    	 String json = sb.toString();
    	 
    	 JSONObject data = new JSONObject(json);
    	 // doctorname holds the "Result" field; doctorgender and doctorcity below hold "haspaid"
    	 // and "intrial".
    	 String doctorname=data.getString("Result");
    	 if (doctorname.equals("NoRecord")) {
    		 reportDeviceId(deviceId);					//includes the network check
    		 return doctorname;
    	 }
    	 String doctorgender=data.getString("haspaid");
    	 String doctorcity=data.getString("intrial");   	 
    	 // haspaid is checked before intrial, so a paid account counts as paid even while it is
    	 // still marked as in trial.
    	 if (doctorgender.equals("yes")) {
         	 return doctorgender;
    	 }
    	 if (doctorcity.equals("yes")) {
         	 return getString(R.string.intrial);     
    	 }

    	 if (doctorcity.equals("no")) {
         	 return "no";     
    	 }

    }
    catch (Exception ex) {Log.e(logTag,"remote db check failed:"+ex);
   	result=getString(R.string.error);}
	return result;    	 
	} 
}
