// Stand-in for Google Play services (common.api): a call's result.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
