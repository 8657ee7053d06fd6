package com.synetec.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's part, not a test: launches MainActivity as Android does, plays the game's calls from
 * the file named by -Dcalls (one a line: a public method of MainActivity, then its one argument, if
 * any), and prints the log, with all that reaches the game. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.synetec.unityplugin")).setup();
		MainActivity activity = controller.get();
		// the phone's id, which a device would have
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		PermissionsRequest answered = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example-calls.txt")))) {
			if (line.isBlank()) continue;
			String[] call = line.trim().split(" ", 2);
			Method method = Arrays.stream(MainActivity.class.getMethods())
					.filter(m -> m.getName().equals(call[0]) && m.getParameterCount() == call.length - 1).findFirst().orElseThrow(() -> new IllegalArgumentException("no such call: " + line));
			Object[] args = call.length == 1 ? new Object[0]
					: new Object[] {method.getParameterTypes()[0] == int.class ? Integer.valueOf(call[1]) : call[1]};
			System.out.println("> " + line);
			Object result = method.invoke(activity, args);
			if (result != null) System.out.println("= " + result);
			// Android asks the user, who grants what is asked
			PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
			if (asked != null && asked != answered) {
				answered = asked;
				shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
				activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// what Android was asked to do
			for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) System.out.println("started " + started.toUri(0));
			for (ScheduledAlarm alarm; (alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm()) != null; )
				System.out.println("alarm type " + alarm.type + " in " + (alarm.triggerAtTime - System.currentTimeMillis()) + " ms for " + shadowOf(alarm.operation).getSavedIntent().toUri(0));
			if (ShadowProcess.wasKilled(Process.myPid())) System.out.println("process ended");
			ShadowProcess.clearKilledProcesses();
		}
		controller.pause().stop().destroy();
	}
}
