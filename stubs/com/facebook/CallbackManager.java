/* Stand-in for the Facebook Android SDK's CallbackManager (Facebook sign-in is not rebuilt here). */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			// the stand-in's login answers at once, so no activity result is ever pending
			return (requestCode, resultCode, data) -> false;
		}
	}
}
