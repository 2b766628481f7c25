/*
 * Declares an empty public class with no members.
 */
package com.cysaro.utils;

public class CustomJavascriptInterface {
}
