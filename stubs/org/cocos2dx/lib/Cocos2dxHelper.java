/*
 * Stand-in for the Cocos2d-x engine's helper, which is not served: the native engine behind it is
 * not here, so it only logs what it is told.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

public class Cocos2dxHelper {

	public static void init(Context context, Cocos2dxHelperListener listener) {
		// Only logs; Cocos2d-x stores context and listener.
		Log.d("cocos2dx", "Cocos2dxHelper.init for " + context.getPackageName());
	}

	public static void onResume() {
		Log.d("cocos2dx", "Cocos2dxHelper.onResume");
	}

	public static void onPause() {
		Log.d("cocos2dx", "Cocos2dxHelper.onPause");
	}

	public interface Cocos2dxHelperListener {
		void showDialog(String title, String message);

		void showEditTextDialog(String title, String message, int inputMode, int inputFlag,
				int returnType, int maxLength);
	}
}
