/*
 * Lets the user type a free-text request or recommendation and posts it to an inquiry API.
 * newInstance stores a title and an optional mode code in the arguments; onCreateView restores the
 * mode from saved state or those arguments and picks the description and hint to show. Tapping
 * submit checks the text, then a DialogAsyncTask runs RequestClient.sendRequest off the main
 * thread, and onPostExecute shows an error or success dialog. Confirming the success dialog, which
 * uses request code 1, finishes the activity through onButtonClicked. RequestClient builds the
 * endpoint URL, fills form fields from the mode, the message, a gender setting and device data,
 * and parses the reply into InquiryResult.
 */
package com.quatefen.open;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.quatefen.open.inquiry.model.InquiryResult;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.define.Platform;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.files.PathUtil;
import com.quatefen.sdk_common.http.AbstractJsonRequest;
import com.quatefen.sdk_common.http.AppContext;
import com.quatefen.sdk_common.http.CloudHttpTransport;
import com.quatefen.sdk_common.market.Gender;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 要望入力画面。
 */
@Deprecated
public class RequestFormFragment extends BaseFragment implements View.OnClickListener, JAlertDialogFragment.ClickCallback {
    private static final String tag = "";

    private JButton submitButton;
    private JButton cancelButton;
    private JTextView infoText;
    private JEditText messageInput;

    private RequestMode mode;

    /**
     * Returns the empty log tag, which the anonymous task uses when it logs a failed request.
     */
    static String getLogTag() {
        return tag;
    }

    /**
     * A null mode omits the key, so onCreateView falls back to REQUEST; the title is always the
     * recommend_request string.
     */
    public static RequestFormFragment newInstance(Integer mode) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.recommend_request);
        if(mode != null) {
            args.putInt("mode", mode);
        }

        RequestFormFragment fragment = new RequestFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RequestFormFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The keyboard starts hidden; the focus listener below switches it to visible once the
        // message field gains focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final View view = inflater.inflate(R.layout.fragment_user_request_form, container, false);
        final Bundle args = getArguments();

        this.submitButton = (JButton) view.findViewById(R.id.submit);
        this.cancelButton = (JButton) view.findViewById(R.id.cancel);
        this.infoText = (JTextView) view.findViewById(R.id.information);
        this.messageInput = (JEditText) view.findViewById(R.id.message);

        // Saved state wins over arguments; a missing key or an unknown code yields REQUEST through
        // valueOfSelf. If both bundles are null, mode stays null, the view behaves as request mode
        // and onSaveInstanceState saves nothing.
        if(savedInstanceState != null) {
            this.mode = RequestMode.valueOfSelf(savedInstanceState.containsKey("mode") ? savedInstanceState.getInt("mode") : RequestMode.REQUEST.value());
        }else if(args != null) {
            this.mode = RequestMode.valueOfSelf(args.containsKey("mode") ? args.getInt("mode") : RequestMode.REQUEST.value());
        }

        this.submitButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // Only RECOMMEND shows the description text; REQUEST, REPORT and a null mode hide it and
        // use the request hint.
        if(RequestMode.RECOMMEND.equals(this.mode)) {
            // 推奨者モード
            this.infoText.setText(R.string.recommend_request_description);
            this.infoText.setVisibility(View.VISIBLE);
            this.messageInput.setHint(R.string.user_requests__form_recommend_hint);
        } else {
            // 要望モード
            this.infoText.setText("");
            this.infoText.setVisibility(View.GONE);
            this.messageInput.setHint(R.string.user_requests__form_request_hint);
        }

        this.messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    RequestFormFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // Called after the listener is registered, so gaining focus here can switch the keyboard
        // to visible.
        this.messageInput.requestFocus();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.infoText.setColorAlpha(220);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null mode is not saved, so a later restore falls back to REQUEST.
        if(this.mode != null) {
            outState.putInt("mode", this.mode.value());
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case and does nothing.
        switch(v == null ? -1 : v.getId()) {

            case R.id.submit:
                // Copied into finals so the background task uses the mode and text from the moment
                // of the tap.
                final RequestMode currentMode = this.mode;
                final String message = this.messageInput == null ? null : this.messageInput.getText().toString();

                // Null or empty text shows an error dialog with request code -1, which
                // onButtonClicked ignores, and nothing is sent.
                if(TextUtils.isEmpty(message)) {
                    // 入力なし
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.error)
                                    .setMessageId(RequestMode.RECOMMEND.equals(this.mode) ? R.string.user_requests__error_form_recommend_message_missing : R.string.user_requests__error_form_request_message_missing)
                                    .setPositiveButton(R.string.ok));
                    ActivityUtils.showDialog(getActivity(), dialog);
                    return;
                } else if(!JsonUtils.isWithinLength(message, 400)) {
                    // 文字数制限違反
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.error)
                                    .setMessage(getString(RequestMode.RECOMMEND.equals(this.mode) ? R.string.user_requests__error_form_recommend_message_length : R.string.user_requests__error_form_request_message_length, 400))
                                    .setPositiveButton(R.string.ok));
                    ActivityUtils.showDialog(getActivity(), dialog);
                    return;
                }
                // Runs the network call off the main thread; the task is given the activity and
                // this fragment.
                new DialogAsyncTask<Void, Void, InquiryResult>(getActivity(), this) {

                    @Override
                    protected InquiryResult doInBackground(Void... params) {
                        final FragmentActivity activity = getActivity();
                        // A detached fragment or an IOException yields null, which onPostExecute
                        // treats as a failure; the exception is logged only when debugEnabled.
                        if(activity == null) return null;
                        try {
                            return new RequestClient(activity).sendRequest(currentMode, message);
                        } catch (IOException e) {
                            if(AppBuildConfig.debugEnabled) Log.e(RequestFormFragment.getLogTag(), "Failed to request.", e);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(InquiryResult result) {
                        super.onPostExecute(result);

                        final FragmentActivity activity = getActivity();
                        final Fragment fragment = getFragment();
                        // If the activity or the fragment is gone by now, no dialog is shown.
                        if(activity == null || fragment == null) {
                            return;
                        }

                        // Success needs a non-null result whose status equals success ignoring
                        // case; for example, SUCCESS passes, while a null result or any other
                        // status shows the server error dialog.
                        if(result == null || !("success".equalsIgnoreCase(result.status))) {
                            // Failed.
                            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, -1,
                                    new JAlertDialogFragment.Builder()
                                            .setTitleId(R.string.error)
                                            .setMessageId(R.string.user_requests__error_form_request_server_error)
                                            .setPositiveButton(R.string.ok));
                            ActivityUtils.showDialog(activity, dialog);
                        } else {
                            // Succeed.
                            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, 1,
                                    new JAlertDialogFragment.Builder()
                                            .setTitleId(R.string.completed)
                                            .setMessageId(RequestMode.RECOMMEND.equals(RequestFormFragment.this.mode) ? R.string.recommend_request_completed : R.string.feature_request_completed)
                                            .setPositiveButton(R.string.ok));
                            ActivityUtils.showDialog(activity, dialog);
                        }
                    }
                }.execute();
                break;

            case R.id.cancel:
                // Cancel finishes the host activity without sending anything.
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onButtonClicked(int requestCode, Bundle what, DialogInterface dialog, int which) {
        // Only code 1, from the success dialog, acts; the error dialogs use -1 and are simply
        // dismissed.
        switch(requestCode) {
            case 1:
                getActivity().finish();
                break;
        }
    }

    private enum RequestMode {
        /**
         * code is the value stored in bundles; label is sent as the type form field.
         */
        REQUEST(1, "request"), RECOMMEND(2, "recommend"), REPORT(3, "report");

        private final Integer code;
        private final String label;

        RequestMode(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Unknown codes such as 0 or 4 map to REQUEST; Integer.equals matches here because the int
         * argument is boxed to Integer.
         */
        public static RequestMode valueOfSelf(int code) {
            for(RequestMode mode : RequestMode.values()) {
                if(mode.code.equals(code)) return mode;
            }
            return REQUEST;
        }

        public Integer value() {
            return this.code;
        }
    }

    /**
     * 要望送信APIクライアント。
     */
    @Deprecated
    private static class RequestClient extends AbstractJsonRequest {
        private static final String tag = "";

        /**
         * The constructors chain so that a plain Context becomes an AppContext and then a
         * CloudHttpTransport; each step may throw IOException.
         */
        public RequestClient(Context context) throws IOException {
            this(new AppContext(context));
        }

        public RequestClient(AppContext appContext) throws IOException {
            this(appContext, new CloudHttpTransport(appContext));
        }

        public RequestClient(AppContext appContext, CloudHttpTransport httpTransport) throws IOException {
            super(appContext, httpTransport);
        }

        /** define endpoint. */
        protected enum Endpoint {
            /**
             * POST_INQUIRY is the only endpoint; its scheme and host come from AppBuildConfig.
             */
            POST_INQUIRY("POST", AppBuildConfig.quatefenCalendarApiScheme, AppBuildConfig.quatefenCalendarApiHost, "/api", "/v1/inquiry.php")
            ;
            public final String method;
            public final String scheme;
            public final String host;
            public final String pathPattern;

            Endpoint(String method, String scheme, String host, String pathPrefix, String pathPattern) {
                this.method = method;
                this.scheme = scheme;
                this.host = host;
                // Drops one leading slash before splitting, so /v1/inquiry.php gives the segments
                // v1 and inquiry.php, which PathUtil.joinUrlPath joins onto the /api prefix.
                this.pathPattern = PathUtil.joinUrlPath(pathPrefix, pathPattern.startsWith("/") ? pathPattern.substring(1).split("/") : pathPattern.split("/"));
            }
        }

        /** build request url */
        public class RequestBuilder {
            private Map<String, String> params;
            private final String scheme;
            private final String host;
            private final String pathPattern;
            private String path;

            protected RequestBuilder(String scheme, String host, String pathPattern) {
                this.params = new HashMap<>();
                this.scheme = scheme;
                this.host = host;
                this.pathPattern = pathPattern;
                this.path = pathPattern;
            }

            public GenericUrl build() {
                GenericUrl url = new GenericUrl();

                url.setScheme(this.scheme);
                url.setHost(this.host);

                {
                    // build path
                    // reject unresolved path params
                    if(this.path.matches("^[^<]*<[^>]+>.*$")) {
                        // For a path such as items/<id>/list, the replaceAll keeps only <id>, so
                        // the exception names the parameter that was never filled in.
                        String paramName = this.path.replaceAll("^[^<]*(<[^>]+>).*$", "$1");
                        throw new IllegalStateException("Require path parameter: " + paramName);
                    }
                    // Each slash-separated piece becomes one path part; params, when present, are
                    // added as query parameters.
                    url.setPathParts(Arrays.asList(this.path.split("/")));
                    if(this.params.size() > 0) url.putAll(this.params);
                }
                return url;
            }
        }


        /**
         * Send request.
         */
        private InquiryResult sendRequest(RequestMode mode, String message) throws IOException {
            Endpoint endpoint = Endpoint.POST_INQUIRY;
            GenericUrl url = createRequestBuilder(endpoint).build();

            // Gender is read only when the recommend_gender setting exists; otherwise it stays
            // null.
            Gender gender = null;
            if (GeneralSettings.getInstance().contains("recommend_gender")) {
                gender = Gender.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("recommend_gender"));
            }

            // Maps gender to a form code: MALE gives 0, FEMALE 1, BOTH 2, and null or any other
            // value keeps -1.
            String genderSpec = "-1";
            if(Gender.MALE.equals(gender)) {
                genderSpec = "0";
            } else if(Gender.FEMALE.equals(gender)) {
                genderSpec = "1";
            } else if(Gender.BOTH.equals(gender)) {
                genderSpec = "2";
            }

            Locale locale = Locale.getDefault();
            // LinkedHashMap keeps the fields in insertion order in the encoded body; lcc and lcl
            // carry the default locale's country and language and are added only when a locale is
            // present.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("type", mode.label);
            data.put("body", message);
            data.put("gender", genderSpec);
            if (locale != null) {
                data.put("lcc", locale.getCountry());
                data.put("lcl", locale.getLanguage());
            }
            data.put("appVer", "2.0.7");
            data.put("platform", Platform.ANDROID.value());
            data.put("osVer", Build.VERSION.RELEASE);

            // Encodes the map as an application/x-www-form-urlencoded POST body.
            UrlEncodedContent content = new UrlEncodedContent(data);

            HttpRequest request = getTransport().getRequestFactory().buildPostRequest(url, content);

            HttpResponse p = null;

            // The inner finally disconnects the response even when execution or parsing fails
            // after it was received; the outer catch passes any Throwable, IOException included,
            // on unchanged.
            try {
                try {
                    p = request.execute();
                    return parseResponse(p, InquiryResult.class);
                } finally {
                    if(p != null) p.disconnect();
                }
            } catch (Throwable t) {
                // sneakyThrow never returns; writing throw in front of it lets the catch block end
                // under Java's rules for return paths.
                throw sneakyThrow(t);
            }
        }

        /**
         * Create RequestBuilder for endpoint.
         */
        public RequestBuilder createRequestBuilder(Endpoint endpoint) {
            // Starts a builder whose path equals the endpoint's joined path pattern.
            return new RequestBuilder(endpoint.scheme, endpoint.host, endpoint.pathPattern);
        }

        /**
         * Casts the throwable to the inferred type parameter, so a checked exception leaves
         * without being declared or wrapped.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
            throw (T) e;
        }
    }
}
