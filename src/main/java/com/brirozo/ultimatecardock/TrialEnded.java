/*
 * Activity shown when the trial is over or when the user asks to upgrade, selling the single pro
 * item through the billing helper. onCreate starts helper setup. Once setup succeeds, the pay
 * button gets its click handler and the inventory is queried. Either the inventory listener or the
 * purchase listener can then mark the app paid, in both the provider's billing row and the
 * "ispaid" preference. After a new purchase, a background task posts the order to the backup
 * server and reopens the main activity. setState switches the screen among its wait, pay and paid
 * layouts.
 */
package com.brirozo.ultimatecardock;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirozo.ultimatecardock.billing.BillingHelper;
import com.brirozo.ultimatecardock.billing.BillingResult;
import com.brirozo.ultimatecardock.billing.Inventory;
import com.brirozo.ultimatecardock.billing.Purchase;
import com.brirozo.ultimatecardock.data.CarProvider;
import com.brirozo.ultimatecardock.util.Functions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class TrialEnded extends FragmentActivity {

    private TextView waitText;
    private TextView trialText;
    private ImageView payButton;
    private Button paidButton;
    /**
     * Empty until a purchase completes; orderId and purchaseTime are filled in by
     * purchaseFinishedListener and read by RemoteUpdateTask when it builds the POST body.
     */
    private String orderId="";
    private String purchaseTime;
	/**
	 * Set to null in onDestroy, and each billing callback checks for null so that late callbacks
	 * do nothing after the activity is gone.
	 */
	public BillingHelper billingHelper;
	boolean isPaid=false;
	/**
	 * True only when the activity was opened with a positive pro-intent extra; it changes what the
	 * back button does.
	 */
	boolean fromProIntent=false;
	private SharedPreferences prefs;
	/**
	 * Both listeners write through this editor, and every write is followed by apply.
	 */
	private SharedPreferences.Editor prefsEditor;
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trial_ended);
		this.context=this;
		
		// The helper is built with the license public key from Functions and must finish
		// startSetup before any query or purchase call.
		billingHelper = new BillingHelper(this,Functions.licensePublicKey);
		billingHelper.enableDebugLogging(false);
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
		   @Override
		   public void onSetupFinished(BillingResult result) {
		       // On failure an error dialog shows the result and setupPayButton is never called,
		       // so the pay button has no click handler.
		       if (!result.isSuccess()) {
		           Functions.showDialog(getString(R.string.t_error), getString(R.string.t_berror) + result,context);
		           return;
		       }
		       // Skips the rest if onDestroy ran before setup finished.
		       if (billingHelper == null) return;

		       // The pay listener is attached only here, so a purchase flow can't be launched
		       // before the helper is ready.
		       setupPayButton();			
		       billingHelper.queryInventoryAsync(inventoryListener);
		   }
		});
		
		trialText=(TextView) findViewById(R.id.trialtext);
		waitText=(TextView) findViewById(R.id.waittext);
		payButton=(ImageView) findViewById(R.id.btnPay);
		paidButton=(Button) findViewById(R.id.btnPaid);
		// Returns to the main activity; CLEAR_TOP removes any activities stacked above an existing
		// instance of it.
		paidButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UltimateCarDock.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();				
			}
		});
		
		Button promoButton=(Button) findViewById(R.id.btnPromo);
		promoButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPromoDialog();				
			}
		});
		
	   	prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor=prefs.edit();

		Intent openedintent = getIntent();
		// The extra's key is a string resource; a missing extra or a value of 0 or less leaves
		// fromProIntent false.
		if(openedintent.hasExtra(getResources().getString(R.string.m_intentpro))) {
			if (getIntent().getIntExtra(getResources().getString(R.string.m_intentpro),0)>0) fromProIntent=true;
		}
		openedintent = getIntent();
		// Same test as above, used this time to swap the trial text and the header to the upgrade
		// wording.
		if(openedintent.hasExtra(getResources().getString(R.string.m_intentpro))) {
			if (getIntent().getIntExtra(getResources().getString(R.string.m_intentpro),0)>0) {
				trialText.setText(getResources().getString(R.string.t_paytrial));
				TextView headerView=(TextView) findViewById(R.id.t_header);
				headerView.setText(getResources().getString(R.string.m_gopro));
			}
		}
	}	
	
    /**
     * Runs after queryInventoryAsync and decides between the paid and pay screens from what the
     * account already owns.
     */
    BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

            if (billingHelper == null) return;

            if (result.isFailure()) {
                Functions.showDialog("Error", "Failed to query inventory: " + result,context);
                return;
            }
            // Only this SKU is checked; a null purchase means it is not owned.
            Purchase gasMonkeyPurchase = inventory.getPurchase("com.brirozo.ultimatecardock.pro");
            isPaid = (gasMonkeyPurchase != null && isPurchaseValid());
            if (isPaid) {
            	    // The paid flag is written to both the provider row and the preference, so
            	    // readers of either one see the same result.
            	    setState("paid");       
	            	ContentValues values = new ContentValues();
	            	values.put("ispaid", "yes");
	            	getContentResolver().update(CarProvider.billUri, values, null, null);
					prefsEditor.putInt("ispaid", 1);
					prefsEditor.apply();
            } else {
            	setState("pay");
			}
		}
	};

	/**
	 * Returns true, so the validity checks in both listeners pass whenever they are reached.
	 */
	boolean isPurchaseValid() { return true; }
	
    /**
     * Receives the outcome of launchPurchaseFlow, which the helper delivers once onActivityResult
     * has passed the result to it.
     */
    BillingHelper.OnPurchaseFinishedListener purchaseFinishedListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;

            // The click handler switched the screen to wait, so every failure path restores the
            // pay state.
            if (result.isFailure()) {
                Functions.showDialog(getResources().getString(R.string.t_error), getResources().getString(R.string.t_perror)+ result,context);
                setState("pay");
                return;
            }
            if (!isPurchaseValid()) {
                Functions.showDialog(getResources().getString(R.string.t_error), getResources().getString(R.string.t_verror),context);
               	setState("pay");
                return;
            }

            // A purchase of any other SKU leaves isPaid and the screen unchanged.
            if (purchase.getSku().equals("com.brirozo.ultimatecardock.pro")) {
            	isPaid=true;
  				prefsEditor.putInt("ispaid", 1);		
  				prefsEditor.apply();

            	ContentValues values = new ContentValues();
            	values.put("ispaid", "yes");
            	getContentResolver().update(CarProvider.billUri, values, null, null);
                // These fields must be set before the task starts, because doInBackground reads
                // them.
                orderId=purchase.getOrderId();
                long purchaseMillis=purchase.getPurchaseTime();
                purchaseTime=String.valueOf(purchaseMillis);
                // The task reports the order and then opens the main activity; until then the
                // screen stays in wait.
                new RemoteUpdateTask().execute();             	
            }
        }
    };
	
    /**
     * True only when an active network exists and its state is CONNECTED; a null manager or null
     * network info gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return (networkInfo != null) && (networkInfo.getState() != null)
                && networkInfo.getState().equals(NetworkInfo.State.CONNECTED);
    }
	
	private void setupPayButton() {
		payButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Takes the developer payload from the first billing row, the row TrialService
					// inserts, so the purchase carries the same payload. It stays "" when the
					// cursor is null or has no rows.
					String projection[] = {"*"};
					Cursor cursor=getContentResolver().query(CarProvider.billUri, projection, null, null, null);
					String developerPayload="";
					if (cursor!=null) {
						if (cursor.getCount()>0) {
							cursor.moveToFirst();
							developerPayload=cursor.getString(cursor.getColumnIndex("developerpayload"));
							}
						cursor.close();						
					}
								
					// Wait hides both buttons, which prevents a second tap while the purchase flow
					// is open.
					setState("wait");
					try {
						billingHelper.launchPurchaseFlow(TrialEnded.this, "com.brirozo.ultimatecardock.pro", 10001,
					               purchaseFinishedListener,developerPayload);
					} catch (Exception ex) {
						Toast.makeText(context, getString(R.string.error)+": " + ex, Toast.LENGTH_LONG).show();
					}
			}
		});
	}
	
	/**
	 * The helper gets the first chance at each result; only results it reports as unhandled go to
	 * the superclass.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    // Pass on the activity result to the helper for handling
	    if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}	
	
	/**
	 * Posts the completed order to the backup server off the main thread, then reopens the main
	 * activity whether or not the post succeeded.
	 */
	private class RemoteUpdateTask extends AsyncTask<Void, Void, Void> {
      	 /**
      	  * Created together with the task, shown in onPreExecute and dismissed in
      	  * onUpdateFinished.
      	  */
      	 private ProgressDialog progressDialog= new ProgressDialog(TrialEnded.this);

	     @Override
      	protected void onPreExecute() {
      		super.onPreExecute();
      		progressDialog.setMessage(getResources().getString(R.string.t_verifywait));
      		progressDialog.show();
      		return;
      	}
		
		@Override
		protected Void doInBackground(Void...voids) {
	      	 TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
	      	 String deviceId=null;
	      	 try {
	      		 // getDeviceId throws SecurityException when the phone-state permission is
	      		 // missing, and deviceId then stays null.
	      		 deviceId = telephonyManager.getDeviceId();
	      	 }
	      	 catch (SecurityException ex) {
	      	 }

	      	 // With no network or no usable id nothing is sent, but onPostExecute still runs, so
	      	 // the main activity opens anyway.
	      	 if (!isNetworkAvailable()) return null;
	      	 if (deviceId==null) deviceId="";
	      	 // deviceId can no longer be null here; an empty id or the all-zero id means there is
	      	 // no report.
	      	 if (deviceId==null || deviceId.equals("") || deviceId.equals("000000000000000")) return null;
	    		try {
		    	    // Disables HTTP keep-alive for the whole process, not just for this
		    	    // connection.
		    	    System.setProperty("http.keepAlive", "false");	  
		    	    
		    		URL url = new URL(Functions.backupUrl);  
	
		    	    // Form body with action=update, the order id, the purchase time, the license
		    	    // hash, the build serial and the model and manufacturer; each value is
		    	    // appended as it is.
		    	    String urlParameters = "deviceid=" + deviceId;
		    	    urlParameters+="&action=update";
		    	    urlParameters+="&orderid="+orderId;
		    	    urlParameters+="&KEY="+Functions.licenseHash;
		    	    urlParameters+="&purchasetime="+purchaseTime;
		    	    urlParameters+="&serial="+Build.SERIAL;
		    	    urlParameters+="&phone="+Build.MODEL+": "+Build.MANUFACTURER;            
		    	    
		    	    // Content-Length comes from the UTF-8 byte count rather than the string
		    	    // length, because the two differ for non-ASCII text.
		    	    byte[] postData       = urlParameters.getBytes( Charset.forName( "UTF-8" ));
		    	    int    postDataLength = postData.length;
		    				
		   			HttpURLConnection conn= (HttpURLConnection) url.openConnection();           
		   	        conn.setDoOutput( true );
		   			// A redirect response is not followed, so it is read as it stands.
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
		    	    
	
					// The response is read in full only to log it; nothing else uses it.
					InputStream inputStream = conn.getInputStream();
		    	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"), 8);
		    	    StringBuilder sb = new StringBuilder();
		
		    	    String line = null;
		    	    while ((line = reader.readLine()) != null)
		    	       sb.append(line + "\n");
		
		    	    inputStream.close();
		      	    Log.i("UCD","sb:"+sb.toString());						
	    		}
	    		catch (Exception ex) {
	    			// Any network or I/O error is only logged, and the task still finishes
	    			// normally.
	    			Log.e("UCD","remoteUpdate db insert failed:"+ex);}
			return null;
		}
		
        @Override
        protected void onPostExecute(Void remote) {
            onUpdateFinished(remote);
        }
		
		/**
		 * Dismissal is wrapped in a try because the dialog's window may already be gone; the main
		 * activity is then started with the justpaid extra, and this activity finishes.
		 */
		protected void onUpdateFinished(Void remote) {
			super.onPostExecute(remote);
	      	 try {
	      		 progressDialog.dismiss();
	      	 }
	      	 catch (Exception ex) {
	      		 
	      	 }						
				Intent intent = new Intent(getBaseContext(),UltimateCarDock.class);
				// NEW_TASK is added because the activity is started from the base context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("justpaid",getResources().getString(R.string.intent_endedyes));
				startActivity(intent);
				finish();	
		}			
	}	
	
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (billingHelper != null) {
                billingHelper.dispose();
                billingHelper = null;
            }
        } catch(IllegalArgumentException e){
            Log.e("UCD","trialended: "+e);
        }
    }		
    
      @Override
      protected void onStart() {
          super.onStart();
            }

      @Override
      protected void onStop() {
          super.onStop();
             }

	        @Override
	        public void onBackPressed() {
	        	// When the activity was opened for the trial, back turns on autoplay and
	        	// relaunches the main activity; when it was opened as a pro upgrade, it simply
	        	// finishes back to the caller.
	        	if (!fromProIntent) {
		        	Functions.autoPlayEnabled=true;
		    		Intent intent = new Intent(this, UltimateCarDock.class);
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(intent);	        	   
	        	}
	            finish();
	        }	
	        
	        @Override
		     public void onResume() {
		           super.onResume();
		           // Runs on every resume; the inventory listener may switch the screen to paid
		           // after this.
		           setState("pay");
		     }	       
	        
	        /**
	         * Only "wait", "pay" and "paid" are recognised; any other string changes nothing. For
	         * example, "wait" hides both buttons and the trial text and shows the wait text.
	         */
	        void setState(String state) {
	           	if (state.equals("wait")) {
	           		payButton.setVisibility(View.GONE);
	           		paidButton.setVisibility(View.GONE);
	           		waitText.setVisibility(View.VISIBLE);
	           		trialText.setVisibility(View.GONE);
	           		}
	           	
	           	if (state.equals("pay")) {
	        		payButton.setVisibility(View.VISIBLE);
	           		paidButton.setVisibility(View.GONE);
	           		waitText.setVisibility(View.GONE);
	           		trialText.setVisibility(View.VISIBLE);	    
	           		}
	           	
	           	if (state.equals("paid")) {
	        		payButton.setVisibility(View.GONE);
	           		paidButton.setVisibility(View.VISIBLE);
	           		waitText.setVisibility(View.GONE);
	           		trialText.setVisibility(View.VISIBLE);	
	           		// Paid also replaces the trial text with the thank-you message.
	           		trialText.setText(getResources().getString(R.string.t_thankyou)); 
	           		}
	           	}
	        
            @Override
            protected void onNewIntent(Intent intent) {
                    super.onNewIntent(intent);
            
            }	        
            
			/**
			 * Promo dialog built from the edit_label layout; OK dismisses it and shows an "Invalid
			 * code." toast, and Cancel only dismisses it.
			 */
			private void showPromoDialog() {
		    	final Dialog dialog = new Dialog(this,R.style.MyDialog);
		    	View dialogLayout=View.inflate(this, R.layout.edit_label, null);
		    	dialog.setContentView(dialogLayout);
		    	      
		    	TextView header_textview=(TextView) dialogLayout.findViewById(R.id.d_header);
		    	TextView message_textview=(TextView) dialogLayout.findViewById(R.id.d_message);
		    	header_textview.setText("Enter Promo code");
		    	message_textview.setText("Type code below:");
		    	Button okButton=(Button) dialogLayout.findViewById(R.id.btnOK);
		    	Button cancelButton=(Button) dialogLayout.findViewById(R.id.btnCancel);
		    	okButton.setTypeface(Functions.regularTypeface);
		    	cancelButton.setTypeface(Functions.regularTypeface);
		    	header_textview.setTypeface(Functions.regularTypeface);
		    	message_textview.setTypeface(Functions.regularTypeface);
		    	
		    	okButton.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			dialog.dismiss();
		    			Functions.showToast(context,"Invalid code.", true);
		    		}
		    	});	    	  
		    	
		    	cancelButton.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			dialog.dismiss();
		    		}
		    	});
		    	
		    	dialog.show();
			}
}
