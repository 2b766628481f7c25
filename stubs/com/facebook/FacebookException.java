/* Stand-in for the Facebook Android SDK's FacebookException (Facebook sign-in is not rebuilt here). */
package com.facebook;

public class FacebookException extends RuntimeException {
}
