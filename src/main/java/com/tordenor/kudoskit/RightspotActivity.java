/*
 * Hosts a full-screen web page that acts as a rightspot, and runs the native actions it asks for:
 * sound, in-app purchase, rating, sharing, opening links and mail. The page calls the Java bridge
 * object registered as "Appreciate" with text commands, and each one is re-posted to the UI thread
 * and dispatched by name. Results go back to the page by loading "javascript:" URLs that call page
 * functions. KudosKit events and InApps purchase callbacks also feed into those messages. A
 * loading animation shows until the page sends "open", and closing fades the frame out before the
 * activity finishes.
 */
package com.tordenor.kudoskit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with KudosKit in onCreate and unregisters in onDestroy, so onKudosKitEvent is
 * only delivered while the activity exists.
 */
public class RightspotActivity extends Activity implements KudosKit.Listener {
  public static final String KUDOSKIT_URL_STRING = "http://kudos-kit.com/";
  /**
   * 4 MiB limit passed to the WebView application cache.
   */
  private static final long MAX_CACHE_SIZE = 4 * 1024 * 1024;

  public static final String JAVASCRIPT_OBJECT_NAME = "Appreciate";
  public static final String RIGHTSPOT_NAME = "com.tordenor.kudoskit.RightspotActivity.RIGHTSPOT_NAME";
  public static final String RIGHTSPOT_URL = "com.tordenor.kudoskit.RightspotActivity.RIGHTSPOT_URL";
  public static final String RIGHTSPOT_CONFIG = "com.tordenor.kudoskit.RightspotActivity.RIGHTSPOT_CONFIG";

  private static final int LOADING_ANIMATION_FRAME_DURATION = 45;
  /**
   * Frames are added in makeLoadingAnimationView, and the animation is stopped when the page first
   * sends "open".
   */
  private final AnimationDrawable mLoadingAnimation = new AnimationDrawable();

  private MediaPlayer mMediaPlayer;
  private WebView mWebView;
  private FrameLayout mFrame;
  private Handler mHandler;
  /**
   * Set on the first "open" command so start analytics and the web view fade-in happen once, even
   * if the page sends "open" again.
   */
  private boolean mOpened;
  private String mRightspotName;
  private String mRightspotURL;
  private InApps mInapps;
  private InApps.Listener mInappsListener;
  private FadeAnimation mFade;
  private FadeAnimation mWebFade;
  private int mScreenOrientation;

  /**
   * Guards against a second "buy" while one purchase is in flight; cleared by the purchase
   * callback or onActivityResult, whichever comes first.
   */
  private boolean mCurrentlyPurchasing = false;
  /**
   * Names of unknown commands that a KudosKit listener reported as handled; informAboutMessage
   * marks these features as working.
   */
  private final Set<String> mHandledCommands = new HashSet<String>();
  /**
   * These are reported to the page as working even if no listener handled them, and are added to
   * the feature list if missing.
   */
  public final static String[] ALWAYS_WORKING_FEATURES = { "facebook", "mail", "twitter" };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    Intent intent = getIntent();
    String name = intent.getExtras().getString(RIGHTSPOT_NAME);
    String url = intent.getExtras().getString(RIGHTSPOT_URL);
    String rawConfig = intent.getExtras().getString(RIGHTSPOT_CONFIG);

    mScreenOrientation = getScreenOrientation();  // Cached for analytics logging
    // The orientation must be requested before the content view is built; mScreenOrientation is
    // read first so it holds the device orientation from before this request.
    setRequestedOrientation(orientationToRequest(rawConfig, mScreenOrientation));

    // Config is only null when UTF-8 encoding fails, in which case the page URL is loaded without
    // a query string.
    String config = encodeConfig(rawConfig);
    if (config != null) {
      url = url + "?config=" + config;
    }

    // mRightspotURL keeps the URL without the config query, while the web view loads the extended
    // url.
    mOpened = false;
    mRightspotName = name;
    mRightspotURL = intent.getExtras().getString(RIGHTSPOT_URL);  // as KudosKit knows it
    mMediaPlayer = new MediaPlayer();
    mHandler = new Handler();
    mWebView = makeWebView(name, url);
    mInapps = KudosKit.instance().getInApps();
    // A successful purchase reports true to the page and any other result string reports false,
    // both after resuming the timers paused by "buy".
    mInappsListener = new InApps.Listener() {
      @Override
      public void onPurchase(String result, String sku) {
        // A purchase can end without an activity result, when it is refused before the purchase screen.
        mCurrentlyPurchasing = false;
        if (mWebView != null) {
          mWebView.resumeTimers();
        }
        if (result.equals("success")) {
          informAboutBuy();
        } else {
          informAboutNoBuy();
        }
      }

      @Override
      public void onConnected() {
      }
    };
    mInapps.addListener(mInappsListener);
    KudosKit.instance().addListener(this);

    FrameLayout frame = new FrameLayout(this);
    frame.setBackgroundColor(Color.BLACK);

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    frame.addView(makeLoadingAnimationView(), lp);

    // Added after the loading view so the web view sits on top of it; the web view stays invisible
    // until "open" fades it in, leaving the animation visible underneath.
    frame.addView(mWebView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    // Both fade objects make their view invisible when built, so the frame only appears at the
    // fadeIn below.
    mFade = makeFadeAnimation(frame);
    mWebFade = makeFadeAnimation(mWebView);
    mFrame = frame;
    setContentView(mFrame);
    mFade.fadeIn();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    KudosKit.instance().removeListener(this);
    mInapps.removeListener(mInappsListener);
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
    if (mFrame != null) {
      mFrame.removeAllViews();
    }
    if (mWebView != null) {
      // WebView timers are process-wide, so they are resumed before destroying the view, leaving
      // them running for any later WebView.
      mWebView.resumeTimers();
      mWebView.destroy();
      mWebView = null;
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Timers pause whenever another window, such as a purchase dialog, takes focus and resume when
    // focus returns.
    if (mWebView != null) {
      if (hasFocus) {
        mWebView.resumeTimers();
      } else {
        mWebView.pauseTimers();
      }
    }
  }

  @Override
  public void onBackPressed() {
    closeActivity();
  }

  @Override
  protected void onActivityResult(int requestCode, int responseCode, Intent data) {
    // Hands the result to InApps first, which may answer through the listener's onPurchase.
    mInapps.gotPurchaseResult(requestCode, responseCode, data);

    if (mWebView != null) {
      mWebView.resumeTimers();
    }

    mCurrentlyPurchasing = false;
  }

  @SuppressLint("SetJavaScriptEnabled")
  private WebView makeWebView(String name, String url) {
    WebView webview = new WebView(this);

    webview.getSettings().setJavaScriptEnabled(true);

    // Application cache lives in the app's cache directory and is capped at MAX_CACHE_SIZE.
    webview.getSettings().setAppCachePath(getCacheDir().getPath());
    webview.getSettings().setAppCacheEnabled(true);
    webview.getSettings().setAppCacheMaxSize(MAX_CACHE_SIZE);

    webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    webview.getSettings().setGeolocationEnabled(false);
    webview.getSettings().setSaveFormData(false);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      webview.clearCache(false); // remove all cache for less than Android 4
    }

    Object client = getClient(webview, name, url);

    // The page reaches the bridge as the global object "Appreciate", e.g. calling runCommand("buy
    // some_sku").
    webview.addJavascriptInterface(client, JAVASCRIPT_OBJECT_NAME);
    webview.loadUrl(url);
    return webview;
  }

  private Object getClient(final WebView view, final String rightspotName, final String url) {
    final Activity activity = this;

    RightspotWebInterface client = new RightspotWebInterface();
    client.setOnCommandListener(new RightspotWebInterface.OnCommandListener() {
      public void onCommand(final String name, final String arg) {
        // Bridge calls arrive on a WebView thread, so the work is posted to mHandler, which was
        // created on the UI thread in onCreate.
        mHandler.post(new Runnable() {
          public void run() {
            try {
              if (name.equals("open")) {
                informAboutInapps();
                informAboutMessage();
                // "open" always refreshes in-app and feature data, but start analytics, the enter
                // event, the fade-in and stopping the loader happen once only.
                if (!mOpened) {
                  rightspotEvent("start");
                  KudosKit.instance().notifyListeners(KudosKit.EventId.EVENT_RIGHTSPOT_ENTER, rightspotName);
                  mWebFade.fadeIn();
                  mLoadingAnimation.stop();
                  mOpened = true;
                }
              } else if (name.equals("close")) {
                RightspotActivity.this.closeActivity();
              } else if (name.equals("sound")) {
                RightspotActivity.this.playSound(base(url) + arg);
              } else if (name.equals("buy")) {
                // Timers are paused during the purchase and resumed in onPurchase or
                // onActivityResult.
                if (!mCurrentlyPurchasing) {
                  mCurrentlyPurchasing = true;
                  view.pauseTimers();
                  KudosKit.instance().purchaseEvent("attempt", arg);
                  RightspotActivity.this.mInapps.purchase(activity, arg, "mypayload");
                } else {
                  // Reached when a purchase is already in progress; the command is dropped.
                  KudosKit.whine(Log.WARN, "Buy command without an argument");
                }
              } else if (name.equals("rate")) {
                RightspotActivity.this.rate(KudosKit.instance().getAppId());
                KudosKit.instance().shareEvent("rate");
              } else if (name.equals("twitter") && !userFeature("twitter")) {
                RightspotActivity.this.tweet(arg);
                KudosKit.instance().shareEvent("twitter");
              } else if (name.equals("facebook") && !userFeature("facebook")) {
                RightspotActivity.this.facebookShare((arg.length() == 0) ? KUDOSKIT_URL_STRING : arg);
                KudosKit.instance().shareEvent("facebook");
              } else if (name.equals("openurl")) {
                RightspotActivity.this.openurl(arg);
                KudosKit.instance().shareEvent("openurl", arg);
              } else if (name.equals("mail")) {
                // Mail is always handled natively, with an empty subject and the arg as body.
                RightspotActivity.this.mail("", arg);
                KudosKit.instance().shareEvent("mail");
              } else {
                // Any other command goes to KudosKit listeners; if one accepts it, its name is
                // remembered and the feature list is resent with it marked working.
                if (KudosKit.instance().notifyRightspotCommand(name, arg)) {
                  mHandledCommands.add(name);
                }
                RightspotActivity.this.informAboutMessage();
              }
            } catch (Exception e) {
              // Any failure in a command, such as an unplayable sound or no activity for an
              // intent, is only printed, so the page keeps running.
              e.printStackTrace();
            }
          }
        });
      }
    });
    return client;
  }

  private void playSound(String url) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
    String s = url;
    if (url.startsWith("file://")) {
      s = url.substring("file://".length());
    }
    // reset returns the single shared player to the idle state so a new source can be set even if
    // a sound is playing; prepare runs synchronously on the UI thread.
    mMediaPlayer.reset();
    mMediaPlayer.setDataSource(s);
    mMediaPlayer.prepare();
    mMediaPlayer.start();
  }

  @SuppressWarnings("deprecation")
  private void rate(String packageName) throws UnsupportedEncodingException {
    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
    // The app id is URL-encoded before it goes into the market "details?id=" query.
    String encodedPackageName = URLEncoder.encode(packageName, "UTF-8");
    marketIntent.setData(parseUri("market://details?id=" + encodedPackageName));
    startActivity(marketIntent);
  }

  private boolean userFeature(String feature) {
    return KudosKit.instance().getFeatures().contains(feature);
  }

  @SuppressWarnings("deprecation")
  private void facebookShare(String url) throws UnsupportedEncodingException {
    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_TEXT, url);

    // Looks among the apps that accept a plain-text ACTION_SEND for the package
    // "com.facebook.katana"; if several of its activities match, the last one wins.
    PackageManager pm = getPackageManager();
    List<ResolveInfo> listOfSharingApps = pm.queryIntentActivities(sharingIntent, 0);

    ActivityInfo facebook = null;
    for (ResolveInfo info : listOfSharingApps) {
      ActivityInfo a = info.activityInfo;
      if (a.packageName.equals("com.facebook.katana")) {
        facebook = a;
      }
    }

    // Without that app the share falls back to the Facebook web sharer in a browser.
    if (facebook == null) {
      facebookWebShare(url);
    } else {
      sharingIntent.setComponent(new ComponentName(facebook.packageName, facebook.name));
      startActivity(sharingIntent);
    }
  }

  @SuppressWarnings("deprecation")
  private void facebookWebShare(String url) throws UnsupportedEncodingException {
    Intent facebookWebShareIntent = new Intent(Intent.ACTION_VIEW);
    String encodedUrl = URLEncoder.encode(url, "UTF-8");
    facebookWebShareIntent.setData(parseUri("https://www.facebook.com/sharer/sharer.php?u=" + encodedUrl));
    startActivity(facebookWebShareIntent);
  }

  @SuppressWarnings("deprecation")
  private void tweet(String text) throws UnsupportedEncodingException {
    String encodedText = URLEncoder.encode(text, "UTF-8");
    // The text is URL-encoded and appended to the tweet intent URL, which opens in a browser or a
    // handling app.
    String tweetUrl = "https://twitter.com/intent/tweet?source=webclient&text=";
    Uri uri = parseUri(tweetUrl + encodedText);
    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
    browserIntent.setData(uri);
    startActivity(browserIntent);
  }

  private void openurl(String url) {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
    Uri uri = parseUri(url);
    browserIntent.setData(uri);
    startActivity(browserIntent);
  }

  private void mail(String subject, String text) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    startActivity(intent);
  }

  private String base(String url) {
    return url.substring(0, url.lastIndexOf('/') + 1);
  }

  private Uri parseUri(String url) {
    String _url = url;
    if (_url.indexOf(':') == -1) {
      _url = "http://" + url;
    }
    return Uri.parse(_url);
  }

  public boolean rightspotCommand(String command, String arg) {
    return false;
  }

  private void closeActivity() {
    // The exit event and stop analytics go out at once; the activity finishes only when the
    // fade-out ends.
    KudosKit.instance().notifyListeners(KudosKit.EventId.EVENT_RIGHTSPOT_EXIT, mRightspotName);
    rightspotEvent("stop");
    mFade.fadeOut(this);
  }

  public void onKudosKitEvent(KudosKit.EventId eventId, Object arg) {
    switch (eventId) {
      case EVENT_INAPP_ITEMS:
        informAboutInapps();
        break;
      case EVENT_SYNC_EXIT:
        informAboutMessage();
        break;
      default:
        break;
    }
  }

  private void informAboutInapps() {
    List<InApps.Item> inappItems = KudosKit.instance().getInappItems();
    // Nothing is sent while KudosKit has no item list; EVENT_INAPP_ITEMS triggers a resend once it
    // does.
    if (inappItems != null) {
      List<String> pids = new ArrayList<String>();
      List<String> prices = new ArrayList<String>();

      for (InApps.Item i : inappItems) {
        pids.add(i.sku);
        prices.add(i.price);
      }

      // Produces e.g. javascript:AppreciateSDK_OnInApps(["sku1", "sku2"], ["$0.99", "$1.99"]),
      // with the two arrays in matching order.
      StringBuilder builder = new StringBuilder();
      builder.append("javascript:");
      builder.append("AppreciateSDK_OnInApps");
      builder.append("(");
      buildStringArray(builder, pids);
      builder.append(", ");
      buildStringArray(builder, prices);
      builder.append(")");

      if (mWebView != null) {
        mWebView.loadUrl(builder.toString());
      }
    }
  }

  private void informAboutBuy() {
    StringBuilder builder = new StringBuilder();
    builder.append("javascript:");
    builder.append("AppreciateSDK_OnBuy");
    builder.append("(");
    builder.append("true");
    builder.append(")");

    if (mWebView != null) {
      mWebView.loadUrl(builder.toString());
    }
  }

  private void informAboutNoBuy() {
    StringBuilder builder = new StringBuilder();
    builder.append("javascript:");
    builder.append("AppreciateSDK_OnBuy");
    builder.append("(");
    builder.append("false");
    builder.append(")");

    if (mWebView != null) {
      mWebView.loadUrl(builder.toString());
    }
  }

  /**
   * Each entry is JSON-quoted, so quotes and backslashes in SKUs or prices cannot break the
   * generated script; an empty list gives "[]".
   */
  private static void buildStringArray(StringBuilder b, List<String> s) {
    b.append("[");
    for (int i = 0; i < s.size(); i++) {
      b.append(JSONObject.quote(s.get(i)));
      if (i < s.size() - 1) {
        b.append(", ");
      }
    }
    b.append("]");
  }

  private void informAboutMessage() {
    try {
      StringBuilder builder = new StringBuilder();
      builder.append("javascript:");
      builder.append("AppreciateSDK_OnMessage");
      builder.append("(");
      JSONObject event = new JSONObject();
      event.put("version", KudosKit.instance().getVersionString());
      event.put("key_valid", KudosKit.instance().isKeyValid());
      ArrayList<String> features = new ArrayList<String>(KudosKit.instance().getFeatures());

      // A feature works if its command has been handled by a listener
      JSONObject markedFeatures = new JSONObject();
      for (String feature : features) {
        markedFeatures.put(feature, mHandledCommands.contains(feature));
      }

      // Some are always supported
      for (String feature : ALWAYS_WORKING_FEATURES) {
        if (features.indexOf(feature) == -1) {
          features.add(feature);
        }
        markedFeatures.put(feature, true);
      }

      event.put("features", new JSONArray(features));
      event.put("working_features", markedFeatures);

      // The message looks like
      // {"version":...,"key_valid":true,"features":[...],"working_features":{"mail":true,...}}.
      builder.append(event.toString());
      builder.append(")");
      if (mWebView != null) {
        mWebView.loadUrl(builder.toString());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private static String encodeConfig(String config) {
    String encoded = null;
    try {
      encoded = URLEncoder.encode(config, "UTF-8");
      // URLEncoder turns spaces into '+', which are replaced with %20; e.g. {"a": 1} becomes
      // %7B%22a%22%3A%201%7D.
      encoded = encoded.replaceAll("\\+", "%20");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return encoded;
  }

  private void rightspotEvent(String event) {
    // A URL KudosKit knows as an internal bundle is logged under that bundle's name and the
    // internal type; otherwise under the rightspot name and the normal type.
    String bundleName = KudosKit.instance().getInternalBundleName(mRightspotURL);

    String type;
    String name;
    if (bundleName == null) {
      type = KudosKit.BUNDLE_NORMAL;
      name = mRightspotName;
    } else {
      type = KudosKit.BUNDLE_INTERNAL;
      name = bundleName;
    }

    String orientation = null;

    // Orientation is only sent with "start", taken from the value cached in onCreate; any other
    // event, or an orientation not listed below, sends null.
    if (event.equals("start")) {
      switch (mScreenOrientation) {
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
          orientation = "portrait";
          break;
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
          orientation = "landscape";
          break;
        default:
          break;
      }
    }

    KudosKit.instance().rightspotEvent(event, type, name, orientation);
  }

  private View makeLoadingAnimationView() {
    RelativeLayout rl = new RelativeLayout(this);

    ImageView animationView = new ImageView(this);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      animationView.setBackgroundDrawable(mLoadingAnimation);
    } else {
      animationView.setBackground(mLoadingAnimation);
    }
    // Fixed ids let the text be placed BELOW the image in the RelativeLayout.
    animationView.setId(1);
    for (int i = 0; i < LoadAnimationData.Piggy.length; ++i) {
      // Each frame is decoded from an in-memory byte array and shown for 45 ms, and the sequence
      // loops.
      Drawable frame = Drawable.createFromStream(new ByteArrayInputStream(LoadAnimationData.Piggy[i]), "loadanimation");
      mLoadingAnimation.addFrame(frame, LOADING_ANIMATION_FRAME_DURATION);
    }
    mLoadingAnimation.setOneShot(false);
    // Starting is posted to the view's queue so it runs after the view is attached; started
    // directly in onCreate it may not animate.
    animationView.post(new Runnable() {
      @Override
      public void run() {
        mLoadingAnimation.start();
      }
    });

    RelativeLayout.LayoutParams animationLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    animationLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
    rl.addView(animationView, animationLayout);

    TextView text = new TextView(this);
    text.setId(2);
    text.setText("one moment...");

    RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    textLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
    textLayout.addRule(RelativeLayout.BELOW, animationView.getId());
    rl.addView(text, textLayout);

    return rl;
  }

  private class FadeAnimation {
    protected final View mView;

    public FadeAnimation(View view) {
      mView = view;
      mView.setVisibility(View.INVISIBLE);
    }

    public void fadeIn() {
      mView.setVisibility(View.VISIBLE);
    }

    public void fadeOut(Activity activity) {
      activity.finish();
    }
  }

  @SuppressLint("NewApi")
  private class HoneycombFadeAnimation extends FadeAnimation {
    private final static int FADE_IN_DURATION = 500;
    private final static int FADE_OUT_DURATION = 500;

    public HoneycombFadeAnimation(View view) {
      super(view);
      mView.setVisibility(View.INVISIBLE);
    }

    public void fadeIn() {
      mView.setAlpha(0.0f);
      mView.setVisibility(View.VISIBLE);
      // Starts from fully transparent and fades to opaque over 500 ms; the null listener drops any
      // end listener set by an earlier fadeOut on the same view.
      mView.animate().alpha(1.0f).setDuration(FADE_IN_DURATION).setListener(null);
    }

    public void fadeOut(final Activity activity) {
      // finish is deferred until the 500 ms fade to transparent ends.
      mView.animate().alpha(0.0f).setDuration(FADE_OUT_DURATION).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          activity.finish();
        }
      });
    }
  }

  private FadeAnimation makeFadeAnimation(View view) {
    // View property animations via animate() exist from Honeycomb MR1; older versions show and
    // finish instantly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      return new HoneycombFadeAnimation(view);
    } else {
      return new FadeAnimation(view);
    }
  }

  /*
    Picks the screen orientation to request from the current device orientation and the
    orientations listed in the rightspot config. An unparsable config falls back to portrait
    (reverse portrait if the device is currently in reverse portrait).
   */
  private int orientationToRequest(String rawConfig, int deviceOrientation) {
    // Only kept when parsing fails and the device is already in reverse portrait.
    int result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

    try {
      JSONObject config = new JSONObject(rawConfig);
      JSONArray orientations = config.getJSONArray("orientations");
      int mask = 0;  // 1 = portrait, 2 = landscape
      for (int i = 0; i < orientations.length(); ++i) {
        if (orientations.getString(i).equals("portrait")) {
          mask |= 1;
        } else if (orientations.getString(i).equals("landscape")) {
          mask |= 2;
        }
      }

      final int[] candidates = {
          ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
          ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
          deviceOrientation  // keep the current orientation
      };

      // Indexed by (mask << 1 | portrait bit of the device orientation); values index into candidates.
      final int[] choice = { 0, 2, 0, 2, 2, 1, 2, 2 };

      // Android's portrait constants (1 and reverse 9) are odd and the landscape ones (0 and
      // reverse 8) even, so the low bit marks portrait. E.g. landscape only (mask 2) on a portrait
      // device gives idx 5, choice 1, LANDSCAPE; both listed (mask 3) gives idx 6 or 7, choice 2,
      // keeping the device orientation; an empty list (mask 0) gives PORTRAIT from landscape and
      // keeps a portrait one.
      int idx = mask << 1 | deviceOrientation & 1;
      return candidates[choice[idx]];
    } catch (JSONException e) {
      // A missing or non-JSON config, or no "orientations" array, lands here.
      if (deviceOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
        result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
    }
    return result;
  }

  // Derives the ActivityInfo screen orientation from the display rotation and its current dimensions.
  private int getScreenOrientation() {
    Display display = getWindowManager().getDefaultDisplay();
    int rotation = display.getRotation();

    // Indexed by (rotation ^ isLandscape ^ (rotation & 1))
    final int[] orientations = {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    };

    // Display.getRotation gives 0 to 3 for the four quarter turns; any other value falls back to
    // portrait.
    if (rotation < 0 || rotation > 3) {
      return orientations[0];
    }

    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    int landscape = metrics.heightPixels < metrics.widthPixels ? 1 : 0;
    // E.g. rotation 0 with a tall display gives 0, PORTRAIT; rotation 1 with a wide display gives
    // 1^1^1 = 1, LANDSCAPE; rotation 2 with a tall display gives 2, REVERSE_PORTRAIT; rotation 3
    // with a wide display gives 3, REVERSE_LANDSCAPE.
    return orientations[rotation ^ landscape ^ (rotation & 1)];
  }
}
