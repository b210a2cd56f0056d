/*
 * Bound service whose onBind hands each client the binder of the QuatefenAuthenticator built once
 * in onCreate, which the service lifecycle runs before any bind.
 */
package com.quatefen.open;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QuatefenAuthService extends Service {

  private QuatefenAuthenticator authenticator;

  @Override
  public void onCreate() {
    super.onCreate();

    //オーソライザを取得
    authenticator = new QuatefenAuthenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }

}
