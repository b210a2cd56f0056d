package jp.evvetro.android;

/**
 * Hears whether the SDK started.
 */
public interface PPSDKManagerListener {
    void onSuccessServiceStart();

    void onFailureServiceStart(int errorCode);
}
