/*
 * Hosts an ad page in an AdView web view added to the banner container and connects it to the app
 * in both directions. loadPage loads the HTML; when that page finishes, jQuery and the stored JSON
 * config are injected once. Console messages that JSCallModel recognises as calls become expand,
 * click or collapse actions, and other call types go to the listener. callJS sends commands back
 * to the page as javascript: URLs. Expanding moves the view into an AdDialog, and dismissing that
 * dialog makes the page collapse. destroy must be the last call, because it nulls the view that
 * every other method uses.
 */
package com.my.android.adman.controllers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.my.android.adman.Tracer;
import com.my.android.adman.dialogs.AdDialog;
import com.my.android.adman.models.JSCallModel;
import com.my.android.adman.net.Sender;
import com.my.android.adman.resources.AdmanResources;
import com.my.android.adman.utils.IDestroyable;
import com.my.android.adman.view.AdView;

import java.util.ArrayList;

public class AdViewController implements IDestroyable
{
  /**
   * The config JSON is appended inside parentheses after this prefix in onPageFinished.
   */
  private final static String TO_JS_CONFIG_PREFIX = "javascript:configAdmanWithJSON";

  private AdViewListener adViewListener;
  private AdView view;
  /**
   * loadPage resets this flag. It limits onPageFinished to one script injection per load, even if
   * the callback fires more than once.
   */
  private boolean isLoaded = false;
  private String url;
  /**
   * Passed unchanged as the argument of configAdmanWithJSON, so it must be a valid JavaScript
   * expression.
   */
  private String json;
  private AdDialog dialog;
  /**
   * Pixels per dp, used to turn expand sizes sent from JS into pixels.
   */
  private float displayDensity;

  // actions
  private WebViewClient webViewClient = new WebViewClient() {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      Tracer.d("page started");
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      if(!isLoaded)
      {
        isLoaded = true;
        Tracer.d("page finished");
        super.onPageFinished(view, url);
        if(adViewListener != null)
          adViewListener.onLoadComplete(url);
        // jQuery is injected before the config call so that the config script can use it.
        view.loadUrl("javascript:" + AdmanResources.getJquery());
        view.loadUrl(TO_JS_CONFIG_PREFIX + "(" + json + ")");
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      Tracer.d("load failed. error: " + errorCode + " description: " + description + " url: " + failingUrl);
      // Hiding the view keeps the error page out of the banner.
      view.setVisibility(View.INVISIBLE);
      super.onReceivedError(view, errorCode, description, failingUrl);
      if(adViewListener != null)
        adViewListener.onLoadError(errorCode, description, failingUrl);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale)
    {
      super.onScaleChanged(view, oldScale, newScale);
      Tracer.d("scale new: " + newScale + " old: " + oldScale);
    }
  };

  private WebChromeClient webChromeClient = new WebChromeClient() {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
      super.onConsoleMessage(consoleMessage);
      String msg = consoleMessage.message();
      boolean handled = false;
      Tracer.d("js console message: " + msg + " at line: " + consoleMessage.lineNumber());
      // Console messages are the only channel from the page. true is returned only for recognised
      // calls, so other messages keep their default handling.
      if(msg != null)
      {
        if(JSCallModel.isJSCall(msg))
        {
          JSCallModel jsCallModel = JSCallModel.parseCall(msg);

          String actionType = jsCallModel.getType();
          ArrayList<String> params = jsCallModel.getParams();

          Tracer.d("call from js. type: " + actionType);
          if(actionType.equals("onExpand"))
          {
            // Parameters are width, height and an optional label. With a single parameter, that
            // parameter is the label. With none, the dialog has no size and fills the screen.
            int size = params.size();
            if(size > 1)
            {
              String label = size > 2 ? params.get(2) : null;
              try
              {
                // Sizes are in dp. For example, "300" and "250" at density 2.0 give 600 by 500
                // pixels; the cast truncates any fraction.
                int expandParamWidth = (int) (Integer.parseInt(params.get(0), 10) * displayDensity); 
                int expandParamHeight = (int) (Integer.parseInt(params.get(1), 10) * displayDensity);
                expand(expandParamWidth, expandParamHeight, label);
              }
              catch(NumberFormatException e)
              {
                // Non-numeric sizes are reported and no dialog is opened.
                Sender.addMessage("JS error: invalid size values for expand", getClass().getName(),
                                  40, "JSError", getUrl(),
                                  view.getContext());
                Tracer.d("invalid size values");
              }
            }
            else if(size == 1)
              expand(params.get(0));
            else
              expand(null);
          }
          else if(actionType.equals("onAdClick"))
          {
            clickHandler(jsCallModel);
          }
          else if(actionType.equals("onCollapse"))
          {
            collapse();
          }
          else if(adViewListener != null)
          {
            adViewListener.onJSCall(jsCallModel);
          }
          // Every recognised call counts as handled, including unknown types when no listener is
          // set.
          handled = true;
        }
      }
      return handled;
    }

  };

  /**
   * collapse() removes this listener before it dismisses the dialog. So this runs only when the
   * dialog closes some other way, and it tells the page to collapse its own state.
   */
  private AdDialog.OnDestroyListener onDestroyListener = new AdDialog.OnDestroyListener() {
    @Override
    public void onDestroy(AdDialog dialog)
    {
      Tracer.d("onDestroy AdDialog");
      if(AdViewController.this.dialog != null)
      {
        AdViewController.this.dialog = null;
      }
      callJS(new JSCallModel("collapse"));
    }

  };

  // actions feedbacks class
  public static abstract class AdViewListener
  {
    public void onLoadStart(String url)
    {}

    public void onLoadError(int errorCode, String description, String failingUrl)
    {}

    public void onLoadComplete(String url)
    {}

    public void onJSCall(JSCallModel callModel)
    {}

    public void onStartActivity(String url)
    {}

    public void onStartActivityError()
    {}
  }

  public AdViewController(ViewGroup bannerContainer)
  {
    Context context = bannerContainer.getContext();
    displayDensity = context.getApplicationContext().getResources().getDisplayMetrics().density;

    // The view is added to the container at full size but stays invisible until start.
    view = new AdView(bannerContainer.getContext());
    configView();
    bannerContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  /**
   * Parameters are URL, alternative URL and package name. With three or more, the installed app is
   * tried first; otherwise the URL is opened. The listener sees the click before any launch.
   */
  private void clickHandler(JSCallModel model)
  {
    ArrayList<String> params = model.getParams();
    int size = params.size();
    if(size > 0)
    {
      if(adViewListener != null)
      {
        adViewListener.onJSCall(model);
      }
      if(size > 2)
      {
        startInstalledApp(params.get(2), params.get(0), params.get(1));
      }
      else
      {
        startActivity(params.get(0), size > 1 ? params.get(1) : null);
      }
    }
  }

  private void collapse()
  {
    if(dialog != null)
    {
      Tracer.d("Collapse ad");
      // Clearing the listener first stops onDestroyListener from sending "collapse" back to a page
      // that asked for the collapse itself.
      dialog.setOnDestroyListener(null);
      dialog.dismiss();
      dialog = null;
    }
  }

  private void configView()
  {
    view.setVisibility(View.INVISIBLE);
    view.setHorizontalScrollBarEnabled(false);
    view.setVerticalScrollBarEnabled(false);
    view.getSettings().setJavaScriptEnabled(true);
    view.getSettings().setSupportZoom(false);
    view.setWebViewClient(webViewClient);
    view.setWebChromeClient(webChromeClient);
  }

  private void expand(int desiredWidth, int desiredHeight, String label)
  {
    Tracer.d("Expand ad");
    // Only one dialog exists at a time; an open one is closed before a new one is made.
    if(dialog != null)
    {
      collapse();
    }
    // If either size is zero or negative, the sizeless constructor is used, and that dialog fills
    // the screen.
    if(desiredWidth > 0 && desiredHeight > 0)
    {
      dialog = new AdDialog(view, desiredWidth, desiredHeight, label);
    }
    else
    {
      dialog = new AdDialog(view, label);
    }
    dialog.setOnDestroyListener(onDestroyListener);
    dialog.show();
  }

  private void expand(String label)
  {
    expand(0, 0, label);
  }

  private void startActivity(String url, String urlAlt)
  {
    String targetUrl = url;
    // A null or empty primary URL falls back to urlAlt.
    if(targetUrl == null || targetUrl.equals(""))
      targetUrl = urlAlt;
    if(targetUrl != null && !targetUrl.equals(""))
    {
      if(adViewListener != null)
        adViewListener.onStartActivity(targetUrl);
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try
      {
        view.getContext().startActivity(intent);
      }
      catch(ActivityNotFoundException e)
      {
        Tracer.d(e.getMessage());
        if(adViewListener != null)
          adViewListener.onStartActivityError();
        // One retry is made with the alternative URL. The retry passes null as its own
        // alternative, so the recursion stops there.
        if(urlAlt != null && !urlAlt.equals(targetUrl))
          startActivity(urlAlt, null);
      }
    }
  }

  private void startInstalledApp(String packageName, String url, String alternativeUrl)
  {
    Context context = view.getContext();
    Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    if(startIntent != null)
    {
      // The first network URL is logged as a stat when the app is launched, so the click is still
      // counted.
      if(URLUtil.isNetworkUrl(url))
        Sender.addStat(url, context);
      else if(URLUtil.isNetworkUrl(alternativeUrl))
        Sender.addStat(alternativeUrl, context);
      startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(startIntent);
    }
    else
    {
      startActivity(url, alternativeUrl);
    }
  }

  /**
   * Builds TO_JS_PREFIX('type','p1',...). For example, start with zone "z1" gives a command ending
   * in ('start','z1').
   */
  public void callJS(JSCallModel model)
  {
    String command = JSCallModel.TO_JS_PREFIX;
    command += "('" + model.getType() + "'";
    ArrayList<String> params = model.getParams();
    if(params != null)
    {
      for(String param : params)
      {
        // escape so the value stays inside the single-quoted JS string
        String safeParam = param == null ? null
            : param.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        // A null parameter becomes the quoted text null.
        command += ",'" + safeParam + "'";
      }
    }
    command += ")";
    Tracer.d("calling js:" + command);
    view.loadUrl(command);
  }

  @Override
  public void destroy()
  {
    // Collapsing first dismisses any dialog that holds the view before the view is removed and
    // destroyed.
    collapse();
    if(view.getParent() != null)
    {
      ((ViewGroup) view.getParent()).removeView(view);
    }
    view.destroy();
    view = null;
    adViewListener = null;
  }

  public String getUrl()
  {
    return url;
  }

  // actions
  public void loadPage(String data, String url, String config)
  {
    // The old load is stopped and isLoaded is cleared, so the new page's finish triggers injection
    // again.
    view.stopLoading();
    isLoaded = false;
    this.url = url;
    this.json = config;
    Tracer.d("Load page");
    if(adViewListener != null)
      adViewListener.onLoadStart(url);
    // The url is not used for loading. It is kept only for the listener and getUrl.
    view.loadData(data, "text/html", "utf-8");
  }

  public void pause()
  {
    callJS(new JSCallModel("pause"));
  }

  public void resume()
  {
    callJS(new JSCallModel("resume"));
  }

  public void setAdViewListener(AdViewListener adViewListener)
  {
    this.adViewListener = adViewListener;
  }

  public void setInvisible()
  {
    view.setVisibility(View.INVISIBLE);
  }

  public void start(String zone)
  {
    ArrayList<String> params = new ArrayList<String>();
    params.add(zone);
    callJS(new JSCallModel("start", params));
    // The view becomes visible only after the start command is queued to the page.
    view.setVisibility(View.VISIBLE);
  }

  public void start(ArrayList<String> params)
  {
    callJS(new JSCallModel("start", params));
    view.setVisibility(View.VISIBLE);
  }

  public void stop()
  {
    // Any dialog is closed before the page is told to stop, and then the view is hidden.
    collapse();
    callJS(new JSCallModel("stop"));
    view.setVisibility(View.INVISIBLE);
  }
}
