package com.synetec.heroes.tpsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

/**
 * A store or sign-in SDK that MainActivity creates from assets/appConfig. The class also declares
 * the public methods the game calls by name, each taking one String, and answers the game by
 * sending the handler a Message with what 101 and a String obj.
 */
public interface UnicSDK {

	void init(Activity activity, String publicKey, Handler handler);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onStart();

	void onStop();

	void onResume();

	void onPause();

	void onDestroy();

	void onConfigurationChanged(Configuration newConfig);

	void onNewIntent(Intent intent);

	void onSaveInstanceState(Bundle outState);

	void onBackPressed();
}
