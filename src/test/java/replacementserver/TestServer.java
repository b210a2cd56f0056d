package replacementserver;

import android.content.Context;

import com.quatefen.open.BuildConfig;
import com.quatefen.open.OAuthToken;
import com.quatefen.open.api.RecordingServer;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.http.AccountContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * For tests: the replacement server of the run, the one behind {@link RecordingServer#shared()}
 * (the app's enum-held hosts are read once, so every test points at the same address), with the
 * app pointed at it through the one setting.
 */
public final class TestServer {
    private static ReplacementServer server;

    private TestServer() {
    }

    /**
     * Sets {@code pasonamypage.server} to the shared server, re-reads the app's build config
     * through {@link AppBuildConfig#init(Class)} and empties the server's store.
     */
    public static synchronized ReplacementServer start() throws IOException {
        RecordingServer front = RecordingServer.shared();
        server = front.backend();
        System.setProperty(AppBuildConfig.SERVER_PROPERTY, front.url());
        AppBuildConfig.init(BuildConfig.class);
        server.data().reset();
        return server;
    }

    /**
     * Signs the accounts in at the server and gives an AccountContext whose credential store holds
     * their tokens (as the app's own store would after a sign-in).
     */
    public static AccountContext signedIn(Context context, String... accounts) {
        Map<String, AccountInfo> infos = new LinkedHashMap<>();
        for (String account : accounts) {
            OAuthToken token = new OAuthToken();
            token.accessToken2 = server.data().issueToken(account);
            token.tokenType = "Bearer";
            token.accessToken = account;
            token.refreshToken = Carrier.QUATEFEN.value();
            token.userName = account;
            AccountInfo info = new AccountInfo();
            info.accountName = account;
            info.carrier = Carrier.QUATEFEN;
            info.displayName = account;
            info.primary = true;
            info.credential = token;
            infos.put(account, info);
        }
        return new AccountContext(context, new CredentialStore() {
            @Override public boolean saveCredential(String a, Carrier c, String t, Credential cr) { return false; }
            @Override public String getPassword(String a) { return null; }
            @Override public AccountInfo getAccount(String a) { return infos.get(a); }
            @Override public Credential getCredential(String a) { return infos.containsKey(a) ? infos.get(a).credential : null; }
            @Override public Credential findCredential(Carrier c, String t) {
                AccountInfo info = infos.get(t);
                return info == null ? null : info.credential;
            }
            @Override public List<Credential> listAllCredentials() { return listCredentials(true); }
            @Override public List<Credential> listCredentials(boolean acceptUnknown) {
                List<Credential> list = new ArrayList<>();
                for (AccountInfo info : infos.values()) {
                    list.add(info.credential);
                }
                return list;
            }
        });
    }
}
