/*
 * Initializes Firebase as soon as the process starts, then adds a runtime listener whose only work
 * is at load time. At that point the four ad-network functions become Lua globals that scripts
 * call by name. The other lifecycle callbacks do nothing.
 */
package com.cydenia.buildergame;

import android.app.Application;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.google.firebase.FirebaseApp;
import com.naef.jnlua.NamedJavaFunction;

/**
 * The app's start: the default FirebaseApp from the resources, and, once the Corona runtime has
 * loaded, the app's own Lua functions as globals.
 */
public class BuilderGameApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    FirebaseApp.initializeApp(this);
    CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
      @Override
      public void onLoaded(CoronaRuntime runtime) {
        NamedJavaFunction[] functions = new NamedJavaFunction[] {
            new AdmobLuaFunction(),
            new AdmobInterstitialLuaFunction(),
            new ChartboostLuaFunction(),
            new KidozLuaFunction()
        };
        runtime.getLuaState().register("_G", functions);
        // register leaves the target table on the Lua stack, so it is popped here to leave the
        // stack as the engine had it.
        runtime.getLuaState().pop(1);
      }

      @Override
      public void onStarted(CoronaRuntime runtime) {
      }

      @Override
      public void onSuspended(CoronaRuntime runtime) {
      }

      @Override
      public void onResumed(CoronaRuntime runtime) {
      }

      @Override
      public void onExiting(CoronaRuntime runtime) {
      }
    });
  }
}
