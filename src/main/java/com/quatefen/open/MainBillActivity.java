/*
 * Base activity that starts the premium subscription restore through QuatefenService on each fresh
 * creation.
 */
package com.quatefen.open;

import android.os.Bundle;

import com.quatefen.open.base.BaseBillActivity;
import com.quatefen.open.service.QuatefenService;

public abstract class MainBillActivity extends BaseBillActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A restored instance skips the restore, so rotation does not start it again.
    if (savedInstanceState != null) return;

    // サブスクリプション復元
    QuatefenService.startPremiumRestore(this);

  }

}
