/*
 * Tests MainActivity under Robolectric by launching it, calling its public entry points and
 * checking what came out. What reached the SDK is read from the StoreSDK log tag, and what reached
 * the game from the UnitySendMessage tag that UnityPlayer logs under. Permission requests, started
 * activities, alarms and process kills are read from Robolectric's shadows. ShadowLog keeps every
 * line logged since the test began, so a test that wants only later messages must clear it first.
 * Each test checks the log only through logs().
 */
package com.synetec.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.synetec.heroes.tpsdk.StoreSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * READ_PHONE_STATE is the permission whose rationale flag and grant the permission tests
	 * switch through the package manager and application shadows.
	 */
	private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

	/** The messages logged under tag once the main looper has run: "UnitySendMessage" holds what reached the game. */
	private static List<String> logs(String tag)
	{
		// StoreSDK answers through a Handler message, so until the main looper runs its queue the
		// answer is still pending and would be missing from the log.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static MainActivity launch()
	{
		// setup() drives create, start and resume, so every test begins with the SDK's init,
		// onStart and onResume already logged.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void launchHidesBarsAndRegistersTheConfiguredSDKs()
	{
		MainActivity activity = launch();
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		assertTrue(activity.SDKMAP.get("store") instanceof StoreSDK);
		// init must be the first line under the StoreSDK tag, before any lifecycle callback.
		assertEquals("init", logs("StoreSDK").get(0));
	}

	@Test
	public void everyActivityCallbackReachesTheSDK()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().onActivityResult(1, 0, null);
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape).newIntent(new Intent()).saveInstanceState(new Bundle());
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		// The list is compared whole and in order: the three setup entries come first, then the
		// callbacks in the order this test fires them, with pause, stop and destroy last.
		assertEquals(List.of("init", "onStart", "onResume", "onActivityResult", "onConfigurationChanged", "onNewIntent",
				"onSaveInstanceState", "onBackPressed", "onPause", "onStop", "onDestroy"), logs("StoreSDK"));
	}

	@Test
	public void resumeDataOfTheLatestIntentIsSentOnResumeOnlyWhenItHasSome()
	{
		launch();
		// A launch whose intent has no resumeData extra must send the game nothing.
		assertEquals(List.of(), logs("UnitySendMessage"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("resumeData", "level3");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Each game message is logged as object.method(message), so here the resume message
		// carries the extra's value.
		assertEquals(List.of("APIGame.ReceiveAnroid2UnityResumeMessage(level3)"), logs("UnitySendMessage"));
		// Clearing drops the level3 line, so the next check sees only what the new intent and
		// resume produce.
		ShadowLog.clear();
		// The activity is paused before the new intent, and resume then sends level4 alone, the
		// extra of the latest intent.
		controller.pause().newIntent(new Intent(intent).putExtra("resumeData", "level4")).resume();
		assertEquals(List.of("APIGame.ReceiveAnroid2UnityResumeMessage(level4)"), logs("UnitySendMessage"));
	}

	@Test
	public void onCallSDKRunsTheNamedMethodAndDropsBadCalls()
	{
		MainActivity activity = launch();
		// The first call lacks params, the second names no registered SDK and the third names no
		// method that SDK has, and the next check expects none of them to reach the game.
		activity.onCallSDK("{\"name\":\"store\",\"method\":\"onPayment\"}");
		activity.onCallSDK("{\"name\":\"nope\",\"method\":\"onPayment\",\"params\":\"gem\"}");
		activity.onCallSDK("{\"name\":\"store\",\"method\":\"nope\",\"params\":\"gem\"}");
		assertEquals(List.of(), logs("UnitySendMessage"));
		activity.onCallSDK("{\"name\":\"store\",\"method\":\"onPayment\",\"params\":\"gem\"}");
		// The answer's keys come in the order StoreSDK builds them: method, result, params.
		assertEquals(List.of("APIGame.ReceiveAnroid2UnityMessage({\"method\":\"onPayment\",\"result\":\"unpaid\",\"params\":\"gem\"})"), logs("UnitySendMessage"));
	}

	@Test
	public void signInAndStoreCallsAnswerTheGame()
	{
		MainActivity activity = launch();
		String call = "{\"name\":\"store\",\"params\":\"p\"}";
		activity.onLogin(call);
		activity.onCheckInventory(call);
		activity.onQueryInventory(call);
		activity.onPayment(call);
		activity.onPaymentSubscription(call);
		activity.onConsumeInventory(call);
		activity.onLogout(call);
		// Each fragment is spliced between "method":" and ","params" below; for example
		// "onPayment\",\"result\":\"unpaid" becomes
		// {"method":"onPayment","result":"unpaid","params":"p"}.
		String[] answers = {"onLogin\",\"result\":\"signedIn",
				"onCheckInventory\",\"result\":\"[]", "onQueryInventory\",\"result\":\"[]", "onPayment\",\"result\":\"unpaid",
				"onPaymentSubscription\",\"result\":\"unpaid", "onConsumeInventory\",\"result\":\"notOwned",
				"onLogout\",\"result\":\"signedOut"};
		List<String> expected = new ArrayList<>();
		for (String answer : answers) {
			expected.add("APIGame.ReceiveAnroid2UnityMessage({\"method\":\"" + answer + "\",\"params\":\"p\"})");
		}
		assertEquals(expected, logs("UnitySendMessage"));
	}

	@Test
	public void permissionRequestAnswersGrantedRationaleOrAndroidsResult()
	{
		MainActivity activity = launch();
		// With the rationale flag set, requestPermission must ask Android for nothing, which the
		// null below checks.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
		activity.requestPermission(PHONE);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, false);
		activity.requestPermission(PHONE);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(9999, request.requestCode);
		assertArrayEquals(new String[] {PHONE}, request.requestedPermissions);
		// The one message so far is the -1 that was sent for the rationale case.
		assertEquals(1, logs("UnitySendMessage").size());
		// A result with request code 1 is ignored, and so is a 9999 result with empty arrays; only
		// the denied 9999 result that follows is passed on.
		activity.onRequestPermissionsResult(1, new String[] {PHONE}, new int[] {0});
		activity.onRequestPermissionsResult(9999, new String[0], new int[0]);
		activity.onRequestPermissionsResult(9999, new String[] {PHONE}, new int[] {-1});
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
		// Once granted, the call answers 0 straight away; -1 and 0 are PackageManager's
		// PERMISSION_DENIED and PERMISSION_GRANTED.
		activity.requestPermission(PHONE);
		assertEquals(List.of("APIGame.ReceiveAnroid2UnityPermissionMessage(" + PHONE + ":-1)",
				"APIGame.ReceiveAnroid2UnityPermissionMessage(" + PHONE + ":-1)",
				"APIGame.ReceiveAnroid2UnityPermissionMessage(" + PHONE + ":0)"), logs("UnitySendMessage"));
	}

	@Test
	public void hasGrantedPermissionGivesAndroidsAnswer()
	{
		MainActivity activity = launch();
		// -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED, as Android reports them.
		assertEquals(-1, activity.hasGrantedPermission(PHONE));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
		assertEquals(0, activity.hasGrantedPermission(PHONE));
	}

	@Test
	public void startAppSettingsOpensThisAppsDetails()
	{
		MainActivity activity = launch();
		activity.startAppSettings();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:com.synetec.unityplugin", started.getDataString());
	}

	@Test
	public void restartSetsAnAlarmAtLeast200msAheadAndEndsTheApp()
	{
		MainActivity activity = launch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(AlarmManager.class));
		// Each pair is {delay passed in, delay expected}: 50 ms is raised to 200, while 1000 stays
		// 1000.
		for (int[] delay : new int[][] {{50, 200}, {1000, 1000}}) {
			// The time is taken before the call, so the check below brackets the trigger between
			// the expected delay counted from before and after Restart.
			long before = System.currentTimeMillis() + delay[1];
			activity.Restart(delay[0]);
			// getNextScheduledAlarm removes the alarm it returns, so the second pass sees only the
			// alarm set in that pass.
			ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			assertEquals(AlarmManager.RTC, alarm.type);
			assertTrue(alarm.triggerAtTime >= before && alarm.triggerAtTime <= System.currentTimeMillis() + delay[1]);
			// The alarm's PendingIntent relaunches MainActivity.
			assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		}
		// This is checked once after both Restart calls, since each call is expected to finish the
		// activity and kill the process.
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void deviceTokenSendsTheDeviceIdToGetIMEI()
	{
		MainActivity activity = launch();
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		// The empty argument is enough, and the game receives the id set on the TelephonyManager
		// shadow above.
		activity.GetDeviceToken("");
		assertEquals(List.of("APIGame.GetIMEI(356938035643809)"), logs("UnitySendMessage"));
	}

	@Test
	public void exitSendsTheTaskBackAndOpensHome()
	{
		MainActivity activity = launch();
		activity.exit();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertTrue(activity.isFinishing());
		// Exit also opens the home screen, which shows as a started intent with CATEGORY_HOME.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
