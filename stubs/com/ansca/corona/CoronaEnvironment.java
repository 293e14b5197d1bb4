// Stand-in for the Corona (Solar2D) engine, the host program (not served): the running activity,
// the application context and the runtime listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoronaEnvironment {
  private static volatile CoronaActivity activity;
  private static volatile Context applicationContext;
  private static final List<CoronaRuntimeListener> listeners = new CopyOnWriteArrayList<>();

  private CoronaEnvironment() {}

  public static CoronaActivity getCoronaActivity() {
    return activity;
  }

  public static Context getApplicationContext() {
    return applicationContext;
  }

  public static void addRuntimeListener(CoronaRuntimeListener listener) {
    listeners.add(listener);
  }

  static void setCoronaActivity(CoronaActivity coronaActivity) {
    activity = coronaActivity;
    if (coronaActivity != null) {
      applicationContext = coronaActivity.getApplicationContext();
    }
  }

  static List<CoronaRuntimeListener> getRuntimeListeners() {
    return listeners;
  }
}
