/*
 * Loads banner data on a background thread and falls back to a cached copy when a fresh one is not
 * used. When shouldFetch allows it, the banner JSON is downloaded, stored as raw text in shared
 * preferences, then parsed; a failed request, an exception or a skipped fetch instead sets the
 * error flag. Whenever the flag is set, the cached text is parsed and replaces the result. All
 * three methods share the preferences file "PASONA_CALENDAR_SET_PREFS", which holds the cached
 * JSON and the last fetch time.
 */
package com.quatefen.open.pasona.banner;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quatefen.sdk_common.AppBuildConfig;
import com.salesforce.androidsdk.auth.HttpAccess;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerLoader extends AsyncTask<Void, Void, BannerData> {
    @SuppressWarnings("unused")
    private static final String TAG = "b";
    private Context context;

    public BannerLoader(Context context) {
        this.context = context;
    }

    @Override
    protected BannerData doInBackground(Void... params) {
        return loadBanners(params);
    }

    /**
     * Synchronous, so a direct call blocks the calling thread on network and storage.
     */
    protected BannerData loadBanners(Void... params) {
        BannerData data = new BannerData();
        String strData = null;

        try {
            // バナーの鮮度をチェック
            if (shouldFetch()) {
                // execute() is a blocking call, which is acceptable only because this runs inside
                // doInBackground or another worker thread.
                Request request = new Request.Builder().url(AppBuildConfig.pasonaBanner).get().build();
                // The try-with-resources block closes the response and its body even when parsing
                // throws.
                try (Response response = HttpAccess.DEFAULT.getOkHttpClient().newCall(request).execute()) {

                    // レスポンス取得
                    if (response.isSuccessful()) {
                        // JSON取得
                        String jsonStr = response.body().string();

                        // SharedPreferencesに保存
                        context.getSharedPreferences(
                                "PASONA_CALENDAR_SET_PREFS",
                                Context.MODE_PRIVATE)
                                .edit()
                                .putString("PASONA_BANNER_OLD_DATA_PREF", jsonStr)
                                .apply();

                        // JSONデータ解析（成功）
                        data = parseBanners(jsonStr);
                    }
                    else {
                        // 取得失敗
                        data.setError(true);
                    }
                }
            }
            else {
                // 更新間隔内のため取得しない
                data.setError(true);
            }
        } catch (Exception e) {
            // Any exception, including a network failure, counts as an error, which sends control
            // to the cache fallback below.
            data.setError(true);
        }

        // エラーなら
        if (data.getError()) {
            // 前回のデータを利用
            strData = context.getSharedPreferences(
                    "PASONA_CALENDAR_SET_PREFS",
                    Context.MODE_PRIVATE)
                    .getString("PASONA_BANNER_OLD_DATA_PREF", "");
            // With an empty cache, the result keeps error set and holds no banners. Because fresh
            // text is saved before it is parsed, a parse failure of new data falls back to that
            // same saved text.
            if (!TextUtils.isEmpty(strData)) {
                data = parseBanners(strData);
            }
        }

        return data;
    }

    /**
     * Never throws. On a JSONException it returns the partly filled object with error set; for
     * example, a bad third entry leaves banners 0 and 1 in the map.
     */
    private BannerData parseBanners(String jsonStr) {
        BannerData bannerData = new BannerData();

        try {
            // まずデータを取得
            JSONObject jsonBanner = new JSONObject(jsonStr);
            // getJSONArray and getString throw JSONException when a key is missing, so each of
            // banners, version, update_date, image_path and url is required.
            JSONArray jsonArray = jsonBanner.getJSONArray("banners");

            // バナーデータ取得
            bannerData.setVersion(jsonBanner.getString("version"));
            bannerData.setUpdateDate(jsonBanner.getString("update_date"));

            for (int index = 0 ; index < jsonArray.length() ; index++) {
                // バナーデータ取得
                BannerData.Banner banner = bannerData.new Banner();

                // JSONオブジェクトを取得
                JSONObject jsonObj = jsonArray.getJSONObject(index);

                // インデックス
                banner.setIndex(index);

                // 画像パス
                banner.setImagePath(jsonObj.getString("image_path"));

                // URL
                banner.setUrl(jsonObj.getString("url"));

                // マップに登録
                bannerData.getBanners().put(index, banner);
            }
        }
        catch (JSONException e) {
            // JSONデータエラーにセット
            bannerData.setError(true);
        }

        return bannerData;
    }

    /**
     * 1000*60*60*24 is 86,400,000 ms, which fits in an int. If the stored time is T, a call at
     * T+86,400,000 or later fetches and records the current time, while anything earlier skips the
     * fetch. When no time is stored (0), it returns true without writing one.
     */
    private boolean shouldFetch() {
        long now = System.currentTimeMillis();
        long before = context.getSharedPreferences(
                "PASONA_CALENDAR_SET_PREFS",
                Context.MODE_PRIVATE)
                .getLong("PASONA_BANNER_OLD_TIME_PREF", 0);

        if (before == 0)
            return true;
        else if (now >= before + 1000 * 60 * 60 * 24) {
            context.getSharedPreferences(
                    "PASONA_CALENDAR_SET_PREFS",
                    Context.MODE_PRIVATE)
                    .edit()
                    .putLong("PASONA_BANNER_OLD_TIME_PREF", now)
                    .apply();
            return true;
        }
        else
            return false;
    }
}
