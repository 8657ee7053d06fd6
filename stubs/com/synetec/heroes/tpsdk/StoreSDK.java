// Stand-in for the store and sign-in services' SDK, which can't be had here. It signs in the account
// the game names, owns nothing and takes no payment: every payment answers unpaid.
package com.synetec.heroes.tpsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

public class StoreSDK implements UnicSDK {

	private static final String TAG = "StoreSDK";

	private Handler handler;

	@Override
	public void init(Activity activity, String publicKey, Handler handler)
	{
		Log.d(TAG, "init");
		this.handler = handler;
	}

	/** Sends the game {"method":..,"result":..,"params":..}. */
	private void answer(String method, String result, String params)
	{
		handler.obtainMessage(101, "{\"method\":" + JSONObject.quote(method) + ",\"result\":"
				+ JSONObject.quote(result) + ",\"params\":" + JSONObject.quote(params) + "}").sendToTarget();
	}

	public void onLogin(String params)
	{
		answer("onLogin", "signedIn", params);
	}

	public void onLogout(String params)
	{
		answer("onLogout", "signedOut", params);
	}

	public void onCheckInventory(String params)
	{
		answer("onCheckInventory", "[]", params);
	}

	public void onQueryInventory(String params)
	{
		answer("onQueryInventory", "[]", params);
	}

	public void onPayment(String params)
	{
		answer("onPayment", "unpaid", params);
	}

	public void onPaymentSubscription(String params)
	{
		answer("onPaymentSubscription", "unpaid", params);
	}

	public void onConsumeInventory(String params)
	{
		answer("onConsumeInventory", "notOwned", params);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { Log.d(TAG, "onActivityResult"); }

	@Override
	public void onStart() { Log.d(TAG, "onStart"); }

	@Override
	public void onStop() { Log.d(TAG, "onStop"); }

	@Override
	public void onResume() { Log.d(TAG, "onResume"); }

	@Override
	public void onPause() { Log.d(TAG, "onPause"); }

	@Override
	public void onDestroy() { Log.d(TAG, "onDestroy"); }

	@Override
	public void onConfigurationChanged(Configuration newConfig) { Log.d(TAG, "onConfigurationChanged"); }

	@Override
	public void onNewIntent(Intent intent) { Log.d(TAG, "onNewIntent"); }

	@Override
	public void onSaveInstanceState(Bundle outState) { Log.d(TAG, "onSaveInstanceState"); }

	@Override
	public void onBackPressed() { Log.d(TAG, "onBackPressed"); }
}
