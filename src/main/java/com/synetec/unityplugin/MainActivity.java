/*
 * Hosts the Unity player and loads plugin objects named in the assets config, creating each by
 * reflection and calling its init with this activity, a key string and mHandler. Most lifecycle
 * callbacks pass the same call on to every loaded plugin. Unity calls the public methods with JSON
 * naming a plugin key, and doCallSDKMethod invokes the matching one-String method on that plugin
 * by reflection. Plugins answer by posting messages to mHandler, which forwards them to Unity's
 * APIGame object; permission results, resume data and the device id are sent there directly.
 * Restart and exit end the process.
 */
package com.synetec.unityplugin;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.synetec.heroes.tpsdk.UnicSDK;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MainActivity extends UnityPlayerActivity {
	
	/**
	 * Passed unchanged as the second argument of every plugin's init; the activity reads it
	 * nowhere else.
	 */
	private String base64EncodedPublicKey = "";
	
	/**
	 * Extra key read from the current intent in onResume; its string value is forwarded to Unity's
	 * resume handler.
	 */
	private String RESUME_DATA = "resumeData";

	/**
	 * Plugins keyed by the names in SDKConfig; Unity addresses a plugin by passing that same key
	 * as "name". Filled in onCreate and iterated by each forwarded lifecycle callback.
	 */
	Map<String,UnicSDK> SDKMAP = null;
	
	private void doUnitySendMessage(String message)
	{
		//通过UnitySendMessage方法将数据传递给Unity指定的函数
    	UnityPlayer.UnitySendMessage("APIGame", "ReceiveAnroid2UnityMessage", message);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Immersive full screen: the status and navigation bars are hidden, and the layout flags
		// let content draw under them without resizing when they reappear.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN
				|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE);
		
		// instantiate the SDKs listed in the "SDKConfig" property of assets/appConfig
		SDKMAP = new HashMap<String,UnicSDK>();
		Properties props = new Properties();
		try {

		            InputStream in = getAssets().open("appConfig");
		            props.load(in);
		            in.close();
		            
		            
		            // SDKConfig holds a JSON object mapping plugin key to fully qualified class
		            // name, e.g. {"store":"some.pkg.StoreSdk"} yields the SDKMAP entry "store".
		            String config = props.getProperty("SDKConfig");		            
		            JSONObject sdkObj = new JSONObject(config);
		            Iterator<String> iterList = sdkObj.keys();
		            Log.d("Unity", "+--------------> onCreate: " + config);
		            while (iterList.hasNext())
		            {
		            	String key = iterList.next();		            	
		            	String className = sdkObj.getString(key);		            	
		            	Log.d("Unity", "+--------------> key: " + key +" value:"+sdkObj.getString(key));
			            // Needs a public no-argument constructor; a class that isn't a UnicSDK
			            // fails the cast and falls into the last catch.
			            UnicSDK sdk  = (UnicSDK)Class.forName(className).newInstance();
			            
			            // mHandler is already set here because field initializers run during
			            // construction, before onCreate.
			            sdk.init(this,base64EncodedPublicKey,mHandler);
			            SDKMAP.put(key,sdk);
		            }
		            
		        } catch (InstantiationException e) {
		            e.printStackTrace();
		        }catch (IllegalAccessException e) {
		            e.printStackTrace();
		        }catch (ClassNotFoundException e) {
		            e.printStackTrace();
		        }
		        catch (Exception e) {
	            e.printStackTrace();
	        }

	}
	
	
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("Unity", "+--------------> onActivityResult MainActivity");	

        // Every registered plugin sees every result, so each must filter by requestCode itself.
        for (UnicSDK value : SDKMAP.values()) {
        	value.onActivityResult(requestCode, resultCode, data);
        }	
	}
	
	@Override
    public void onStart() {
        super.onStart();
		for (UnicSDK value : SDKMAP.values()) {
        	value.onStart();
        }	
    }
	@Override
    public void onStop() {
        super.onStop();
		for (UnicSDK value : SDKMAP.values()) {
        	value.onStop();
        }
    }
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// onNewIntent calls setIntent, so this is the latest intent. Its resumeData is resent to
		// Unity on every resume.
		Intent intent = getIntent();
		if(intent !=null)
		{
			Bundle bundle = getIntent().getExtras();
			if(bundle!=null)
			{
				if(bundle.containsKey(RESUME_DATA))
				{
					String str = bundle.getString(RESUME_DATA);
					UnityPlayer.UnitySendMessage("APIGame", "ReceiveAnroid2UnityResumeMessage", str);
				}
			}
		}
		for (UnicSDK value : SDKMAP.values()) {
        	value.onResume();
        }
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		for (UnicSDK value : SDKMAP.values()) {
        	value.onPause();
        }
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		for (UnicSDK value : SDKMAP.values()) {
        	value.onDestroy();
        }
	}
	
	/**
	 * Reports to Unity as "permission:code". Already granted sends 0, e.g.
	 * "android.permission.CAMERA:0"; if the system says a rationale should be shown, -1 is sent
	 * without prompting; otherwise the system dialog opens and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	public void requestPermission(String permission) {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				permission);
		if (permissionCheck!=PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				UnityPlayer.UnitySendMessage("APIGame", "ReceiveAnroid2UnityPermissionMessage", permission + ":" + -1);
			} else {
				// 9999 is the request code matched in onRequestPermissionsResult; changing one
				// requires changing the other.
				ActivityCompat.requestPermissions(this, new String[]{permission}, 9999);
			}
		}
		else{
			UnityPlayer.UnitySendMessage("APIGame", "ReceiveAnroid2UnityPermissionMessage", permission+":"+ PackageManager.PERMISSION_GRANTED);
		}
	}
	/**
	 * Returns the raw check result: 0 when granted, -1 when denied.
	 */
	public int hasGrantedPermission(String permission) {
		return ContextCompat.checkSelfPermission(this,
				permission);
	}
	
	/**
	 * Opens this app's system details screen, where the user can grant permissions that the prompt
	 * path no longer offers.
	 */
	public void  startAppSettings(){
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.d("Unity", "onRequestPermissionsResult   requestCode:" + requestCode);
		if(requestCode==9999){
			Log.d("Unity", "onRequestPermissionsResult:" + permissions.length);
			// Only the first permission is reported, matching requestPermission, which asks for
			// one at a time. An empty array, as from a cancelled request, sends nothing to Unity.
			if(permissions.length>0){
				Log.d("Unity", "permissions:" + permissions[0]+ "  " + grantResults[0]);
				UnityPlayer.UnitySendMessage("APIGame", "ReceiveAnroid2UnityPermissionMessage", permissions[0]+":"+ grantResults[0]);
			}
		}
	}
	
	
	/**
	 * Looks up the plugin by key and invokes its method of that name taking one String.
	 * getDeclaredMethod searches only the plugin's own class, so methods inherited from a
	 * superclass aren't found. Unknown keys are ignored; reflection failures, including exceptions
	 * thrown inside the plugin method and wrapped as InvocationTargetException, are only printed.
	 */
	private void doCallSDKMethod(String sdkName,String method,String params)
	{

		// A null becomes the empty string so the invoked method always receives a non-null
		// argument.
		if(params == null)
		{
			params = "";
		}
		Log.d("Unity", "+-------------->doCallSDKMethod sdkName: " + sdkName + " method: "+method+" params: "+params);
		UnicSDK unicSdk = SDKMAP.get(sdkName);
		if(unicSdk !=null)
		{
			try {
				Method m = unicSdk.getClass().getDeclaredMethod(method, String.class);
				m.invoke(unicSdk,params);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} 		
		}
	}
	
    /**
     * Generic entry point from Unity: params is JSON such as
     * {"name":"store","method":"onPayment","params":"..."}. A missing key throws JSONException, so
     * nothing is dispatched.
     */
    public void onCallSDK(String params)
    {
        try {
			JSONObject paramsObj = new JSONObject(params);
			doCallSDKMethod(paramsObj.getString("name"),paramsObj.getString("method"),paramsObj.getString("params"));
		} catch (JSONException e) {
			e.printStackTrace();
		}    	
    }

		
	/**
	 * Created on the thread that constructs the activity, the main thread, so handleMessage runs
	 * there whatever thread a plugin posts from. Only messages with what 101 and a String obj
	 * reach Unity; others are logged and dropped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("Unity", "+--------------> handleMessage: " + msg.obj);
			if(msg.what == 101){
				doUnitySendMessage((String) msg.obj);
			}	
		};
	};
	
	/**
	 * Like onCallSDK, but the method name is fixed; the wrappers below differ only in that name
	 * and need a plugin method with exactly that name and one String parameter.
	 */
	public void onLogin(String params)
	{
		Log.d("Unity", "+-------------->onLogin params: " + params);
		try {
			JSONObject paramsObj = new JSONObject(params);
			doCallSDKMethod(paramsObj.getString("name"),"onLogin",paramsObj.getString("params"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	public void onCheckInventory(String params)
	{
		try {
			JSONObject paramsObj = new JSONObject(params);
			doCallSDKMethod(paramsObj.getString("name"),"onCheckInventory",paramsObj.getString("params"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
	}
	
	public void onQueryInventory(String params)
	{
		
		try {
			JSONObject paramsObj = new JSONObject(params);
			doCallSDKMethod(paramsObj.getString("name"),"onQueryInventory",paramsObj.getString("params"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
	}
	public void onPayment(String params)
	{
		try {
			JSONObject paramsObj = new JSONObject(params);
			doCallSDKMethod(paramsObj.getString("name"),"onPayment",paramsObj.getString("params"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
	}
	
	public void onPaymentSubscription(String params)
	{
		try {
			JSONObject paramsObj = new JSONObject(params);
			doCallSDKMethod(paramsObj.getString("name"),"onPaymentSubscription",paramsObj.getString("params"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
	}
	
	public void onConsumeInventory(String params)
	{
		try {
			JSONObject paramsObj = new JSONObject(params);
			doCallSDKMethod(paramsObj.getString("name"),"onConsumeInventory",paramsObj.getString("params"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
	}
	
	public void onLogout(String params)
	{
		try {
			JSONObject paramsObj = new JSONObject(params);
			doCallSDKMethod(paramsObj.getString("name"),"onLogout",paramsObj.getString("params"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
	};
	
	
	//重新启动应用
	public void Restart(int Ntime)
	{					
		// Delays under 200 ms are raised to 200, e.g. Restart(50) relaunches about 200 ms after
		// now.
		if(Ntime < 200){
			Ntime =  200;
		}
		Log.d("Unity", "========restart " + Ntime);
		Intent restartIntent = getPackageManager().getLaunchIntentForPackage(getPackageName() );
		
		PendingIntent intent = PendingIntent.getActivity(this,0,restartIntent,Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		AlarmManager manager = (AlarmManager)(this.getSystemService(Context.ALARM_SERVICE) );
		
		// RTC uses wall-clock time. The alarm outlives this process, so killing the process right
		// after still lets the launch intent start the app again.
		manager.set(AlarmManager.RTC,  System.currentTimeMillis() + Ntime, intent);
		finish();		
		Process.killProcess(Process.myPid());
		
	}
	//获取imei
	public void GetDeviceToken(String params)
	{
		// params is unused; the device id is sent to Unity's GetIMEI method, and reading it needs
		// the phone-state permission, which requestPermission can obtain first.
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		UnityPlayer.UnitySendMessage("APIGame", "GetIMEI", imei);
	}
	

	@Override  
	public void onConfigurationChanged(Configuration newConfig) {	
	   super.onConfigurationChanged(newConfig);	 
	    for (UnicSDK value : SDKMAP.values()) {
        	value.onConfigurationChanged(newConfig);
        }
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);		
		// Replaces the stored intent before plugins see it, so a later getIntent, including the
		// one in onResume, returns this intent.
		setIntent(intent);
		for (UnicSDK value : SDKMAP.values()) {
        	value.onNewIntent(intent);
        }
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);		
		for (UnicSDK value : SDKMAP.values()) {
        	value.onSaveInstanceState(outState);
        }
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		
		Log.d("unity", " onBackPressed be call ====>");

		for (UnicSDK value : SDKMAP.values()) {
	       value.onBackPressed();
	    }
	}


	
	/**
	 * Sends the task to the back, finishes, shows the home screen, then kills the process; unlike
	 * Restart nothing is scheduled, so the app does not come back by itself.
	 */
	public void exit(){
	    Log.d("unity ", "exit be call ====>");
	    moveTaskToBack(true);
	    finish();
	    
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    Process.killProcess(Process.myPid());
	}

}
