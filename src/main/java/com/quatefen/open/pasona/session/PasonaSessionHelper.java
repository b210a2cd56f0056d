/*
 * Bundles app-wide session helpers behind a lazily created singleton, backed by the
 * PASONA_CALENDAR_SET_PREFS SharedPreferences file for Salesforce tokens, personal news ids and
 * tutorial flags. buildSsoUrl turns links to the my-page host into a frontdoor.jsp URL that
 * carries the stored SSO token, using getMypageDomain and isMypageUri to recognise that host. join
 * and split convert id lists to and from comma-separated strings for storage, and two sorters
 * order news and communities newest first. Setters write with apply(), and getters fall back to
 * empty strings or true.
 */
package com.quatefen.open.pasona.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.pasona.model.PasonaCommunity;
import com.quatefen.open.pasona.model.PasonaNews;
import com.quatefen.sdk_common.AppBuildConfig;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * PasonAセッション管理
 */
public class PasonaSessionHelper {

    private static final String logTag = "a";

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and the
     * JVM's class initialisation makes that happen once.
     */
    private static class InstanceHolder {
        private static final PasonaSessionHelper instance = new PasonaSessionHelper();
    }

    public static PasonaSessionHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * マイページドメイン取得
     */
    public String getMypageDomain(Context context) {
        if("production".equals("production")) {
            // the one server setting also points the portal at that server
            String server = System.getProperty(AppBuildConfig.SERVER_PROPERTY);
            // A non-empty server system property, trimmed, takes the place of the release domain
            // string.
            return TextUtils.isEmpty(server) ? context.getResources().getString(R.string.PASONA_mypage_release_domain) : server.trim();
        } else {
            return context.getResources().getString(R.string.PASONA_mypage_testing_domain);
        }
    }

    /**
     * Salesforceアクセストークン(オリジナル)存在チェック
     */
    public boolean hasOriginAccessToken() {
        // A missing token and an empty token both count as absent.
        SharedPreferences prefs = QuatefenApplication.getInstance().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
        String access_token = prefs.getString("PASONA_SALES_FORCE_ORIGIN_ACCESS_TOKEN_PREF", "");
        return !TextUtils.isEmpty(access_token);
    }

    /**
     * Salesforceリフレッシュトークン取得
     */
    public String getRefreshToken() {
        SharedPreferences prefs = QuatefenApplication.getInstance().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
        return prefs.getString("PASONA_SALES_FORCE_REFRESH_TOKEN_PREF", "");
    }

    /**
     * ConsumerKey取得
     */
    public String getConsumerKey() {
        return QuatefenApplication.getInstance().getString(R.string.remoteAccessConsumerKey);
    }

    /**
     * 2018 is neither 0, 1 nor -2, so this call always takes the rewrite path using the given url.
     */
    public String buildUrl(Context context, String url) {
        return buildSsoUrl(context, url, 2018);
    }

    /**
     * SSO連携URL取得
     */
    public String buildSsoUrl(Context context, String url, int type) {
        String retUrl = null;
        try {
            // Types 0 and 1 return the url as given; -2 replaces it with the my-page event page;
            // any other value rewrites the given url.
            if (type == 0 || type == 1) {
                // SSO連携せずそのまま返す
                retUrl = url;
            } else {
                if (type == -2) {
                    url = getMypageDomain(context) + context.getResources().getString(R.string.PASONA_mypage_event_path);
                }

                Uri uri = Uri.parse(url);
                //Salesforce OAuth認証のアクセストークン取得
                SharedPreferences prefs = QuatefenApplication.getInstance().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
                String ssoAccessToken = prefs.getString("PASONA_SALES_FORCE_SSO_ACCESS_TOKEN_PREF", "");
                // Rewrites only when a token is stored and the url's scheme and host match the
                // my-page domain; otherwise the url is returned unchanged.
                if(!TextUtils.isEmpty(ssoAccessToken) && isMypageUri(context, uri)) {
                    String retPath = uri.getEncodedPath();
                    if(!TextUtils.isEmpty(uri.getEncodedQuery())) {
                        retPath += "?" + uri.getEncodedQuery();
                    }
                    retUrl = uri.getScheme() + "://"
                            + uri.getHost() + "/secur/frontdoor.jsp?sid=" + ssoAccessToken + "&retURL=" + Uri.encode(retPath, "/");
                } else {
                    retUrl = url;
                }
            }

            // Debug logging masks the sid value before printing.
            if(AppBuildConfig.debugEnabled) Log.e(logTag, "### URL ###: " + String.valueOf(retUrl).replaceAll("sid=[^&]*", "sid=***"));
        } catch (Exception e) {
            // An exception is printed, and retUrl is returned as it stood, null if no branch had
            // assigned it.
            e.printStackTrace();
        }
        return retUrl;
    }

    /**
     * Scheme and host are compared without regard to case, and a null host or scheme counts as no
     * match.
     */
    private boolean isMypageUri(Context context, Uri uri) {
        Uri mypage = Uri.parse(getMypageDomain(context));
        String host = uri.getHost();
        String scheme = uri.getScheme();
        return host != null && host.equalsIgnoreCase(mypage.getHost())
                && scheme != null && scheme.equalsIgnoreCase(mypage.getScheme());
    }

    /**
     * 連結
     */
    public String join(Collection<String> collection) {
        // Returns null, not an empty string, for a null or empty collection; ["a","b"] builds
        // ",a,b", and substring(1) gives "a,b".
        String ret = null;
        if(collection == null || collection.size() == 0) {
            return ret;
        }

        StringBuffer sb = new StringBuffer();
        for (String item: collection) {
            sb.append(",").append(item);
        }
        ret = sb.substring(1);
        return ret;
    }

    /**
     * 分割
     */
    public List<String> split(String target) {
        // Null or empty input gives an empty list; "a,b" gives [a, b], and String.split drops
        // trailing empty items.
        List<String> ret = new ArrayList<String>();
        if(TextUtils.isEmpty(target)) {
            return ret;
        }

        String[] arr = target.split(",");
        for (String item: arr) {
            ret.add(item);
        }
        return ret;
    }

    /**
     * 日付でソート
     */
    public List<PasonaNews> sortNewsByDate(List<PasonaNews> newsList) {
        // Sorts the given list in place, newest date first, and returns that same list.
        Collections.sort(newsList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareNews((PasonaNews)o1, (PasonaNews)o2);
            }

            public int compareNews(PasonaNews o1, PasonaNews o2) {
                int ret = 0;
                if(o1.date != null && o2.date != null) {
                    if (o1.date.getTime() > o2.date.getTime()) {
                        ret = -1;
                    } else if (o1.date.getTime() < o2.date.getTime()) {
                        ret = 1;
                    } else {
                        // Equal times reach compareTo, which returns 0, so ties keep their input
                        // order because Collections.sort is stable.
                        ret = o1.date.compareTo(o2.date);
                    }
                } else if (o1.date != null) {
                    ret = -1;
                } else if (o2.date != null) {
                    ret = 1;
                }
                return ret;

            }
        });
        return newsList;
    }

    /**
     * 日付でソート
     */
    public List<PasonaCommunity> sortCommunitiesByDate(List<PasonaCommunity> communityList) {
        // Same ordering as sortNewsByDate, applied in place to communities.
        Collections.sort(communityList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareCommunity((PasonaCommunity)o1, (PasonaCommunity)o2);
            }

            public int compareCommunity(PasonaCommunity o1, PasonaCommunity o2) {
                int ret = 0;
                if(o1.date != null && o2.date != null) {
                    if (o1.date.getTime() > o2.date.getTime()) {
                        ret = -1;
                    } else if (o1.date.getTime() < o2.date.getTime()) {
                        ret = 1;
                    } else {
                        ret = o1.date.compareTo(o2.date);
                    }
                } else if (o1.date != null) {
                    ret = -1;
                } else if (o2.date != null) {
                    ret = 1;
                }
                return ret;
            }
        });
        return communityList;
    }

    /** All communities of the signed-in user, as last loaded. */
    private List<PasonaCommunity> communities = new ArrayList<PasonaCommunity>();

    public void setCommunities(List<PasonaCommunity> communities) {
        // Stores the caller's list reference itself.
        this.communities = communities;
    }

    /**
     * SSOアクセストークン設定
     */
    public void setSsoAccessToken(String accessToken) {
        // Example: a 120-character token keeps characters 24 to 119. A non-empty token shorter
        // than 96 characters makes substring throw StringIndexOutOfBoundsException.
        if(!TextUtils.isEmpty(accessToken)) {
            // 末尾96文字を保存する
            accessToken = accessToken.substring(accessToken.length() - 96);
            QuatefenApplication.getInstance().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE).edit().putString("PASONA_SALES_FORCE_SSO_ACCESS_TOKEN_PREF", accessToken).apply();
        } else {
            // An empty token is stored as is, and a null one removes the key, because putString
            // with null acts as remove; buildSsoUrl then reads an empty token and skips the
            // rewrite.
            QuatefenApplication.getInstance().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE).edit().putString("PASONA_SALES_FORCE_SSO_ACCESS_TOKEN_PREF", accessToken).apply();
        }
    }

    /**
     * Salesforceアクセストークン(オリジナル)設定
     */
    public void setOriginAccessToken(String accessToken) {
        // Shares the file with the SSO token but uses a separate key; hasOriginAccessToken and
        // getOriginAccessToken read it back.
        QuatefenApplication.getInstance().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE).edit().putString("PASONA_SALES_FORCE_ORIGIN_ACCESS_TOKEN_PREF", accessToken).apply();
    }

    /**
     * Salesforceアクセストークン(オリジナル)取得
     */
    public String getOriginAccessToken() {
        SharedPreferences prefs = QuatefenApplication.getInstance().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
        return prefs.getString("PASONA_SALES_FORCE_ORIGIN_ACCESS_TOKEN_PREF", "");
    }

    public List<String> getPersonalNews(Context context) {
        SharedPreferences prefs = QuatefenApplication.getInstance().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
        String personalNews = prefs.getString("PASONA_PERSONAL_NEWS_PREF", "");
        // A missing key reads as an empty string, which split turns into an empty list.
        return split(personalNews);
    }

    public void setPersonalNews(Context context, List<String> ids) {
        SharedPreferences prefs = QuatefenApplication.getInstance().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
        // join returns null for an empty list, which removes the key, so getPersonalNews then
        // returns an empty list.
        prefs.edit().putString("PASONA_PERSONAL_NEWS_PREF", join(ids)).apply();
    }

    public boolean isTopTutorialEnabled() {
        // Defaults to true, so the top tutorial shows until setTopTutorialEnabled(false) is
        // stored.
        return QuatefenApplication.getInstance()
                .getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE)
                .getBoolean("PASONA_TOP_TUTORIAL_PREF", true);
    }

    public void setTopTutorialEnabled(boolean enabled) {
        QuatefenApplication.getInstance()
                .getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("PASONA_TOP_TUTORIAL_PREF", enabled).apply();
    }

    public boolean isEventSearchTutorialEnabled() {
        // Defaults to true; dismissTutorial in the event search screen stores false.
        return QuatefenApplication.getInstance()
                .getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE)
                .getBoolean("PASONA_EVENT_SEARCH_TUTORIAL_PREF", true);
    }

    public void setEventSearchTutorialEnabled(boolean enabled) {
        QuatefenApplication.getInstance()
                .getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("PASONA_EVENT_SEARCH_TUTORIAL_PREF", enabled).apply();
    }

    /**
     * 全角数字、記号を半角に変換する
     */
    public String toAsciiDigits(String s) {
        // A null argument throws IllegalArgumentException. Each swap replaces one char, so the
        // length and the indexes shared by s and sb stay aligned.
        if (s == null)
            throw new IllegalArgumentException();
        final StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i < s.length(); i++) {
            final char cs = s.charAt(i);
            if ('０' <= cs && cs <= '９') {
                // Shifts by the code-point offset: '３' minus '０' is 3, plus '0' gives '3'.
                sb.setCharAt(i, (char)(cs - '０' + '0'));   //全角数字は半角ascii数字に変換
            }
            if ('：' == cs) {
                // Besides the digits, the full-width colon is the only character mapped; all other
                // characters are copied unchanged.
                sb.setCharAt(i, (char)(cs - '：' + ':'));   //全角「：」は半角「:」に
            }
        }
        return sb.toString();
    }
}
