/*
 * Hosts one web page in an Android WebView inside a toolbar activity with an ad area, and routes
 * its links, downloads, geolocation prompts and load errors. onCreate configures the WebView and
 * attaches the chrome handler and the page client. It then chooses the first page in this order:
 * an asset path named by the launching intent, then the saved WebView state, then the configured
 * content string. The page client keeps currentUrl (the last page started other than about:blank)
 * and its own lastUrl (the last URL it dispatched), which refresh, the error dialog and the
 * about:blank replay all read. If the render process dies, webView is destroyed and set to null,
 * so the back key, refresh and lifecycle hooks check it for null.
 */
package com.ixlerel.dev500880.app733542;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1589187010_6d09b88230
  extends AndromoActivity
{
  /**
   * Both permissions are requested together under request code 1, and onRequestPermissionsResult
   * grants location only if all of them come back granted.
   */
  private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
  /**
   * Static, so all instances share it; it is used only to answer isParentReachable.
   */
  private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
  /**
   * -1 means not yet resolved; onCreate asks SettingsResolver only while it still holds -1.
   */
  int adSetting = -1;
  /**
   * onPageStarted sets this for every page except about:blank, so after an error swaps in the
   * blank page it still names the page that failed, for refresh and Retry to load again.
   */
  private String currentUrl;
  private int lastRequestCode = -1;
  /**
   * True from onResume until onPause; showConnectionError shows its dialog only while this is
   * true.
   */
  private boolean resumed;
  MenuItem refreshItem;
  /**
   * When true, handleUrl passes SMS links and every URL the WebView cannot load to other apps
   * instead of handling them itself.
   */
  private boolean handleIntentsExternally = false;
  /**
   * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
   * still show the loading state.
   */
  private boolean pageLoading = false;
  /**
   * While false, onCreate leaves WebView geolocation off and the chrome handler denies every
   * origin without asking.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives the zoom and wide-viewport settings together; the on-screen zoom buttons stay hidden
   * either way.
   */
  private boolean zoomControlsEnabled = true;
  /**
   * Non-null only while a location permission request or its rationale dialog is open; the
   * listeners and onRequestPermissionsResult answer it later with pendingGeoOrigin.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  WebView webView;
  
  // Reports whether the path of a URL steps up to a parent folder.
  private static boolean hasParentSegment(String url)
  {
    // Each segment is also split on backslashes, so a segment such as "..\x" counts too: the path
    // "/pages/..\x" yields the segments "pages" and "..\x", the split gives "..", and the method
    // returns true. Trimming makes " .. " count as well.
    for (String segment : Uri.parse(url).getPathSegments()) {
      for (String part : segment.split("\\\\")) {
        if ("..".equals(part.trim())) {
          return true;
        }
      }
    }
    return false;
  }
  
  // Calls a WebView lifecycle method by reflection; failures are ignored.
  private void invokeWebView(String methodName)
  {
    if (webView != null) {
      try
      {
        // getMethod finds only public no-argument methods, so the name must match one of those.
        // When webView is null, as after the render process is gone, nothing runs.
        WebView.class.getMethod(methodName).invoke(webView);
      }
      catch (IllegalAccessException e) {}
      catch (InvocationTargetException e) {}
      catch (NoSuchMethodException e) {}
    }
  }
  
  protected final void updateRefreshIcon()
  {
    // Expands the refresh item's action view while a page loads, and onPageFinished collapses it.
    // If the menu is not built yet, refreshItem is null and onCreateOptionsMenu repeats the call
    // once it exists.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Website_1589187010_6d09b88230_activity_title);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "Website";
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isParentReachable()
  {
    // Asks the shared helper with the fixed argument "material".
    return helper.isParentReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    String navigationPage = "";
    // Resolved only while still at -1, so a value already set on this instance is kept.
    if (adSetting == -1) {
      adSetting = SettingsResolver.resolve(this);
    }
    setToolbarTitle(R.string.Website_1589187010_6d09b88230_activity_title);
    // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
    // getInstance.
    CookieSyncManager.createInstance(this);
    webView = findViewById(R.id.webView1);
    webView.setWebChromeClient(new WebChromeHandler());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new WebPageClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The database folder is built from the package name under the app's data directory.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content compatibility mode and third-party cookies use APIs available from Lollipop
    // on, so they are set only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomControlsEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
    webView.getSettings().setUseWideViewPort(zoomControlsEnabled);
    webView.setDownloadListener(new DownloadListener()
    {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
      {
        // A download first goes to any app that can view the URL with its MIME type; if none
        // exists, IntentLauncher.openUrl opens the plain URL instead.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(url), mimeType);
        try
        {
          Website_1589187010_6d09b88230.this.startActivity(intent);
          return;
        }
        catch (ActivityNotFoundException e)
        {
          IntentLauncher.openUrl(webView.getContext(), url);
        }
      }
    });
    Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.ixlerel.dev500880.app733542.NAVIGATION_PAGE");
    }
    String navigationUrl = null;
    if ((navigationPage != null) && (!navigationPage.equals(""))) {
      navigationUrl = "file:///android_asset/Website_1589187010_6d09b88230" + navigationPage;
      // A URL that steps up to a parent folder is dropped, so the WebView falls back to the saved
      // state or the default content.
      if (hasParentSegment(navigationUrl)) {
        navigationUrl = null;
      }
    }
    if (navigationUrl != null) {
      webView.loadUrl(navigationUrl);
    } else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Website_1589187010_6d09b88230_webview_content));
    }
    // The ad goes into contentAdLayout here; onDelayedAdLoad places it again in the same layout.
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Captured so the page client can show or hide the loading state on this item.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      updateRefreshIcon();
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }
  
  public void onDestroy()
  {
    // The WebView is destroyed before super.onDestroy; after render loss it is already null and is
    // skipped.
    if (webView != null) {
      webView.destroy();
    }
    super.onDestroy();
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key walks the WebView history before leaving the activity. Once the render process
    // is gone there is no WebView and no history.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack()))
    {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    if (webView != null) {
      // Reloading currentUrl, not reload(), brings back the failed page after an error, because
      // reload() would only refresh the blank page that replaced it. The tap is consumed even when
      // there is no WebView.
      if (currentUrl != null) {
        webView.loadUrl(currentUrl);
      } else {
        webView.reload();
      }
    }
    return true;
  }
  
  public void onPause()
  {
    super.onPause();
    // Pauses the WebView and cookie syncing, and clearing resumed stops error dialogs from opening
    // while the activity is in the background.
    invokeWebView("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Code 1 matches the requestPermissions calls in WebChromeHandler; any other request, or one
    // with nothing pending, goes to the superclass.
    if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Location is granted only if every requested permission was granted.
    boolean granted = true;
    // An empty result array, which happens when the request is interrupted, counts as a denial.
    if (grantResults.length > 0)
    {
      for (int index = 0; index < grantResults.length; index++) {
        if (grantResults[index] != PackageManager.PERMISSION_GRANTED)
        {
          granted = false;
          break;
        }
      }
    }
    else
    {
      granted = false;
    }
    // The last argument is false, so the WebView does not keep this decision for later requests
    // from the origin.
    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }
  
  public void onResume()
  {
    super.onResume();
    invokeWebView("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // Saves the WebView state into the bundle that onCreate passes to restoreState, but only
      // when no navigation page was given.
      webView.saveState(outState);
    }
  }
  
  public void onStart()
  {
    super.onStart();
  }
  
  public void onStop()
  {
    super.onStop();
  }
  
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }
  
  final class WebChromeHandler
    extends WebChromeClient
  {
    private WebChromeHandler() {}
    
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimated size; an estimate of 5 MB gives a quota of 10 MB.
      quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
    }
    
    public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
    {
      if (!geolocationEnabled)
      {
        callback.invoke(origin, false, false);
        return;
      }
      // If both permissions are already held, the origin is allowed at once and nothing is left
      // pending.
      if ((ContextCompat.checkSelfPermission(Website_1589187010_6d09b88230.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Website_1589187010_6d09b88230.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
      {
        callback.invoke(origin, true, false);
        return;
      }
      // Stored before any dialog or request so the listeners below and onRequestPermissionsResult
      // can answer this callback later.
      pendingGeoCallback = callback;
      pendingGeoOrigin = origin;
      // A rationale dialog appears if the system asks for one for either permission; otherwise the
      // permissions are requested directly.
      if ((ActivityCompat.shouldShowRequestPermissionRationale(Website_1589187010_6d09b88230.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Website_1589187010_6d09b88230.this, "android.permission.ACCESS_COARSE_LOCATION")))
      {
        String message = getString(R.string.location_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // The negative button denies the origin; the positive button asks for the permissions.
            case DialogInterface.BUTTON_NEGATIVE: 
              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              return;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Website_1589187010_6d09b88230.this, locationPermissions, 1);
              return;
            default: 
              return;
            }
          }
        };
        // Dismissing the dialog with back or an outside tap denies the origin, as the Cancel
        // button does.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
          }
        };
        new AlertDialog.Builder(Website_1589187010_6d09b88230.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
        return;
      }
      ActivityCompat.requestPermissions(Website_1589187010_6d09b88230.this, locationPermissions, 1);
    }
  }
  
  final class WebPageClient
    extends WebViewClient
  {
    /**
     * The last URL this client dispatched or let the WebView load; a later about:blank navigation
     * replays it.
     */
    String lastUrl = "";
    
    private WebPageClient() {}
    
    private void showConnectionError(final WebView view, String failingUrl)
    {
      // Only a failure of the current page counts; errors whose URL differs, such as failed
      // subresources, are ignored.
      if ((currentUrl == null) || (!currentUrl.equals(failingUrl))) {
        return;
      }
      // onPageStarted does not record about:blank, so currentUrl keeps the failed URL for Retry
      // and refresh.
      view.loadUrl("about:blank");
      // The dialog is shown only while the activity is resumed and not finishing; the blank page
      // is loaded either way.
      if ((!resumed) || (isFinishing())) {
        return;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(Website_1589187010_6d09b88230.this);
      builder.setTitle("No Internet connection");
      builder.setMessage("Please check your connection and try again.");
      builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          if (currentUrl != null) {
            view.loadUrl(currentUrl);
          }
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      });
      builder.create().show();
    }
    
    private boolean startSmsIntent(Uri uri, String scheme)
    {
      // Recorded before the attempt, so an about:blank replay sends the SMS link again even if
      // this attempt failed.
      lastUrl = uri.toString();
      try
      {
        Intent intent = IntentLauncher.buildSmsIntent(uri, scheme);
        startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }
    
    // Decides whether a URL is loaded in the WebView (false) or handled elsewhere (true).
    private boolean handleUrl(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      // Internal links are checked first and are always consumed; a failure shows a toast instead
      // of loading them in the WebView.
      if (UriHelper.isInternalLink(uri))
      {
        if (!IntentLauncher.openInternalLink(Website_1589187010_6d09b88230.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.displayName(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // Dial links go to the dialer whatever handleIntentsExternally says; only SMS links depend
        // on that flag.
        startIntentSafely("android.intent.action.DIAL", UriTransformer.transform(UriHelper.cleaned(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      if ((!handleIntentsExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        startSmsIntent(UriTransformer.transform(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        startIntentSafely("android.intent.action.VIEW", UriTransformer.transform(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        startIntentSafely("android.intent.action.VIEW", UriTransformer.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        startIntentSafely("android.intent.action.VIEW", UriTransformer.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        startIntentSafely("android.intent.action.VIEW", UriTransformer.transform(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      if (handleIntentsExternally)
      {
        String externalUrl = null;
        Uri externalUri = null;
        try
        {
          // In external mode, URLs the WebView can load stay in it and every other URL is
          // converted and handed to another app.
          if (UriHelper.isLoadable(uri))
          {
            lastUrl = url;
            return false;
          }
          externalUri = UriTransformer.toExternal(uri);
          externalUrl = externalUri.toString();
          try
          {
            IntentLauncher.openUrl(view.getContext(), externalUrl);
          }
          catch (ActivityNotFoundException e)
          {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = externalUrl;
          return true;
        }
        catch (Exception e) {}
        // Opening failed: report which URL could not be opened.
        if (UriHelper.isLoadable(uri))
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.displayName(uri))), Toast.LENGTH_SHORT).show();
        }
        else
        {
          if (externalUri != null)
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.displayName(externalUri)), Toast.LENGTH_SHORT).show();
            lastUrl = externalUrl;
            return true;
          }
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.displayName(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = url;
        return true;
      }
      // This asset URL always loads in the WebView.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      if ("about:blank".equalsIgnoreCase(url))
      {
        // Replays the previous URL, re-dispatching special schemes instead of loading them.
        Uri previousUri = Uri.parse(lastUrl);
        boolean specialScheme = false;
        if (previousUri != null)
        {
          String previousScheme = previousUri.getScheme();
          if (("andromo".equals(previousScheme)) || ("tel".equals(previousScheme)) || ("mailto".equals(previousScheme))
              || ("geo".equals(previousScheme)) || ("market".equals(previousScheme)) || ("vnd.youtube".equals(previousScheme))
              || ("sms".equals(previousScheme)) || ("smsto".equals(previousScheme))) {
            specialScheme = true;
          }
        }
        // For example, after a tel link lastUrl holds the converted tel URI, so a later
        // about:blank navigation calls the dialer again instead of loading tel: in the WebView.
        if (specialScheme) {
          handleUrl(view, previousUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      }
      // Ordinary URLs load in the WebView and are recorded for replay.
      lastUrl = url;
      return false;
    }
    
    private boolean startIntentSafely(String action, Uri uri, int errorMessageId)
    {
      lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        // Passing 0 as the message id fails without a toast.
        if (errorMessageId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }
    
    public final void onLoadResource(WebView view, String url) {}
    
    public final void onPageFinished(WebView view, String url)
    {
      // Ends the loading state and syncs cookies after each page load.
      pageLoading = false;
      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
      // After the error page, clearHistory empties the back list, so the back key leaves the
      // activity rather than walking back through the blank page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }
    
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      pageLoading = true;
      updateRefreshIcon();
    }
    
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      // Older callback that passes the failing URL as a string; both overloads go through
      // showConnectionError.
      showConnectionError(view, failingUrl);
    }
    
    @TargetApi(24)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      error.getErrorCode();
      String failingUrl = request.getUrl().toString();
      showConnectionError(view, failingUrl);
    }
    
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
      // Returning true tells the WebView the loss is handled, so the app keeps running; the
      // activity stays open without a WebView from then on.
      if (webView != null)
      {
        webView.destroy();
        webView = null;
      }
      return true;
    }
    
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }
    
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrl(view, request.getUrl());
    }
    
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
      if ((url == null) || (url.equals("")))
      {
        lastUrl = url;
        return true;
      }
      return handleUrl(view, Uri.parse(url));
    }
  }
}
