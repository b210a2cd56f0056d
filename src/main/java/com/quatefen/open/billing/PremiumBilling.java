/*
 * Handles premium products as a singleton ProductHandler and keeps a purchase record, a purchased
 * flag plus a list of accounts, cached in memory and saved as JSON in preferences. Every change to
 * that record goes through PremiumInfo.beginEdit, which takes the record's lock, and
 * PremiumEditor.commit, which writes it back and releases the lock. Install sets the flag from the
 * product type. Uninstall and expiry clear the flag and release archived and provisional contents
 * once no other purchased product remains. checkAccountPremium asks the billing server about one
 * account, then adds or removes that account's entry, refreshing contents when premium is lost.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpTransport;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.api.BillingApi;
import com.quatefen.open.calendarset.PurchaseProductHelper;
import com.quatefen.open.define.Platform;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.PrefsUtil;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.TokenAuthHttpRequest;
import com.quatefen.sdk_common.http.data.market.detail.ProductDetail;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_common.market.ProductContentType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.auth.AccountData;
import com.quatefen.sdk_db.auth.AccountDataDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * プレミアムコンテンツ
 */
public class PremiumBilling implements ProductHandler {
    /** ロガー */
    private static final String TAG = PremiumBilling.class.getSimpleName();

    /** ロック */
    private static final Object LOCK = new Object();

    /** プレミアム購入情報 */
    private PremiumInfo premiumInfo = null;

    /**
     * シングルトンホルダ
     */
    private static class PremiumBillingHolder {
        /** シングルトン */
        private static final PremiumBilling INSTANCE = new PremiumBilling();
    }

    /**
     * インスタンス取得
     * @return インスタンス
     */
    public static PremiumBilling getInstance() {
        return PremiumBillingHolder.INSTANCE;
    }

    /**
     * コンストラクタ
     */
    private PremiumBilling() {
    }

    /**
     * プレミアム情報取得
     * @param context Context
     * @return プレミアム情報
     */
    private PremiumInfo getPremiumInfo(final Context context) {
        // Loads the record lazily. The outer check skips locking once the record is loaded, and
        // the inner check under LOCK stops two threads from both reading preferences. When nothing
        // is stored, an empty record (not purchased, no accounts) is used, and it stays in memory
        // only until the next commit.
        if (premiumInfo == null) {
            synchronized (LOCK) {
                if (premiumInfo == null) {
                    premiumInfo = PrefsUtil.getObject(context, "com.quatefen.open.premium_info", PremiumInfo.class);
                    if (premiumInfo == null) {
                        premiumInfo = new PremiumInfo();
                    }
                }
            }
        }
        return premiumInfo;
    }

    /**
     * プレミアム情報取得
     * @param context Context
     * @return プレミアム情報
     * @deprecated 直接設定値の取得を行わず{@link #getPremiumInfo(Context)}を使用する
     */
    @Deprecated
    private PremiumInfo readPremiumInfo(final Context context) {
        // Reads preferences on every call and bypasses the cached record, so it returns null when
        // nothing is stored.
        return PrefsUtil.getObject(context, "com.quatefen.open.premium_info", PremiumInfo.class);
    }

    @Override
    public boolean accepts(Context context, String productId, ProductDto product) {
        if (product == null) {
            return false;
        }
        // Uses the loose check, so both PREMIUM and PREMIUM_FREE products are handled here.
        return isPremiumProduct(context, product);
    }

    @Override
    public void onInstall(Context context, String productId, ProductDto product, BillingObserver observer) throws ProductOperationException {
        final PremiumInfo.PremiumEditor editor = getPremiumInfo(context).beginEdit();
        // Only a PREMIUM product sets the flag. A PREMIUM_FREE product reaches here through
        // accepts but writes false, which clears any earlier flag.
        editor.purchased = checkPremiumProduct(context, product, true);
        // markCommitted must come before commit, or commit only releases the lock without saving.
        // commit must always run because beginEdit took the lock.
        editor.markCommitted();
        editor.commit(context);

        PurchaseProductHelper.savePurchaseProduct(context, product);

        if (AppBuildConfig.debugEnabled && getPremiumInfo(context).isPurchased()) {
            Log.d(TAG, "Premium purchased: " + productId);
        }
    }

    @Override
    public void onUninstall(Context context, String productId, ProductDto product, BillingObserver observer) throws ProductOperationException {
        List<ProductDto> purchased = ProductManager.getInstance().getPurchasedProducts(context);
        List<ProductDto> purchasedLeft = new ArrayList<ProductDto>();
        // Collects the purchased products other than the one being removed; productId must be
        // non-null. Example: with A and B purchased, removing A leaves [B], so the flag and the
        // saved contents stay.
        for (ProductDto dto: purchased) {
            if (productId.equals(dto.productId)) {
                // 購入情報はあるが追加しない
                continue;
            }
            purchasedLeft.add(dto);
        }

        // The flag is cleared only when the removed product is PREMIUM (not PREMIUM_FREE) and no
        // other purchased product remains.
        if (checkPremiumProduct(context, product, true) && purchasedLeft.size() == 0) {
            final PremiumInfo.PremiumEditor editor = getPremiumInfo(context).beginEdit();
            editor.purchased = false;
            editor.markCommitted();
            editor.commit(context);
        }

        // Free products lose their cache entry. Paid ones keep it, marked for auto renewal and
        // touched so that the cache is treated as needing an update.
        if (PaymentType.FREE.equals(product.billingType)) {
            // 無償コンテンツの場合はキャッシュ削除
            PurchaseProductHelper.deleteProduct(context, product.productId);
        } else {
            // 購入済みキャッシュを最新化を要するように更新
            product.autoRenew = true;
            product.touch();
            PurchaseProductHelper.updateCacheState(context, product);
        }

        // With nothing left purchased, ads are re-enabled and a full refresh is broadcast,
        // whatever type the removed product had.
        if (purchasedLeft.isEmpty()) {
            notifyPremiumChanged(context);
        }

        // 他に購入済みコンテンツがなければ保存済みコンテンツを解除する
        collectProductErrors(context, productId);
    }

    @Override
    public void onExpire(Context context, String productId, ProductDto product, BillingObserver observer) throws ProductOperationException {
        // 解約と同様に処理する
        onUninstall(context, productId, product, observer);
    }

    /**
     * プレミアムコンテンツか？
     * @param context Context
     * @param product 確認するコンテンツ情報
     * @return プレミアムコンテンツの場合true
     */
    public boolean isPremiumProduct(final Context context, final ProductDto product) {
        // Loose check: PREMIUM or PREMIUM_FREE counts, and null gives false.
        return checkPremiumProduct(context, product, false);
    }

    /**
     * プレミアムコンテンツか？
     * @param context Context
     * @param product 確認するコンテンツ情報
     * @param excludeFreePremium フリーミアムコンテンツを除外
     * @return プレミアムコンテンツの場合true
     */
    public boolean checkPremiumProduct(final Context context, final ProductDto product, boolean excludeFreePremium) {
        if (product == null) {
            return false;
        }
        // With excludeFreePremium set, only PREMIUM passes; otherwise PREMIUM_FREE also passes.
        // The types are tested by passing product.contentType to ValueUtils.containsAny.
        if (excludeFreePremium) {
            if (!ValueUtils.containsAny(product.contentType, ProductContentType.PREMIUM)) {
                return false;
            }
        } else {
            if (!ValueUtils.containsAny(product.contentType, ProductContentType.PREMIUM, ProductContentType.PREMIUM_FREE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * プレミアムコンテンツか？
     * @param context Context
     * @param detail プロダクト詳細
     * @return プレミアムコンテンツの場合true
     */
    public boolean isPremiumDetail(final Context context, final ProductDetail detail) {
        return checkPremiumDetail(context, detail, false);
    }

    /**
     * プレミアムコンテンツか？
     * @param context Context
     * @param detail プロダクト詳細
     * @param excludeFreePremium フリーミアムコンテンツを除外
     * @return プレミアムコンテンツの場合true
     */
    public boolean checkPremiumDetail(final Context context, final ProductDetail detail, boolean excludeFreePremium) {
        // A null detail, or a detail without a content type, is never premium; the rest mirrors
        // checkPremiumProduct using the detail's content type.
        ProductContentType productContentType = detail == null ? null : detail.getProductContentType();
        if (productContentType == null) {
            return false;
        }
        if (excludeFreePremium) {
            if (!ValueUtils.containsAny(productContentType, ProductContentType.PREMIUM)) {
                return false;
            }
        } else {
            if (!ValueUtils.containsAny(productContentType, ProductContentType.PREMIUM, ProductContentType.PREMIUM_FREE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * プレミアムコンテンツか？
     * @param context Context
     * @param detail プロダクト詳細
     * @return プレミアムコンテンツの場合true
     */
    public boolean hasPremiumDetail(final Context context, final ProductDetail detail) {
        if (detail == null) {
            return false;
        }
        // Relies on the detail's own premium flag rather than its content type, so it can disagree
        // with isPremiumDetail.
        return detail.isPremium();
    }

    /**
     * プレミアムコンテンツが有効か？
     * @param context Context
     * @return プレミアムコンテンツが有効ならtrue
     */
    public boolean isPremiumActive(final Context context) {
        synchronized (LOCK) {
            // Premium is active when the stored flag is set or at least one account entry exists,
            // so a recorded account keeps premium on even when the flag is false. Java monitors
            // are reentrant, so the nested synchronized blocks on LOCK in getPremiumInfo and
            // hasPurchasedAccounts do not block this thread.
            if (getPremiumInfo(context).isPurchased()) {
                return true;
            }
            // アカウントに有料アカウントが登録されているか？
            return hasPurchasedAccounts(context);
        }
    }

    /**
     * 購入済みレコード（オンライン）を保持しているか？
     * @param context Context
     * @return 購入済みレコードを保持している場合 true
     */
    public boolean hasPurchasedAccounts(final Context context) {
        synchronized (LOCK) {
            return getPremiumInfo(context).getAccountCount() > 0;
        }
    }

    /**
     * 購入済みレコード（ローカル）を保持しているか？
     * @param context Context
     * @return 購入済みレコードを保持している場合 true
     * @deprecated 直接設定値の取得を行わず{@link #hasPurchasedAccounts(Context)}を使用する
     */
    @Deprecated
    public boolean hasStoredPurchases(final Context context) {
        synchronized (LOCK) {
            // Reads preferences directly instead of the cached record; a missing record or an
            // empty account list gives false.
            final PremiumInfo premiumInfo = readPremiumInfo(context);
            if (premiumInfo == null || premiumInfo.getAccountCount() <= 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * プレミアム情報に登録済みのアカウントか？
     * @param context Context
     * @param account 確認するアカウント情報
     * @return 登録済みのアカウント情報の場合 true
     */
    public boolean hasAccountEntry(Context context, final AccountData account) {
        // Matches by account name only, while the editor adds and removes entries by name, type
        // and authnId together.
        return !getPremiumInfo(context).findAccounts(account.name).isEmpty();
    }

    /**
     * 認証情報に紐づくプレミアム状態を最新化する
     * @param context Context
     * @return いずれかのアカウントのプレミアム状態が更新された場合true
     * @throws java.io.IOException 通信に何らかの障害
     */
    public boolean checkAccountsPremium(final Context context) throws IOException {
        // アカウントのプレミアム状態を確認する
        AccountData account = null;
        EntityCursor<AccountData> accounts = null;
        AccountDataDao dao = DaoManager.getDao(AccountData.class);
        try {
            // Accounts are read in priority order. The loop stops at the first account whose
            // premium state changed, so later accounts are not checked. A single AccountData is
            // refilled by writeEntity for each row.
            accounts = dao.query(context, dao.getContentUri(), null, null,
                    "accounts.priority,accounts._id,cooperation_services.account,cooperation_services.priority,cooperation_services._id");
            account = new AccountData();
            boolean premium = false;
            while (accounts != null && accounts.moveToNext()) {
                accounts.writeEntity(account);
                if ((premium = checkAccountPremium(context, account))) {
                    break;
                }
            }
            // True only when some account's state was changed. An IOException from the check
            // propagates after the cursor is closed in finally.
            return premium;
        } finally {
            if (accounts != null) {
                accounts.close();
            }
        }
    }

    /**
     * 認証情報に紐づくプレミアム状態を最新化する
     * @param context Context
     * @param account 確認するアカウント
     * @return プレミアム状態を更新した場合true
     * @throws java.io.IOException 通信に何らかの障害
     */
    public boolean checkAccountPremium(final Context context, final AccountData account) throws IOException {
        // When offline, or when the server query does not complete, nothing changes and false is
        // returned.
        if (!ActivityUtils.isNetworkConnected(context)) {
            return false;
        }
        // A one-element array serves as an out parameter for the server's answer; it stays false
        // if the query throws.
        boolean[] isPremium = new boolean[]{false};
        if (!queryPremiumStatus(context, account, isPremium)) {
            return false;
        }
        if (AppBuildConfig.debugEnabled) {
            Log.d(TAG, "checked the premium status: " + isPremium[0]);
        }

        // Premium on the server but not recorded: the flag is set and the account added. Not
        // premium but recorded: the flag is cleared, the account removed, and contents released
        // and refreshed. Any other combination leaves the record as it is. Example: server false
        // with no entry for this name falls to the last branch and returns false.
        if (isPremium[0] && !hasAccountEntry(context, account)) {
            final PremiumInfo.PremiumEditor editor = getPremiumInfo(context).beginEdit();
            try {
                editor.purchased = true;
                // addAccount skips an entry whose name, type and authnId all match an existing
                // one. commit sits in finally so the lock is released even if addAccount throws.
                editor.addAccount(account.name, account.type, account.authnId);
                editor.markCommitted();
            } finally {
                editor.commit(context);
            }
            return true;

        } else if (!isPremium[0] && hasAccountEntry(context, account)) {
            final PremiumInfo.PremiumEditor editor = getPremiumInfo(context).beginEdit();
            try {
                editor.purchased = false;
                // Removal needs name, type and authnId all to match. An entry found by name alone
                // but differing in type or authnId stays, while the flag is still cleared.
                editor.removeAccount(account.name, account.type, account.authnId);
                editor.markCommitted();
            } finally {
                editor.commit(context);
            }
            // 解約済となったので有料コンテンツをリリースする
            notifyPremiumChanged(context);
            // 状態更新
            refreshAllProducts(context);
            return true;

        } else {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, "state of premium left");
            }
            return false;
        }
    }

    /**
     * オンラインのプレミアム状態を取得する
     * @param context Context
     * @param account 確認するアカウント
     * @param result 確認する際に使用したアカウントがプレミアムであれば true
     * @return 確認処理が完了した場合（もしくは確認が必要ない場合) true
     */
    private boolean queryPremiumStatus(final Context context, final AccountData account, boolean result[]) {
        // A null account needs no server check, so the check is reported as completed with a
        // non-premium result.
        if (account == null) {
            result[0] = false;
            return true;
        }

        try {
            // A fresh HTTP transport is built on each call and shut down in finally, whether the
            // request succeeds or throws.
            HttpTransport store = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
            try {
                AccountHttpTransport transport = new AccountHttpTransport(context, store, new ObjectMapper());
                AccountContext accountContext = new AccountContext(context, transport);
                TokenAuthHttpRequest request = new TokenAuthHttpRequest(accountContext, account.name);
                BillingApi api = new BillingApi(accountContext, request);
                // api.isPremium receives the result array, and its return value becomes this
                // method's.
                return api.isPremium(result);
            } finally {
                store.shutdown();
            }

        } catch (Exception ex) {
            // 確認失敗
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "failed to restore the open premium state", ex);
            }
        }
        // Any exception ends here and is reported as an incomplete check, leaving result
        // untouched.
        return false;
    }

    /**
     * プレミアム状態の変更を通知する
     * @param context コンテキスト
     */
    private void notifyPremiumChanged(final Context context) {
        // 広告表示を有効にする
        GeneralSettings.getInstance().putBoolean("hide_premium_ad", false);
        // 全体の再描画を要求する
        final QuatefenApplication quatefen = QuatefenApplication.getInstance();
        // The refresh goes out through the application's broadcast with the FULL_REFRESH action,
        // after the ad flag above has been reset.
        quatefen.broadcast(new Intent("com.quatefen.open.action.FULL_REFRESH"));
    }

    /**
     * 指定のプロダクト以外に購入済みがなければ保存済みコンテンツを解除する
     * @param context コンテキスト
     * @param productId 除外するプロダクトID
     * @return 解除に失敗したプロダクトID
     */
    private Set<String> collectProductErrors(final Context context, final String productId) {
        final Set<String> collectionFailed = new HashSet<String>();

        // Uses the same filter as onUninstall. If any other purchased product is left, nothing is
        // released and an empty set is returned.
        List<ProductDto> purchased = ProductManager.getInstance().getPurchasedProducts(context);
        List<ProductDto> purchasedLeft = new ArrayList<ProductDto>();
        for (ProductDto dto: purchased) {
            if (productId.equals(dto.productId)) {
                // 購入情報はあるが追加しない
                continue;
            }
            purchasedLeft.add(dto);
        }

        if (purchasedLeft.isEmpty()) {
            // 他に購入済みコンテンツがなければ保存済みコンテンツを全て解除する
            List<ProductDto> archived = ProductManager.getInstance().getArchivedProducts(context);
            for (final ProductDto product: archived) {
                // プレミアムが解約されたので保存をすべて解除する
                try {
                    // Each archived product is uninstalled through ProductManager with true as the
                    // last argument. A failure records its product id and the loop moves on.
                    ProductManager.getInstance().uninstall(context, product.productId, product, true);
                } catch (ProductOperationException ex) {
                    collectionFailed.add(ex.getProductId());
                    continue;
                }
            }
            List<ProvisionalProductDto> provisionals = ProvisionalProductManager.getInstance().loadProducts(context);
            for (final ProvisionalProductDto product: provisionals) {
                // プレミアムが解約されたので暫定保存をすべて解除する
                try {
                    // Provisional products are released the same way after the archived ones, so
                    // one failure does not stop the rest.
                    ProvisionalProductManager.getInstance().uninstall(context, product.productId, product, true);
                } catch (ProductOperationException ex) {
                    collectionFailed.add(ex.getProductId());
                    continue;
                }
            }
        }
        // Holds the ids of products whose release threw; it is empty when all succeeded or nothing
        // was released.
        return collectionFailed;
    }

    /**
     * コンテンツを最新化する
     * @param context コンテキスト
     * @return 解除に失敗したプロダクトID
     */
    private Set<String> refreshAllProducts(final Context context) {
        final List<ProductDto> products = ProductManager.getInstance().getPurchasedProducts(context);
        final Set<String> collectionFaileds = new HashSet<String>();
        for (final ProductDto product: products) {
            // For each purchased product, collectProductErrors releases saved contents only if no
            // other purchased product exists. Example: purchased [A] releases everything on A's
            // pass, while purchased [A, B] releases nothing in this loop.
            Set<String> eachFailed = collectProductErrors(context, product.productId);
            collectionFaileds.addAll(eachFailed);
        }
        List<ProductDto> archived = ProductManager.getInstance().getArchivedProducts(context);
        for (final ProductDto product: archived) {
            try {
                // Archived and provisional products are then uninstalled unconditionally, so they
                // are released even when other purchases remain. Failures are merged into the same
                // set.
                ProductManager.getInstance().uninstall(context, product.productId, product, true);
            } catch (ProductOperationException ex) {
                collectionFaileds.add(ex.getProductId());
            }
        }
        List<ProvisionalProductDto> provisionals = ProvisionalProductManager.getInstance().loadProducts(context);
        for (final ProvisionalProductDto product: provisionals) {
            try {
                ProvisionalProductManager.getInstance().uninstall(context, product.productId, product, true);
            } catch (ProductOperationException ex) {
                collectionFaileds.add(ex.getProductId());
            }
        }
        return collectionFaileds;
    }

    // ------------------------------------------------
    // プレミアム情報
    // ------------------------------------------------
    private static class PremiumInfo {
        /**
         * Excluded from JSON so the lock is not saved; each record read back gets a new lock that
         * no thread holds.
         */
        @JsonIgnore
        private final Lock lock = new ReentrantLock();
        /**
         * The serialized keys are is_purchased and accounts, stored under the preferences key used
         * by getPremiumInfo and commit.
         */
        @JsonProperty(value = "is_purchased")
        private boolean purchased = false;
        @JsonProperty(value = "accounts")
        private List<PremiumAccount> accounts = new ArrayList<PremiumAccount>();

        @JsonIgnore
        public int getAccountCount() {
            return accounts.size();
        }

        @JsonIgnore
        public List<PremiumAccount> findAccounts(String account) {
            List<PremiumAccount> result = new ArrayList<PremiumAccount>();
            for (PremiumAccount entry : accounts) {
                // Matches on account name alone; all entries with that name are returned, whatever
                // their type or authnId.
                if (entry.account.equals(account)) {
                    result.add(entry);
                }
            }
            return result;
        }

        @JsonIgnore
        public PremiumEditor beginEdit() {
            // Blocks until no other editor holds this record. Only PremiumEditor.commit releases
            // the lock, and a ReentrantLock must be released by the thread that took it, so every
            // beginEdit needs a matching commit on the same thread.
            lock.lock();
            return new PremiumEditor(this);
        }

        @JsonIgnore
        public boolean isPurchased() {
            return purchased;
        }

        public List<PremiumAccount> getAccounts() {
            return accounts;
        }

        /**
         * {@link PremiumInfo}の更新を安全に行う為のEditor
         */
        public static class PremiumEditor {
            private final PremiumInfo info;

            /**
             * Starts from the record's flag and a copy of its account list, so edits stay
             * invisible to readers until commit.
             */
            public boolean purchased;
            private final List<PremiumAccount> accounts;

            private boolean committed = false;
            /**
             * Set once commit has released the lock, so that finalize does not release it again.
             */
            private boolean released = false;

            PremiumEditor(PremiumInfo baseInfo) {
                info = baseInfo;
                purchased = baseInfo.isPurchased();
                accounts = new ArrayList<PremiumAccount>();
                accounts.addAll(info.getAccounts());
            }

            public boolean addAccount(final String account, final String type, final String authnId) {
                if (findAccount(account, type, authnId) == null) {
                    accounts.add(new PremiumAccount(account, type, authnId));
                    return true;
                }
                return false;
            }

            public boolean removeAccount(final String account, final String type, final String authnId) {
                final PremiumAccount removed = findAccount(account, type, authnId);
                if (removed != null) {
                    // Removes the entry that findAccount returned; the result is false when no
                    // entry matches all three values.
                    return accounts.remove(removed);
                }
                return false;
            }

            public PremiumAccount findAccount(final String account, final String type, final String authnId) {
                for (PremiumAccount entry : accounts) {
                    if (entry.account.equals(account)
                            && entry.type.equals(type)
                            && entry.authnId.equals(authnId)) {
                        // 指定のアカウントと一致
                        return entry;
                    }
                }
                return null;
            }

            public void markCommitted() {
                committed = true;
            }

            public void commit(Context context) {
                // Without markCommitted the edits are dropped and only the lock is released. With
                // it, the flag and the account list replace the record's own in place, and the
                // whole record is saved as JSON.
                if (committed) {
                    info.purchased = purchased;
                    info.accounts.clear();
                    info.accounts.addAll(accounts);
                    PrefsUtil.putObject(context, "com.quatefen.open.premium_info", info);
                }
                released = true;
                info.lock.unlock();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
                if (!released) {
                    info.lock.unlock();
                }
            }
        }

        /**
         * プレミアム情報を管理する為のアカウント情報
         */
        public static class PremiumAccount {
            @JsonProperty(value = "account")
            public String account;

            @JsonProperty(value = "type")
            public String type;

            @JsonProperty(value = "authn_id")
            public String authnId;

            /**
             * The no-argument constructor and public fields let Jackson build entries when the
             * record is read back from preferences.
             */
            public PremiumAccount() {
            }

            public PremiumAccount(final String account, final String type, final String authnId) {
                this.account = account;
                this.type = type;
                this.authnId = authnId;
            }
        }
    }

    public Uri buildInfoUri(Context context, String baseUri) {
        // Keeps the base address and appends query parameters for locale country and language, a
        // SIM hash, app version name, OS release, a fixed apkType, platform and package name.
        final Uri.Builder builder = Uri.parse(baseUri).buildUpon();

        Locale lc = Locale.getDefault();
        String appPackage;
        String appVersionName;
        appPackage = null;
        appVersionName = null;
        // If the package lookup fails, the failure is only logged, appVersionName stays null, and
        // the address is still built.
        try {
            appPackage = context.getPackageName();
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(appPackage, 0);
            int version = pkgInfo.versionCode;
            appVersionName = pkgInfo.versionName;
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "failed to get version code.", e);
            }
        }
        builder.appendQueryParameter("lcc", lc.getCountry());
        builder.appendQueryParameter("lcl", lc.getLanguage());
        builder.appendQueryParameter("sop", AppUtils.getSimHash(context));
        builder.appendQueryParameter("appVer", appVersionName);
        builder.appendQueryParameter("osVer", Build.VERSION.RELEASE);
        builder.appendQueryParameter("apkType", "Run");
        builder.appendQueryParameter("pf", Platform.ANDROID.value());
        builder.appendQueryParameter("appPkg", appPackage);

        return builder.build();
    }
}
