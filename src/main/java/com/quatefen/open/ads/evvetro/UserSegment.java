/*
 * Defines the user segments sent to the SDK as key-value user data. Each constant pairs a fixed
 * code, used as the key, with a provider that computes the current value from the device locale,
 * stored settings or the login state. EvveTroManager.updateUserData walks values() and sends key()
 * with value(context); valueOfSelf maps a code back to its constant.
 */
package com.quatefen.open.ads.evvetro;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.Gender;
import com.quatefen.open.prefs.GeneralSettings;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.zip.Adler32;

import jp.evvetro.android.PPSDKManager;

/**
 * ユーザセグメント
 */
public enum UserSegment {
    /**
     * ランダムグループ
     */
    RANDOM_GROUP("0001", new ValueProvider<Context, String>() {
        /**
         * 計算用の除算基数
         */
        final int modulus = 10;
        /**
         * この機種に一意な任意のパラメータのチェックサム値に基づいたグループを提供する。
         * @param context Context
         * @return グループ表現文字列
         */
        @Override
        public String provide(Context context) {
            String ppuuid = PPSDKManager.getPPUUID(context);
            if (EvveTroManager.debug) {
                Log.d(EvveTroManager.logTag, String.format(Locale.US, "PPUUID=%s", ppuuid));
            }
            if (TextUtils.isEmpty(ppuuid)) {
                return "";
            }
            // チェックサムの算出
            byte[] pps;
            try {
                pps = ppuuid.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Java requires UTF-8 support, so this default-charset fallback only satisfies the
                // checked exception.
                pps = ppuuid.getBytes();
            }
            Adler32 checksum = new Adler32();
            checksum.update(pps);
            // A given PPUUID always maps to the same group: the Adler32 of its bytes modulo 10
            // gives 0 to 9, formatted as R00 to R09. For example, a checksum of 1234567 gives 7
            // and "R07".
            long result = checksum.getValue() % modulus;
            return String.format(Locale.US, "R%1$02d", (int) (result));
        }
    }),

    /**
     * ユーザロケール
     */
    LOCALE("0002", new ValueProvider<Context, String>() {
        @Override
        public String provide(Context context) {
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            String result = "";
            // Lower-cased language and upper-cased country are joined without a separator, so ja
            // and JP give "jaJP"; a missing part is dropped, so a language-only locale gives just
            // "ja".
            result += (TextUtils.isEmpty(language) ? "" : language.toLowerCase());
            result += (TextUtils.isEmpty(country) ? "" : country.toUpperCase());
            return result;
        }
    }),

    /**
     * ユーザ言語
     */
    LANGUAGE("0003", new ValueProvider<Context, String>() {
        @Override
        public String provide(Context context) {
            // Read from the JVM default locale each time a value is sent.
            String language = Locale.getDefault().getLanguage();
            return TextUtils.isEmpty(language) ? "" : language;
        }
    }),

    /**
     * ユーザ国
     */
    Country("0004", new ValueProvider<Context, String>() {
        @Override
        public String provide(Context context) {
            String country = Locale.getDefault().getCountry();
            return TextUtils.isEmpty(country) ? "" : country;
        }
    }),

    /**
     * ユーザ属性
     */
    USER_GROUP("1001", new ValueProvider<Context, String>() {
        @Override
        public String provide(Context context) {
            // Reads the stored int under recommend_gender, defaulting to the BOTH value, and
            // converts it through the common Gender type into this app's Gender; UNKNOWN is sent
            // when the conversion gives null.
            Gender gender = Gender.valueOfSelf(com.quatefen.sdk_common.market.Gender.valueOfSelf(
                    GeneralSettings.getInstance().getInt(
                            "recommend_gender", com.quatefen.sdk_common.market.Gender.BOTH.value())));
            if (gender == null) {
                gender = Gender.UNKNOWN;
            }
            return gender.value();
        }
    }),

    /**
     * ユーザステータス
     */
    USER_STATUS("2000", new ValueProvider<Context, String>() {
        @Override
        public String provide(Context context) {
            return QuatefenApplication.getInstance().getLoginState().getUserStatus();
        }
    }),

    /**
     * ユーザ性別
     */
    GENDER("8001", new ValueProvider<Context, String>() {
        @Override
        public String provide(Context context) {
            return QuatefenApplication.getInstance().getLoginState().getGender();
        }
    }),

    /**
     * 契約実績数
     */
    NUM_OF_CONTRACTS_AS_OF_TODAY("8002", new ValueProvider<Context, String>() {
        @Override
        public String provide(Context context) {
            return QuatefenApplication.getInstance().getLoginState().getContractCountLabel();
        }
    }),

    /**
     * 禁止職種ユーザ
     */
    PROHIBITED("8003", new ValueProvider<Context, String>() {
        @Override
        public String provide(Context context) {
            // Boolean flags are sent as the strings "true" or "false".
            return "" + QuatefenApplication.getInstance().getLoginState().isProhibited();
        }
    }),

    /**
     * 現在の就業状況
     */
    CURRENT_WORK_STATUS("8004", new ValueProvider<Context, String>() {
        @Override
        public String provide(Context context) {
            return "" + QuatefenApplication.getInstance().getLoginState().isNotLookingForWork();
        }
    }),

    /**
     * 一切の求人配信ストップユーザ
     */
    BLOCKED_MAIL_TYPE("8005", new ValueProvider<Context, String>() {
        @Override
        public String provide(Context context) {
            return "" + QuatefenApplication.getInstance().getLoginState().hasJobRecommendation();
        }
    })
    ;

    private final String code;
    private final ValueProvider<Context, String> provider;

    /**
     * コンストラクタ
     * @param code コード
     * @param provider プロバイダ
     */
    UserSegment(String code, ValueProvider<Context, String> provider) {
        this.code = code;
        this.provider = provider;
    }

    /**
     * コードからインスタンスを取得する。
     * @param code コード
     * @return インスタンス、見つからない場合null
     */
    public static UserSegment valueOfSelf(String code) {
        // Case-insensitive linear search. All codes are distinct, so at most one constant matches,
        // and a null or unknown code gives null.
        for (UserSegment safety : values()) {
            if (safety.code.equalsIgnoreCase(code)) {
                return safety;
            }
        }
        return null;
    }

    /**
     * キーを取得する。
     * @return キー
     */
    public String key() {
        return code;
    }

    /**
     * プロバイダを使って値を取得する。
     * @param context Context
     * @return 値、プロバイダがnullを返す場合はnull
     */
    public String value(Context context) {
        return provider.provide(context);
    }

    /**
     * バリューを提供する。
     * @param <C> コンテキストタイプ
     * @param <V> 戻り値タイプ
     */
    interface ValueProvider<C, V> {
        V provide(C context);
    }
}
