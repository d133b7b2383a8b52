/*
 * Reports whether package com.torvozo.salamatunlocker is signed with the same certificate as
 * com.torvozo.salamat, using PackageManager.checkSignatures.
 */
package com.torvozo.salamat;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class SalamatApplication extends Application {

	public static boolean isUnlocked(Context context) {
		return context.getPackageManager().checkSignatures("com.torvozo.salamat",
				"com.torvozo.salamatunlocker") == PackageManager.SIGNATURE_MATCH;
	}
}
