/*
 * Subclasses WebViewClient without overriding anything, so every callback keeps WebViewClient's
 * default behavior.
 */
package kr.renvotia.docs;

import android.webkit.WebViewClient;

public class Client extends WebViewClient {
}
