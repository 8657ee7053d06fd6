// Stand-in for the Unity engine's activity, which a real Unity export supplies. It runs no game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
