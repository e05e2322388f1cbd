/*
 * Drives the app's main screen: it shows reward lists gathered by DataCollectorService, keeps the
 * service's on/off switch, and opens the configuration screen. onCreate checks Google Play
 * Services, registers the static receiver for CUSTOM_INTENT on LocalBroadcastManager, and starts
 * the service if none is running. It then runs a license check, loads a banner ad, wires the
 * checkbox and configure button, and restores the saved switch state. The service pushes
 * "have_new_alerts", "refresh" or "service_error" messages, which the receiver renders as HTML
 * through formatResults. The activity answers with CONFIG_INTENT broadcasts carrying a "type"
 * extra. Views, context, platform and enableService are static and shared with the receiver and
 * static helpers, so those helpers only work once onCreate has assigned the views.
 */
package com.zalvolor.warframealarm;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.zalvolor.warframealarm.service.DataCollectorService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ViewActivity extends Activity 
{
	static final String TAG="WarframeView";
	/**
	 * Public key handed to the LicenseChecker built in onCreate.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	/**
	 * Action of every broadcast this activity sends to the service; savePrefs also sends this same
	 * string as the "type" extra.
	 */
	public static final String CONFIG_INTENT = "com.zalvolor.warframealarm.CONFIG_INTENT";
	/**
	 * Action the static receiver listens for; the service's messages must use it to reach this
	 * screen.
	 */
	public static final String CUSTOM_INTENT = "com.zalvolor.warframealarm.CUSTOM_INTENT";
	/**
	 * Gates ad setup in onCreate and the ad pause, resume and destroy calls in the lifecycle
	 * methods and quit.
	 */
	public static final boolean useAds=true;
	/**
	 * Gates construction of the license checker; when false, mChecker stays null and doCheck does
	 * nothing.
	 */
	public static final boolean useFCMLicensing=true;
	//change this value to true for DEBUG information or false for production build//
	public static boolean debugIt=false;
	/**
	 * True from onStart (and again in onResume) until onStop or quit.
	 */
	public static boolean active=false;
	public static int POLLTIME_MIN=15;
	static String versionInfo="";
	static String baseDir="";
	/**
	 * Refreshed from DataCollectorService.myPlatform on each service message and in onResume, then
	 * upper-cased for the filter header.
	 */
	static String platform="ps4";
	public static String PREFS_FILE = "WarframeAlarmSharedPrefs";	
	/**
	 * Request code for the configuration screen; onActivityResult acts only on this value.
	 */
	static int MY_CONFIG_ACTIVITY=100;
	/**
	 * Rebuilt from empty by the receiver on each message.
	 */
	static String msg="";
	public static boolean hasPermission=false;
	/**
	 * Request code handed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Request code for the WAKE_LOCK request, matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WAKE_LOCK=112;	
	/**
	 * Application context, so static methods can reach preferences and the broadcast manager
	 * without holding a view.
	 */
	static Context mContext;
	static Activity mActivity;
	static CheckBox cb_enable_service;
	/**
	 * Mirrors the checkbox and the "enable_service" preference; onResume uses it to choose between
	 * a placeholder and the match list.
	 */
	static boolean enableService=true;
	/**
	 * Captures enableService each time the configure button is pressed.
	 */
	public static boolean _prevEnableService=false;
	static TextView timestamp;
	/**
	 * Twelve-hour clock with an AM/PM marker, e.g. "05:31 PM", in the device time zone.
	 */
	static SimpleDateFormat sdf=new SimpleDateFormat("hh:mm aaa", Locale.US);
	/**
	 * Parses service timestamps as UTC; see convertFromZulu.
	 */
	static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static {
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Formats in the device's default time zone, so the same UTC instant shows differently on
	 * different devices.
	 */
	static SimpleDateFormat destFmt = new SimpleDateFormat("MM-dd HH:mm");
	static TextView tv_rewarded_items = null;
	static TextView tv_config_info = null;
	static Button btn_cetus_cycle=null;
	public static String appName="";
	Button config_b;
	
	/**
	 * Both are reassigned on every getPrefs or savePrefs call.
	 */
	static SharedPreferences sharedPref=null;
	static SharedPreferences.Editor editor;
	
	    private AdView mAdView;
		private AdRequest mAdRequest;
	
		private Handler         mHandler;
		private LicenseChecker          mChecker;
		private LicenseCheckerCallback  mLicenseCheckerCallback;
			
		//get a broadcast message from the collector service
		private static BroadcastReceiver bReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	msg="";	        	 
				try {
		        	// A missing "type" extra makes equalsIgnoreCase throw; the catch below
		        	// swallows that along with any null view.
		        	String type=intent.getStringExtra("type");
		        	
		        	if(debugIt) Log.i(TAG,"received: "+type);
		        	
		    		if(type.equalsIgnoreCase("have_new_alerts")) {
				    	if(debugIt) {
				    		Log.i(TAG,"received Alert rewards: "+DataCollectorService.alertRewards.size()+" Event rewards: "+DataCollectorService.eventRewards.size()+" Invasion rewards: "
		    		   			  +DataCollectorService.invasionRewards.size()+" on ["+new Date()+"]");
				    	}
						// Sections appear in this fixed order, with matches last. An empty list
						// adds "", so msg stays empty only when every list is empty.
						msg=formatResults("event",DataCollectorService.eventRewards);	
						msg+=formatResults("alert",DataCollectorService.alertRewards);
						msg+=formatResults("invasion",DataCollectorService.invasionRewards);
						msg+=formatResults("Eidolon Job",DataCollectorService.eidolonRewards);
						msg+=formatResults("Eidolon Bounty",DataCollectorService.syndicateRewards);
						msg+=formatResults("Void Trader",DataCollectorService.voidTraderRewards);
						msg+=formatResults("Darvo Daily Deals",DataCollectorService.darvoDailyRewards);
						msg+=formatResults("match",DataCollectorService.myMatchingRewardItems);
						
						// When every list is empty, the old reward text stays on screen; only the
						// platform, filter line and timestamp below are refreshed.
						if(msg.length() >0) {
							msg+="<p/><br/>Updated: "+sdf.format(new Date())+"<p/><i>"+DataCollectorService.cetusCycle+"</i><br/>";
							if(debugIt) Log.i(TAG,"You have ["+DataCollectorService.myMatchingRewardItems.size()+"] matching rewards!");
							// Html.fromHtml(String) is deprecated from API 24 (N), so the flag
							// form is used there and the one-argument form below it.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			                    tv_rewarded_items.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
			                } else {
			                    tv_rewarded_items.setText(Html.fromHtml(msg)); 
			                }

						}
						
						platform=DataCollectorService.myPlatform;
						formatFilters();
						timestamp.setText("Updated: "+sdf.format(new Date()));
		    		}else if(type.equalsIgnoreCase("refresh")) {	
		    			platform=DataCollectorService.myPlatform;
		    			showRewardResults();
		    			formatFilters();
		    		}else if(type.equalsIgnoreCase("service_error")) {	
		    			platform=DataCollectorService.myPlatform;
		    			// Uses the application context because the toast may fire while this
		    			// activity is in the background.
		    			Toast.makeText(mContext, "Error: Could not make connection to Warframe ["+platform+"] stats service!", Toast.LENGTH_LONG).show();
		    			tv_rewarded_items.setText("Can not connect to Warframe ["+platform+"] stats service.");
		    		}
				}catch(Exception ee) {
					ee.printStackTrace();
				}            
	       }
		};

		/**
		 * Set from the running-service query in onCreate and by the start and stop helpers; it
		 * gates the data request at the end of onCreate.
		 */
		public static boolean isDcServiceRunning=false;
		
		/**
		 * Keeps the intent in dcServiceIntent so stopDataCollectorService and the button handlers
		 * can tell this instance started the service.
		 */
		private void startDataCollectorService() {
			if(mContext!=null) {
				dcServiceIntent = new Intent(mContext, dcServiceMonitor);
				mContext.startService(dcServiceIntent);
				isDcServiceRunning=true;
			}
			if(debugIt) Log.i(TAG,"data collector service started.");
		}
		
		/**
		 * Stops the service only if this instance holds the intent that started it, but clears the
		 * flag whenever mContext is set.
		 */
		private void stopDataCollectorService() {
			if(mContext!=null) {
				if(dcServiceIntent!=null) {
					mContext.stopService(dcServiceIntent);
				}
				isDcServiceRunning=false;
			}
			if(debugIt) Log.i(TAG,"data collector service stopped.");			
		}
		
		@Override
		public void onStart(){
			super.onStart();
			if(debugIt) Log.i(TAG,"WarframeView-->onStart()");
			active=true;
		}

		@Override
		public void onStop(){
			  super.onStop();
			  if(debugIt) Log.i(TAG,"WarframeView-->onStop()");
			  active=false;
		}
	    @Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
			if(debugIt) Log.e(TAG,"WarframeView-->onCreate()");
			// mContext outlives the activity; mActivity keeps the activity itself for code that
			// needs a window.
			mContext=getApplicationContext();
			mActivity=ViewActivity.this;			
			appName=mContext.getString(R.string.app_name);
			// Keeps the soft keyboard hidden when the screen opens.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			try {
				// If the "my_app_version" metadata key is absent, getMetaDataInfo returns null and
				// the text ends in "null".
				versionInfo=appName+" (free) "+getMetaDataInfo("my_app_version");
				setContentView(R.layout.activity_view_free);
			}catch(Exception ee) {
				Log.e(TAG,ee.getMessage());
				ee.printStackTrace();
			}

			// The store page for Play Services opens through the market: scheme, falling back to
			// https when nothing handles it. finish() only schedules the close, so the rest of
			// onCreate still runs.
			if(!isGooglePlayServicesAvailable()) {
    		    Log.e(TAG, "Google Play Services not available. Going to playStore to resolve.");
    	        Toast.makeText(getApplicationContext(),"Google Play Services is outdated.. Please update in order for app to work correctly!", Toast.LENGTH_LONG).show();
    	        try {
    	        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.gms")));
    	        }catch(ActivityNotFoundException e) {
    	        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.gms")));
    	        }
    	        finish();
    	    } else {
		        if(debugIt) Log.i(TAG,"Google Play Services available.");				
    	    }			
		    
			// Registered on the process-local LocalBroadcastManager; onDestroy and quit unregister
			// it.
			if(bReceiver!=null) {
				try {
					if(debugIt) Log.i(TAG,"registering broadcast receiver");
					LocalBroadcastManager.getInstance(this).registerReceiver((bReceiver),
	    				  new IntentFilter(CUSTOM_INTENT)
					);
				}catch(Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}			
			
		    // Queries running services and starts one only if none of this class is found.
		    isDcServiceRunning=isMyServiceRunning(DataCollectorService.class);
	    	if(!isDcServiceRunning) {
	    		if(debugIt) Log.i(TAG,"starting data collector service..");
	    		startDataCollectorService();
	    	}else {
	    		if(debugIt) Log.i(TAG,"data collector service is already running..");
	    	}            
	    	
	    	if(useFCMLicensing) {
	    		//LICENSING CODE BELOW
				mHandler = new Handler();
		        // Try to use more data here. ANDROID_ID is a single point of attack.
		        mLicenseCheckerCallback=new MyLicenseCheckerCallback();
		        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	
				// Construct the LicenseChecker with a Policy.
				mChecker=new LicenseChecker(this, new ServerManagedPolicy(this,new AESObfuscator(SALT, getPackageName(), deviceId)),BASE64_PUBLIC_KEY);
				doCheck();
	    	}
		    
			versionInfo=appName+" (free) "+getMetaDataInfo("my_app_version");
			
			//SHOW/HIDE THE AD
			//newer method to initialize the mobile ads..
		    try {
		    	// The app id comes from resources. A loadAd failure is logged without aborting,
		    	// and the 0.85 alpha applies only on API 11 and later.
		    	if(useAds) {
					MobileAds.initialize(getApplicationContext(),getString(R.string.banner_ad_app_id));
					// Look up the AdView as a resource and load a request.
					mAdView = (AdView) findViewById(R.id.adView);
					mAdRequest = new AdRequest.Builder().build();
					try {
			   			mAdView.loadAd(mAdRequest);	   
			   			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				            mAdView.setAlpha(0.85f);
			   			}
			   		}catch(Exception e) { 
			   			Log.e(TAG,e.getLocalizedMessage()); 
			   		}
					if(mAdView!=null) {
						mAdView.setAdListener(new AdListener() {
							@Override
							public void onAdLoaded() {
								// Emitted when an ad is loaded.
								// Get Banner Size from Adview.
								int bannerHeight = mAdView.getHeight();
							}
							@Override
							public void onAdFailedToLoad(int errorCode) {
								// Emitted when an ad request failed.
								Log.e(TAG,"failed to load Ad. "+errorCode);
							}
							@Override
							public void onAdOpened() {
								// Emitted when the user opens the app that they clicked on the Ad
							}
							@Override
							public void onAdLeftApplication() {
								// Emitted when the user has left the app after the click on the Ad
							}
							@Override
							public void onAdClosed() {
								// Emitted when the Ad closes
							}
						});
					}
					
		    	}
		    }catch(NoClassDefFoundError ex) {
		    	// Reached when the ads classes cannot be loaded at run time; the screen carries on
		    	// without an ad.
		    	Log.e(TAG,"gor error in loadAd: "+ex.getMessage());
		    }
			// Reset on each create and set only from the current grant state.
			hasPermission=false;
			if (ContextCompat.checkSelfPermission(this,Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
				hasPermission=true;
			}
			
			if(debugIt) Log.i(TAG," has wakelock Permission: "+hasPermission);
			if(!hasPermission) {
				// The runtime request is made only on API levels above 23; the answer arrives in
				// onRequestPermissionsResult.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WAKE_LOCK}, REQUEST_WAKE_LOCK);
				}
			}

			Toast.makeText(getApplicationContext(), versionInfo, Toast.LENGTH_SHORT).show();
			
	       //wire up the fields to vars
	       tv_rewarded_items=(TextView)findViewById(R.id.tv_rewarded_items);
	       // The receiver and static helpers write to these static views, so formatFilters,
	       // showRewardResults or getPrefs called before this point would throw
	       // NullPointerException.
	       tv_config_info=(TextView)findViewById(R.id.tv_config_info);
	       cb_enable_service=(CheckBox)findViewById(R.id.cb_enable_service);
	        // One click sends two broadcasts: "enable" or "disable" here, then the CONFIG_INTENT
	        // type from savePrefs.
	        cb_enable_service.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Is the button now checked?
			        if(cb_enable_service.isChecked()) {
				    	if(debugIt) Log.i(TAG,"cb_enable_service Checked");
			        	enableService=true;
				    	// dcServiceIntent is set only when this activity started the service. If
				    	// the service was already running at onCreate, the enable or disable
				    	// broadcast is not sent, though savePrefs still broadcasts.
				    	if(dcServiceIntent!=null) {
				    		broadcastIntent("enable");
				    	}						        	
			    		tv_rewarded_items.setText("Service Enabled. Waiting for Reward Results..");
			        }else {
				    	if(debugIt) Log.i(TAG,"cb_enable_service Un-Checked");
				    	enableService=false;
				    	if(dcServiceIntent!=null) {
							broadcastIntent("disable"); 
				    	}				    		
			        }
			        savePrefs();
				}
			});

	        config_b = (Button) findViewById(R.id.btn_configure);
	        config_b.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if(debugIt) Log.i(TAG,"configure button pressed disabling service to configure..");
	            	// Tells the service configuration is starting and opens MainActivity for a
	            	// result. onActivityResult then always sends "configure_end".
	            	_prevEnableService=enableService;
	            	if(dcServiceIntent!=null) { 
	            		broadcastIntent("configure_start"); 
	            	}
    		    	// The intent is built once and reused on later presses; haveMadeChanges is
    		    	// reset before each launch.
    		    	if(configIntent==null)
    		    		configIntent= new Intent(mContext, MainActivity.class); //Show preference activity
    		    	MainActivity.haveMadeChanges=false;
    		    	startActivityForResult(configIntent,MY_CONFIG_ACTIVITY);
	            }
	        });
			
			timestamp=(TextView)findViewById(R.id.timestamp);
			
			// The preference defaults to false, so on a first run the box shows unchecked even
			// though the service was started above.
			getPrefs();
						
			// Only a service that was already running is asked for data here; a freshly started
			// one is not.
			if(isDcServiceRunning)
				DataCollectorService.getAsyncData(true);			
	    	
	    }
	    
		/**
		 * Writes a header such as "PS4 Filters (3):" when platform is "ps4" and three filters are
		 * set, followed by the raw filter text. With empty myFilters the previous text is kept.
		 */
		public static void formatFilters()
		{	
			if(DataCollectorService.myFilters.length() >0) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
		            tv_config_info.setText(Html.fromHtml("<b>"+platform.toUpperCase()+" Filters ("+DataCollectorService.myFiltersToMatch.size()+"):</b> "+DataCollectorService.myFilters, Html.FROM_HTML_MODE_COMPACT));
		        } else {
		            tv_config_info.setText(Html.fromHtml("<b>"+platform.toUpperCase()+" Filters ("+DataCollectorService.myFiltersToMatch.size()+"):</b> "+DataCollectorService.myFilters)); 
		        }
			}
		}
		
		/**
		 * The next formatFilters call overwrites this text.
		 */
		public static void updateForCetusAlarm(String msg) {
		    tv_config_info.setText(msg);
		}
		
		/**
		 * Needs mContext and cb_enable_service to be set. setChecked does not fire the
		 * OnClickListener, so restoring the box sends no broadcast.
		 */
		public static void getPrefs()
		{
			sharedPref = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			enableService=sharedPref.getBoolean("enable_service", false);
			cb_enable_service.setChecked(enableService);
		}
		
		/**
		 * Reads the checkbox rather than enableService and writes with commit, which is
		 * synchronous. It then notifies the service, with CONFIG_INTENT itself as the type.
		 */
		public static void savePrefs()
	    {
	        sharedPref = mContext.getSharedPreferences(ViewActivity.PREFS_FILE, Context.MODE_PRIVATE);
	        editor = sharedPref.edit();
	        enableService=cb_enable_service.isChecked();
	        editor.putBoolean("enable_service",enableService);
	        editor.commit();
	        if(debugIt) Log.i(TAG,"configure enabled or disabled service..");
	        broadcastIntent(ViewActivity.CONFIG_INTENT);
	    }		
				 
	    /**
	     * Compares class names with the system's running-service list and returns false when
	     * mContext is null. From API 26 that list covers only the caller's own services.
	     */
	    public boolean isMyServiceRunning(Class<?> serviceClass) { 
	    	if(mContext!=null) {
		        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		            if (serviceClass.getName().equals(service.service.getClassName())) {
		    	    	if(debugIt) Log.i(TAG,serviceClass.getName()+" is Running! ");
		                return true;
		            }
		        }
	    	}
	    	if(debugIt) Log.i(TAG,serviceClass.getName()+" NOT Running! ");
	        return false;
	    }
	    
	    /**
	     * Local broadcasts reach only receivers registered in this process.
	     */
	    public static void broadcastIntent(String type) {
			 //Intent values need to match package values
	    	 Intent intent = new Intent(CONFIG_INTENT);
			 intent.putExtra("type",type);
			 LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	    }
	    
		/**
		 * Shows only the matches, with an update stamp and DataCollectorService.cetusCycle in
		 * italics, or a fixed message when there are none.
		 */
		public static void showRewardResults() {
			String res="";
			if(DataCollectorService.myMatchingRewardItems.size()>0) {
				res=formatResults("match",DataCollectorService.myMatchingRewardItems);
				res+="<p/><br/>Updated: "+sdf.format(new Date())+"<p/><i>"+DataCollectorService.cetusCycle+"</i><br/>";
			}
			
			if(res.length() >0) {
				if(debugIt) Log.i(TAG,"You have ["+DataCollectorService.myMatchingRewardItems.size()+"] matching rewards!");
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
		            tv_rewarded_items.setText(Html.fromHtml(res, Html.FROM_HTML_MODE_COMPACT));
		        } else {
		            tv_rewarded_items.setText(Html.fromHtml(res)); 
		        }
			}else {
				tv_rewarded_items.setText("No Matching rewards.");
			}							
		}
		
	    /**
	     * The pattern has no zone, fraction or 'Z', and parse(String) stops after the seconds, so
	     * the rest is ignored. It is read as UTC and shown in local time: on a device in UTC
	     * "2017-11-10T17:31:43.2705360Z" gives "11-10 17:31". Text that does not parse returns "".
	     */
	    public static String convertFromZulu(String z)
	    {
	        // 2017-11-10T17:31:43.2705360Z	
	        String dt="";
	        try
	        {            
	            Date date = format.parse(z);
	            dt=destFmt.format(date);
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
	        return dt;
	    }
	    
		/**
		 * Returns "" for an empty list. With one or more items it emits a bold header with the
		 * count and opens an ordered list. An unknown type gets no header but its items are still
		 * listed. For two alert items the result is "<br/><b>Alert Items (2):</b><ol>" plus two li
		 * entries, with the second closing the ol.
		 */
		public static String formatResults(String type,ArrayList<WarframeRewardItem> itemlist) {
			String msg="";
			if(itemlist.size()>0) {
				if(type.equalsIgnoreCase("alert")) {
					msg="<br/><b>Alert Items ("+itemlist.size()+"):</b><ol>";
				}
				else if(type.equalsIgnoreCase("event")) {
					msg="<br/><b>Event Items ("+itemlist.size()+"):</b><ol>";
				}
				else if(type.equalsIgnoreCase("invasion")) {
					msg="<br/><b>Invasion Items ("+itemlist.size()+"):</b><ol>";
				}else if(type.equalsIgnoreCase("Eidolon Job")) {
					msg="<br/><b>Eidolon Jobs ("+itemlist.size()+"):</b><ol>";
				}else if(type.equalsIgnoreCase("Eidolon Bounty")) {
					msg="<br/><b>Eidolon Bounties ("+itemlist.size()+"):</b><ol>";
				}else if(type.equalsIgnoreCase("Void Trader")) {
					msg="<br/><b>Void Trader Inventory ("+itemlist.size()+"):</b><ol>";
				}else if(type.equalsIgnoreCase("Darvo Daily Deals")) {
					msg="<br/><b>Darvo Daily Deals ("+itemlist.size()+"):</b><ol>";
				}else if(type.equalsIgnoreCase("match")) {
					// The header takes its platform from the first item only.
					msg="<br/><b>Your "+itemlist.get(0).platform+" Matching Items ("+itemlist.size()+"):</b><ol>";
				}
			}
			
			if(itemlist.size() > 0) {
				for(int i=0;i<itemlist.size();i++) {
					// isNightmare is a Boolean, so the == true checks below unbox it and a null
					// would throw; eventDesc, enemyLevel, missionFaction and invasionPosition must
					// likewise be non-null.
					Boolean isNightmare=itemlist.get(i).isNightmare;
					WarframeRewardItem item=itemlist.get(i);
					if(i==itemlist.size()-1) { //the last item also closes the list
						msg+="<br/><li> "+
								((isNightmare==true) ? "Nightmare! ":"")+												
								(item.eventDesc.toLowerCase().contains("gift from") ? item.eventDesc+" ":"")+
								(item.vsInfestation==true ? "Infestation: ":"")+
								item.missionNodeName+" "+
								(item.enemyLevel.length() > 0?" ("+item.enemyLevel+") ":"")+
								item.missionType+" "+
								(item.missionFaction.length()>0?"("+item.missionFaction+") ":"")+
								(item.invasionPosition.length()>0?" <b>"+item.invasionPosition+"-->":"<b>"+item.type+"-->")+
								(!type.equalsIgnoreCase("Void Trader") && !type.equalsIgnoreCase("Darvo Daily Deals") ? "Reward: ":"Item: ")+item.desc+
								"</b>"+								
								" expires <i>[";
								// Events, Eidolon jobs and Void Trader items carry an ISO expiry
								// that is converted; every other item shows its eta text as given.
								if(type.equalsIgnoreCase("event") || item.type.equalsIgnoreCase("event") || item.type.equalsIgnoreCase("Eidolon Job") || item.type.equalsIgnoreCase("Void Trader")) {
									msg+=convertFromZulu(item.expiry)+"]</i></li></ol><p/>";
								}else {
									msg+=item.eta+"]</i></li></ol><p/>";
								}																	
					}else {
						// This branch differs from the one above only in not closing the ol, so
						// changes to the item layout must be made in both.
						msg+="<br/><li> "+
								((isNightmare==true) ? "Nightmare! ":"")+
								(item.eventDesc.toLowerCase().contains("gift from") ? item.eventDesc+" ":"")+
								(item.vsInfestation==true ? "Infestation: ":"")+
								item.missionNodeName+" "+
								(item.enemyLevel.length() > 0?" ("+item.enemyLevel+") ":"")+
								item.missionType+" "+
								(item.missionFaction.length()>0?"("+item.missionFaction+") ":"")+
								(item.invasionPosition.length()>0?" <b>"+item.invasionPosition+"-->":"<b>"+item.type+"-->")+
								(!type.equalsIgnoreCase("Void Trader") && !type.equalsIgnoreCase("Darvo Daily Deals") ? "Reward: ":"Item: ")+item.desc+
								"</b>"+								
								" expires <i>[";
								if(type.equalsIgnoreCase("event") || item.type.equalsIgnoreCase("event") || item.type.equalsIgnoreCase("Eidolon Job") || item.type.equalsIgnoreCase("Void Trader")) {
									msg+=convertFromZulu(item.expiry)+"]</i></li><p/>";
								}else {
									msg+=item.eta+"]</i></li><p/>";
								}															
					}
			    }
		    }
			return msg;
		}
		
		//do LVL license check
		private void displayDialog(final boolean showRetry) {
		        // Posted to mHandler, created on the main thread in onCreate, so showDialog runs
		        // there whatever thread the license callback uses; id 1 selects the retry dialog.
		        mHandler.post(new Runnable() {
		            public void run() {
		                showDialog(showRetry ? 1 : 0);
		            }
		        });
		    } //displayDialog
		    
	    /**
	     * Does nothing when mChecker is null; otherwise the answer comes back through
	     * mLicenseCheckerCallback.
	     */
	    private void doCheck() {
	    	if(debugIt) Log.i(TAG,"LVL licensing doCheck result: "+getString(R.string.checking_license));
		    if(mChecker!=null) {
		    	mChecker.checkAccess(mLicenseCheckerCallback);
		    }
		} //doCheck
		
		//handle LVL callbacks based on result
		private void displayResult(final String result) {
		      // Only logs the result, on the handler's thread.
		      mHandler.post(new Runnable() {
		          public void run() {
		    		    		  
		            if(debugIt) Log.i(TAG,"LVL licensing displayResult: "+result);
		          }
		      });
		} //displayResult
		
		// salt for the license policy obfuscator
		private static final byte[] SALT = new byte[] {
		    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		    0, 0, 0, 0, 0, 0, 0, 0, 0
		};
		
	    //show dialog for LVL license check
		@Override
		protected Dialog onCreateDialog(int id) {
		    // Id 1 gives a retry button that reruns doCheck; any other id gives a buy button that
		    // opens this package's store listing. The quit button finishes the activity.
		    final boolean bRetry = id == 1;
		    return new AlertDialog.Builder(this)
		        .setTitle(R.string.unlicensed_dialog_title)
		        .setMessage(bRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
		        .setPositiveButton(
		            bRetry ? R.string.retry_button : R.string.buy_button,
		            new DialogInterface.OnClickListener() {
		        		boolean mRetry = bRetry;
			            public void onClick(DialogInterface dialog, int which) {
			                if (mRetry) {
			                    doCheck();
			                } else {
			                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=" + getPackageName()));
			                    startActivity(marketIntent);
			                }
			            }
		        }).setOnKeyListener(new DialogInterface.OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// The listener returns true for every key, so the dialog consumes them
						// all; Back ends the activity and the process.
						if(keyCode == KeyEvent.KEYCODE_BACK){
							finish();
							System.exit(0);
						}
						return true;
					}        			
		        }).setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
    	            finish();
		            }
		        }).create();
		    } //onCreateDialog
				    
	    //get metadata info for util purposes
		public String getMetaDataInfo(String tag) {
			// Returns "" when the package or its metadata bundle is missing; the
			// NullPointerException from a null bundle is caught here. A missing key returns null.
			String metaDataValue="";
			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				metaDataValue = bundle.getString(tag);
			}catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "error: getMetaDataInfo: Failed to load meta-data, NameNotFound: " + e.getMessage());
			}catch (NullPointerException e) {
				Log.e(TAG, "error: getMetaDataInfo: Failed to load meta-data, NullPointer: " + e.getMessage());
			}
			return metaDataValue;
		} //end getMetaDataInfo
		
		//get version of Google Play Services available
	    private boolean isGooglePlayServicesAvailable() {
	        // Any result other than SUCCESS returns false. Only user-resolvable errors show the
	        // Play Services error dialog; others are just logged.
	        GoogleApiAvailability gApi=GoogleApiAvailability.getInstance();
	        int resultCode = gApi.isGooglePlayServicesAvailable(this);

	        if (resultCode != ConnectionResult.SUCCESS) {
	            if (gApi.isUserResolvableError(resultCode)) {
	    		    Log.e(TAG, "UserResolvableError->Google Play Services not available: "+GooglePlayServicesUtil.getErrorString(resultCode));
		        	Toast.makeText(getApplicationContext(),"No uptodate Google Play Services available.. App will quit.", Toast.LENGTH_LONG).show();
		            gApi.getErrorDialog(this, resultCode,PLAY_SERVICES_RESOLUTION_REQUEST).show();
	            } else {
	    		    Log.e(TAG, "No UserResolvableError->Google Play Services not available: "+GooglePlayServicesUtil.getErrorString(resultCode));
	            }
	            return false;
	        }
	        return true;
	    }//end isGooglePlayServicesAvailable
	    
	    @Override
	    public void onRequestPermissionsResult(int requestCode,
	            String permissions[], int[] grantResults){
	    	if(debugIt) {
        		Log.i(TAG, "onRequestPermissionsResult firing ..............");
	    	}
	    	
	    	boolean success;
	        switch (requestCode){
	            case REQUEST_WAKE_LOCK:
	                // An empty grantResults array, as when the request is cancelled, counts as a
	                // denial.
	                success = (grantResults.length > 0)
	                                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
	                if (success){
	                	if(debugIt) {
	                		Log.i(TAG, "request WAKE_LOCK permission granted.");
	                	}
	                }else {
	                	if(debugIt) {
	                		Log.i(TAG, "request WAKE_LOCK permission NOT granted.");
	                	}	                	
	                    Toast.makeText(this, "You need to grant the WAKE_LOCK permission to use the alarm in the app when the screen is off.", Toast.LENGTH_LONG).show();
	                }
	                break;
	            default:
	            	// Any other request code counts as success, so hasPermission becomes true for
	            	// it as well.
	            	success=true;
	                break;
	        }
	        if(success) {
	        	if(debugIt) Log.i(TAG,"granted WAKE_LOCK");
		    	hasPermission=true;
			}else{
	        	if(debugIt) Log.i(TAG,"NOT granted WAKE_LOCK");
			}
	    }    	    	    
	    
	    @Override
	    public void onResume(){
	    	super.onResume();	    	
			if(debugIt) Log.i(TAG,"onResume()");
			active=true;

			// Refreshes the platform and shows either a prompt to configure or the current
			// matches, then the filter line.
			platform=DataCollectorService.myPlatform;
        	//optionally show last reward results on resume
        	if (!enableService) {
        		tv_rewarded_items.setText("Configure Resource Filters and Enable Service to get matching rewards.");
        	} else {
        		showRewardResults();
        	}
	    	formatFilters();
	    	
			if(mAdView!=null) { 
				if(useAds) {
					mAdView.resume();
				}
			}
	    }
	    
	    @Override
	    public void onPause() {
			// The ad is paused before the activity pauses.
			if(mAdView!=null) { 
				if(useAds) {
					mAdView.pause();
				}
			}	    	
			if(debugIt) Log.i(TAG,"onPause()");
	        super.onPause();	        	    
	    }
	    
	    @Override
	    public void onDestroy(){		
			if(mAdView!=null) { 
				if(useAds) {
					mAdView.destroy();
				}
			}
			// Pairs with the registration in onCreate.
			unregisterBroadcastReceivers();
			if(debugIt) Log.i(TAG,"WarframeView-->onDestroy()");
	        super.onDestroy();		
	    }//end onDestroy
	   
	    /**
	     * Class used to build the start intent and to search the running-service list.
	     */
	    Class<?> dcServiceMonitor = DataCollectorService.class;
	    /**
	     * Set only by startDataCollectorService; the button handlers check it before broadcasting.
	     */
	    public Intent dcServiceIntent = null;
	    /**
	     * Built on the first configure press and reused afterwards.
	     */
	    Intent configIntent = null;
	    
	   /**
	    * Any exception from unregistering is logged and swallowed.
	    */
	   public void unregisterBroadcastReceivers(){
	    	if(bReceiver!=null) { 
	            try {
	            	if(debugIt) Log.i(TAG, "unregistered bReceiver broadcast receiver..");
	            	LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver); 
	            }catch(Exception ee) {
	            	Log.e(TAG,"unregister bReceiver BroadcastReceiver got error: "+ee.getLocalizedMessage());
	            }	    	    	
	    	}
	   }
	    
	    /**
	     * A non-cancelable list dialog: choice 0 calls quit, choice 1 just closes it.
	     */
	    private void questionQuit(Context mContext) {
			   AlertDialog.Builder builder;
			   CharSequence items[] = new CharSequence[] {"Yes, quit now","No, cancel and go back"};
			   builder = new AlertDialog.Builder(mContext);
			   builder.setCancelable(false);
			   builder.setTitle("Are you sure you want to quit?");
			   builder.setItems(items, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int item) {
			        	   switch(item) {
			        	   		case 0:
			        	   			quit();
			        	   			break;
			        	   		case 1:
			        	   			break;
			        	   }
			           }
			    }).show();
			   builder.create();    	
		}	   
	   
	    /**
	     * Unregisters the receiver, destroys the ad and closes MainActivity if it is open. On API
	     * 21 and later the task is also removed from recents.
	     */
	    public void quit() {
	      	unregisterBroadcastReceivers();
			if(mAdView!=null) { 
				if(useAds) {
					mAdView.destroy();
				}
			}
			   
	    	if(MainActivity.mActivity!=null) {
	    		MainActivity.mActivity.finish(); //this will finish config activity.
	    	}
	    	active=false;
			if(debugIt) Log.i(TAG,"WarframeView-->quit()");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAndRemoveTask();
			}else {
				finish();
			}
	    }
	    
	    /**
	     * Replaces the default Back behaviour with a quit confirmation.
	     */
	    public void onBackPressed () {
	    	if(debugIt) Log.i(TAG,"onBackPressed()");
	    	questionQuit(this);
	    }
	    
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(debugIt) Log.i(TAG,"WarframeView-->onActivityResult("+requestCode+") RESULT=["+resultCode+"]");
			if(requestCode==MY_CONFIG_ACTIVITY){
				if (resultCode==RESULT_OK) {
					String result=data.getStringExtra("made_changes");
					if(debugIt) Log.i(TAG,"WarframeView-->RESULT_OK. Made changes config ["+result+"]");
					if(result.equalsIgnoreCase("true")) {
						tv_rewarded_items.setText("Clearing results after config changes.");
						if(debugIt) Log.i(TAG,"WarframeView-->onActivityResult sending clear_results broadcast event..");
						broadcastIntent("clear_results");							
					}
				}
				if (resultCode==RESULT_CANCELED) {
					if(debugIt) Log.i(TAG,"WarframeView-->RESULT_CANCELED. No changes made to config..");
				}
				if(debugIt) Log.i(TAG,"WarframeView-->onActivityResult sending configure_end broadcast event..");
				broadcastIntent("configure_end");
			}						
		}
		
	    	    
	    //LVL license call backs are here
	    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		    	/**
		    	 * Only logs and records the verdict; access is not changed.
		    	 */
		    	public void allow(int policyReason) {
		    		if (isFinishing()) {
			            // Don't update UI if Activity is finishing.
			            return;
			        }
		    		if(debugIt) Log.i(TAG,"LVL licensing result: Allowed. Your app is valid and licenced");	
		    		displayResult(getString(R.string.allow));
		    	} //end allow
		
		    	/**
		    	 * ServerManagedPolicy.RETRY gives the retry dialog; any other reason gives the buy
		    	 * dialog.
		    	 */
		    	public void dontAllow(int policyReason) {
			       if (isFinishing()) {
		            // Don't update UI if Activity is finishing.
		            return;
		           }
					displayResult(getString(R.string.dont_allow));
					// Should not allow access. Show a dialog that informs the user and
					// gives them the option to retry the license verification request.
					if(debugIt) Log.i(TAG,"LVL licensing result: Not Allowed. Your app is invalid and unlicenced. Please get it from the Android Playstore");
					
		    		displayDialog(policyReason == ServerManagedPolicy.RETRY);
		    	} //end dontAllow
		
		    	
		    	/**
		    	 * The formatted error text is only logged; the user always sees the buy dialog.
		    	 */
		    	public void applicationError(int errorCode) {
			        if (isFinishing()) {
			            // Don't update UI if Activity is finishing.
			            return;
			        }
					String result = String.format(getString(R.string.application_error), "" + errorCode);
					if(debugIt) Log.i(TAG,"LVL licensing error result: "+result);
					displayDialog(false);
				}
	    } //end MyLicenseCheckerCallback
}
