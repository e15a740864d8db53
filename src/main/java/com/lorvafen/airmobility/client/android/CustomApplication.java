/*
 * Application subclass that sets up Firebase and ACRA crash reporting at process start, then keeps
 * the application context and the AndroidAirMobilityApplication in static fields for code that has
 * no Context of its own. The static helpers read from that context, so they need onCreate to have
 * run first. getAmApplication rebuilds the application object if it is missing or has no config
 * values.
 */
package com.lorvafen.airmobility.client.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.BuildConfig;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

@AcraCore(buildConfigClass = BuildConfig.class, reportFormat=StringFormat.KEY_VALUE_LIST)
@AcraHttpSender(httpMethod = HttpSender.Method.POST, uri = "https://www.crash-reports.example/acraReport")
public class CustomApplication extends Application
{
  public static final String ACTION_CONFIG_VALUES_UPATED =
      "com.lorvafen.airmobility.CONFIG_VALUES_UPDATED";
  public static final String ACTION_FORM_SUBMITTED =
      "com.lorvafen.airmobility.FORM_SUBMITTED";
  public static final String ACTION_INBOX_UPDATED =
      "com.lorvafen.airmobility.INBOX_UPDATED";
  public static final String ACTION_OUTBOX_UPATED =
      "com.lorvafen.airmobility.OUTBOX_UPDATED";
  public static final String ACTION_PUSH_NOTIFICATION =
      "com.lorvafen.airmobility.PUSH_NOTIFICATION";

  /**
   * Set in onCreate and used by getStringEn, isUsingEnglish and getAmApplication, so those fail if
   * called before it is set.
   */
  private static Context context;
  protected static AndroidAirMobilityApplication m_application;

  public static String getStringEn(int resId)
  {
    // Copies the current configuration before changing its locale, so the app's own resources keep
    // their locale and only the new context resolves English strings.
    Configuration conf = new Configuration(context.getResources().getConfiguration());
    conf.setLocale(new Locale("en"));
    Context localizedContext = context.createConfigurationContext(conf);

    return localizedContext.getResources().getString(resId);
  }

  public static boolean isUsingEnglish() {
    return context.getResources().getConfiguration().locale.getLanguage() == "en";
  }

  protected static String makeStackTrace()
  {
    int[] noStack = {};
    String retVal = null;

    try {
      // Indexing an empty array always throws ArrayIndexOutOfBoundsException, which is caught so
      // the current call stack can be captured as text.
      noStack[3] += 1;
    } catch (Exception ex) {
      retVal = Log.getStackTraceString(ex);
    }

    return retVal;
  }

  public static synchronized AndroidAirMobilityApplication getAmApplication() {
    // Synchronized so concurrent callers share one rebuilt instance; a cached object whose config
    // values are null is replaced as well.
    if (m_application == null || m_application.getConfigValues() == null) {
      m_application = new AndroidAirMobilityApplication(context);
    }
    return m_application;
  }

  @Override
  public void onCreate()
  {
    // NOTE: Do this before super.onCreate()
    FirebaseApp.initializeApp(this);

    ACRA.init(this);

    super.onCreate();

    context = getApplicationContext();
    // Created here at startup; getAmApplication only builds one itself if this one is gone or has
    // no config values.
    m_application = new AndroidAirMobilityApplication(this);
  }

  public static Context getAppContext()
  {
    return context;
  }
}
