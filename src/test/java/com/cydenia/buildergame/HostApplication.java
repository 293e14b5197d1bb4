// The host's part, which Robolectric leaves out: Android grants a manifest's normal permissions at
// install and binds a service that the app declares when it is asked to. This application (set in
// robolectric.properties) grants the permissions that the manifest requests and binds
// AppMeasurementService for its intent, then runs the app's own start.
package com.cydenia.buildergame;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.measurement.AppMeasurementService;

import org.robolectric.Robolectric;

public class HostApplication extends BuilderGameApplication {
  @Override
  public void onCreate() {
    try {
      shadowOf(this).grantPermissions(getPackageManager()
          .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    ComponentName measurement = new ComponentName(this, AppMeasurementService.class);
    Intent intent = new Intent("com.google.android.gms.measurement.START").setComponent(measurement);
    AppMeasurementService service = Robolectric.buildService(AppMeasurementService.class, intent).create().get();
    shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, measurement, service.onBind(intent));
    super.onCreate();
  }
}
