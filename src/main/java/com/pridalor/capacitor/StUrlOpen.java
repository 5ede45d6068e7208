/*
 * Sends a notification URL either into the activity's WebView or to an ACTION_VIEW intent. The
 * WebView is found by a depth-first walk of the window's view tree. The in-app path falls back to
 * the intent when the tree holds no WebView.
 */
package com.pridalor.capacitor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** Opens notification URLs in the app's WebView or in a browser. */
public final class StUrlOpen {

  private static final String TAG = "PridalorUrl";

  private StUrlOpen() {}

  /**
   * True for case-insensitive "true" or "yes", or exactly "1"; null and anything else, such as "0"
   * or "TRUE1", give false.
   */
  public static boolean flagTruthy(String value) {
    return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value);
  }

  public static void open(Activity activity, String url, boolean openInApp) {
    if (openInApp) {
      loadInBridge(activity, url);
    } else {
      view(activity, url);
    }
  }

  /** Loads the URL in the first WebView of the activity's window, else opens it in a browser. */
  public static void loadInBridge(Activity activity, String url) {
    // The view lookup and loadUrl must run on the UI thread; when the caller is already on that
    // thread, runOnUiThread runs the task at once.
    activity.runOnUiThread(() -> {
      WebView webView = findWebView(activity.getWindow().getDecorView());
      if (webView == null) {
        view(activity, url);
        return;
      }
      Log.d(TAG, "load in WebView " + url);
      webView.loadUrl(url);
    });
  }

  private static WebView findWebView(View view) {
    // Pre-order search: a WebView nested inside an earlier child wins over one in a later sibling.
    if (view instanceof WebView) return (WebView) view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        WebView found = findWebView(group.getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  private static void view(Activity activity, String url) {
    Log.d(TAG, "open in browser " + url);
    try {
      // Uri.parse does not validate, so any string reaches startActivity; when no activity can
      // handle it, a warning is logged and nothing else happens.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      Log.w(TAG, "no browser");
    }
  }
}
