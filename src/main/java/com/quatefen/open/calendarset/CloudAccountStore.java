/*
 * Keeps cloud accounts and their per-service credentials in the provider. query reads the joined
 * "accountdata" rows sorted by account priority, then service priority. The first row is therefore
 * the account in use with its top credential, which getAccountName, getAccount and findAccountInfo
 * rely on. saveCredential writes the account row, merging its syncable flag and priority with any
 * stored ones, then adds or replaces the service row for that account and carrier. toCredential
 * turns the stored JSON back into an OAuthToken and refills the identity fields that
 * saveCredential(Context, Credential) reads.
 */
package com.quatefen.open.calendarset;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.OAuthToken;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.account.Credential;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Cloud accounts and their linked-service credentials, kept in the provider's accounts and
 * cooperation_services tables. Credential.accessToken holds the account name, refreshToken the
 * carrier (service id) and userName the authn id; the credential column holds the token JSON.
 */
public class CloudAccountStore {
    /**
     * Used only for debug logging of unreadable credentials.
     */
    private static final String TAG = "CloudAccountStore";

    /**
     * Columns read from the joined rows; query finds each one by name.
     */
    static final String[] PROJECTION = {
            "account", "syncable", "type", "authn_id", "credential", "scope"
    };
    /**
     * Sorts ascending, so the lowest priority value comes first; _id breaks ties. The first row is
     * the preferred account's preferred service.
     */
    static final String ORDER = "accounts.priority,accounts._id,cooperation_services.priority,cooperation_services._id";

    private CloudAccountStore() {
    }

    private static Uri uri(String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AppBuildConfig.providerAuthorityQuatefen).appendPath(path).build();
    }

    /**
     * One stored credential row (account joined with one cooperation service).
     */
    public static class Entry {
        public String account;
        public boolean syncable;
        /**
         * Parsed from type; null when type is null.
         */
        public Carrier carrier;
        public String type;
        public String authnId;
        public String credential;
        public String scope;
    }

    /**
     * Never returns null: a null cursor gives an empty list. Callers qualify columns as
     * accounts.account because the rows come from a join.
     */
    public static List<Entry> query(Context context, String selection, String[] args) {
        List<Entry> list = new ArrayList<>();
        Cursor c = context.getContentResolver().query(uri("accountdata"), PROJECTION, selection, args, ORDER);
        if (c == null) {
            return list;
        }
        try {
            int account = c.getColumnIndexOrThrow("account");
            int syncable = c.getColumnIndexOrThrow("syncable");
            int type = c.getColumnIndexOrThrow("type");
            int authnId = c.getColumnIndexOrThrow("authn_id");
            int credential = c.getColumnIndexOrThrow("credential");
            int scope = c.getColumnIndexOrThrow("scope");
            while (c.moveToNext()) {
                Entry e = new Entry();
                e.account = c.getString(account);
                // A NULL syncable reads as false.
                e.syncable = !c.isNull(syncable) && c.getInt(syncable) != 0;
                e.type = c.getString(type);
                e.carrier = e.type == null ? null : Carrier.valueOfSelf(e.type);
                e.authnId = c.getString(authnId);
                e.credential = c.getString(credential);
                e.scope = c.getString(scope);
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Rebuilds the credential of a row, or null when the row has no usable credential.
     */
    public static Credential toCredential(Entry e, ObjectMapper mapper) {
        // A null or empty credential column gives null without any parsing.
        if (TextUtils.isEmpty(e.credential)) {
            return null;
        }
        try {
            OAuthToken token = mapper.readValue(e.credential, OAuthToken.class);
            // Puts the row's identity into the token: account name, carrier value and authn id.
            // These are the same fields saveCredential(Context, Credential) reads, so a read
            // credential can be saved again unchanged.
            token.accessToken = e.account;
            token.refreshToken = e.type;
            token.userName = e.authnId;
            return token;
        } catch (IOException ex) {
            // On a parse failure the credential is logged only in debug builds, and null lets
            // callers treat the row as having no credential.
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, "Broken credential of " + e.account, ex);
            }
            return null;
        }
    }

    /**
     * The account counts as primary only when the carrier is QUATEFEN. The authn id becomes the
     * display name and the scope the description.
     */
    static AccountInfo toAccountInfo(Entry e, ObjectMapper mapper) {
        AccountInfo info = new AccountInfo();
        info.accountName = e.account;
        info.carrier = e.carrier;
        info.displayName = e.authnId;
        info.primary = e.carrier == Carrier.QUATEFEN;
        info.description = e.scope;
        info.credential = toCredential(e, mapper);
        return info;
    }

    /**
     * The account in use: the first stored account by priority, or null.
     */
    public static String getAccountName(Context context) {
        // Runs the full sorted query and keeps only the first row's account; null when nothing is
        // stored.
        List<Entry> entries = query(context, null, null);
        return entries.isEmpty() ? null : entries.get(0).account;
    }

    /**
     * Same as {@link #getAccountName(Context)}.
     */
    public static String getAccount(Context context) {
        return getAccountName(context);
    }

    /**
     * The account with its highest-priority credential, or null when it is not stored.
     */
    public static AccountInfo getAccount(Context context, String accountName) {
        // An empty name returns null without querying.
        if (TextUtils.isEmpty(accountName)) {
            return null;
        }
        List<Entry> entries = query(context, "accounts.account=?", new String[]{accountName});
        return entries.isEmpty() ? null : toAccountInfo(entries.get(0), new ObjectMapper());
    }

    /**
     * The account in use with its highest-priority credential, or null.
     */
    public static AccountInfo findAccountInfo(Context context) {
        List<Entry> entries = query(context, null, null);
        return entries.isEmpty() ? null : toAccountInfo(entries.get(0), new ObjectMapper());
    }

    /**
     * The carriers that hold a credential for the account in use, joined by commas.
     */
    public static String getStoredCarriers(Context context) {
        String account = getAccountName(context);
        if (account == null) {
            return null;
        }
        // Keeps the first-seen order and drops repeats; two rows of one carrier yield one name. No
        // carrier rows give an empty string.
        Set<String> types = new LinkedHashSet<>();
        for (Entry e : query(context, "accounts.account=?", new String[]{account})) {
            if (e.carrier != null) {
                types.add(e.carrier.value());
            }
        }
        return TextUtils.join(",", types);
    }

    /**
     * Reads a list written by {@link #getStoredCarriers(Context)}; unknown names are skipped.
     */
    public static List<Carrier> loadCarriers(Context context, String carriers) {
        List<Carrier> list = new ArrayList<>();
        if (TextUtils.isEmpty(carriers)) {
            return list;
        }
        // Entries are trimmed, and unknown or repeated names are skipped. For example, "a, b,a"
        // with both known yields [a, b].
        for (String s : carriers.split(",")) {
            Carrier carrier = Carrier.valueOfSelf(s.trim());
            if (carrier != null && !list.contains(carrier)) {
                list.add(carrier);
            }
        }
        return list;
    }

    /**
     * Saves the account signed in with the cloud's own login.
     */
    public static void saveAccount(Context context, OAuthToken token) throws IOException {
        // The token must carry the account name in accessToken and the carrier in refreshToken, as
        // saveCredential expects.
        saveCredential(context, token);
    }

    /**
     * Saves (adds or replaces) a credential: the account row and the service row of its carrier.
     */
    public static void saveCredential(Context context, Credential credential) throws IOException {
        // An unknown carrier throws before anything is written.
        Carrier carrier = Carrier.valueOfSelf(credential.refreshToken);
        if (carrier == null) {
            throw new IOException("Unknown service: " + credential.refreshToken);
        }
        saveCredential(context, credential.accessToken, carrier, credential.userName, credential, new ObjectMapper());
    }

    public static void saveCredential(Context context, String account, Carrier carrier, String authnId,
                               Credential credential, ObjectMapper mapper) throws IOException {
        // Checked before any provider write, so a missing name leaves both tables untouched.
        if (TextUtils.isEmpty(account)) {
            throw new IOException("No account name.");
        }
        ContentResolver resolver = context.getContentResolver();
        // Serialized before any row is written, so a serialization failure stores nothing.
        String json = mapper.writeValueAsString(credential);

        ContentValues accountValues = new ContentValues();
        accountValues.put("account", account);
        accountValues.put("syncable", carrier.syncable() ? 1 : 0);
        accountValues.put("priority", carrier.accountPriority());
        // The existing account row is read so its settings can be merged rather than overwritten.
        Cursor c = resolver.query(uri("account"), new String[]{"_id", "syncable", "priority"}, "account=?", new String[]{account}, null);
        boolean exists;
        try {
            exists = c != null && c.moveToFirst();
            if (exists) {
                // an account keeps the strongest of its services' settings (the provider answers
                // with all columns, so they are found by name)
                accountValues.put("syncable", c.getInt(c.getColumnIndexOrThrow("syncable")) != 0 || carrier.syncable() ? 1 : 0);
                // An account is syncable if any of its services is, and it keeps the lowest
                // priority value. For example, stored 2 and carrier 5 stays 2.
                accountValues.put("priority", Math.min(c.getInt(c.getColumnIndexOrThrow("priority")), carrier.accountPriority()));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Updates the account row by name when it exists, else inserts it.
        if (exists) {
            resolver.update(uri("account"), accountValues, "account=?", new String[]{account});
        } else {
            resolver.insert(uri("account"), accountValues);
        }

        ContentValues serviceValues = new ContentValues();
        serviceValues.put("account", account);
        serviceValues.put("type", carrier.value());
        // A null authn id is stored as an empty string.
        serviceValues.put("authn_id", authnId == null ? "" : authnId);
        serviceValues.put("priority", carrier.credentialPriority());
        serviceValues.put("credential", json);
        // Only an OAuthToken has a scope; other credentials store null.
        serviceValues.put("scope", credential instanceof OAuthToken ? ((OAuthToken) credential).scope : null);
        // Tries an update keyed by account and carrier first and inserts only when no row changed,
        // so saving again replaces the credential.
        int updated = resolver.update(uri("cooperationservice"), serviceValues, "account=? AND type=?", new String[]{account, carrier.value()});
        if (updated <= 0) {
            resolver.insert(uri("cooperationservice"), serviceValues);
        }
    }
}
