/*
 * Shows a web page in an AlWebView, either as a full-screen dialog or as a page inside an
 * AbsActivity. The entry URL and an optional title come from the fragment arguments, which Creator
 * fills in. onCreate reads the URL, initView builds the navigation bar and the web client, and
 * onViewCreated loads the URL with this fragment as the UrlErrorHandler. Each time a page starts
 * loading, the client picks either this fragment's navigation bar or the web view's own
 * navigation. A load error swaps the web view for a network-error panel with retry and settings
 * actions. File-chooser results come back through onActivityResult to the chrome client.
 */
package cn.m4399.giab.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.giab.R;
import cn.m4399.giab.component.Navigation;
import cn.m4399.giab.main.AbsActivity;
import cn.m4399.giab.main.GiabSaberActivity;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.component.webview.AlWebClient;
import cn.m4399.giab.support.component.webview.AlWebView;
import cn.m4399.giab.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.giab.support.component.webview.UrlErrorHandler;

public class HtmlFragment extends AbsFragment implements UrlErrorHandler {
    public static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    /**
     * This one key holds either a string resource ID or a literal title; getTitle tries the int
     * form first.
     */
    public static final String KEY_FRAGMENT_TITLE = "HtmlFragment.KEY_FRAGMENT_TITLE";

    /**
     * Filled by initModel; it is "" when the fragment has no arguments.
     */
    protected String mEntryUrl;
    protected AlWebView mWebView;
    private Navigation mNavigation;
    /**
     * Inflated from its ViewStub on the first error and then reused, because a ViewStub can be
     * inflated only once.
     */
    private View mViewNetworkError;
    /**
     * Kept in a field so onActivityResult can forward file-chooser results to it.
     */
    private FileChooseWebChromeClient mWebChromeClient;

    @Override
    protected int getLayoutId() {
        return R.layout.component_html_fragment;
    }

    @Override
    protected void initView() {
        mNavigation = new Navigation(mRootView);

        // Computed once and captured by the web client, so changing the title argument later has
        // no effect on the navigation choice.
        final boolean useGlobalTitle = !TextUtils.isEmpty(getTitle());
        if (useGlobalTitle)//use title in fragment arguments
            mNavigation.title(getTitle());
        else
            mNavigation.useNavigation(false);

        mWebView = findViewById(R.id.support_alwebview);
        mWebView.setWebviewClient(new AlWebClient(getContext(), mWebView) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //if html page has title, use it, or use navigation title.
                if (useGlobalTitle && !checkHasHtmlTitle(url)) {
                    mNavigation.useNavigation(true);
                    mNavigation.backAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Back steps through the web history first and leaves the fragment
                            // only when there is no earlier page.
                            if (mWebView.canGoBack())
                                mWebView.goBack();
                            else
                                onHostBackPressed();
                        }
                    });
                    mWebView.disableNavigation();
                } else {
                    mNavigation.useNavigation(false);
                    mWebView.useNavigation(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onHostBackPressed();
                        }
                    });
                }
                // The base client runs only after the navigation mode has been set for this page.
                super.onPageStarted(view, url, favicon);
            }
        });
        mWebChromeClient = new FileChooseWebChromeClient(this, mWebView);
        mWebView.setWebChromeClient(mWebChromeClient);
    }

    /**
     * A fragment shown with show() has a dialog, so it dismisses itself; when embedded in an
     * activity it forwards to the activity's back handling.
     */
    protected void onHostBackPressed() {
        if (getDialog() != null)
            dismiss();
        else
            onActivityBackPressed();
    }

    /**
     * Plain substring test that stops at the first match. An empty entry in the array would match
     * every URL.
     */
    private boolean checkHasHtmlTitle(String url) {
        //match url against the pages listed in support_webview_without_title
        String[] pages = Res.resource().getStringArray(
                R.array.support_webview_without_title);
        for (String entry : pages) {
            if (url.contains(entry))
                return true;
        }
        return false;
    }

    /**
     * A literal string stored under the key makes getInt return its default of 0, so title("Pay")
     * gives "Pay", while title(R.string.x) resolves the resource. With no arguments it returns "".
     */
    private String getTitle() {
        if (getArguments() != null) {
            int resId = getArguments().getInt(KEY_FRAGMENT_TITLE, 0);
            if (resId != 0)
                return getString(resId);

            return getArguments().getString(KEY_FRAGMENT_TITLE, "");
        }

        return "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fragment itself handles load errors, so a failing entry URL ends up in onUrlError.
        mWebView.loadUrl(mEntryUrl, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded to the chrome client, which matches it to its own
        // file-chooser request.
        mWebChromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the URL here as well as in onCreateView's check, so mEntryUrl is set whether or
        // not the view is created.
        initModel();
        // Must run before onCreateDialog, which is when the style and theme take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Giab_Theme_Activity_Basic);
    }

    @Override
    protected boolean initModel() {
        mEntryUrl = getArguments() != null
                ? getArguments().getString(KEY_ENTRY_URL, "") : "";
        return true;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The back key and outside touches cannot cancel the dialog; closing goes through
        // onHostBackPressed.
        dialog.setCancelable(false);

        final Window window = dialog.getWindow();
        if (window != null) {
            GiabTheme.applyOnWindow(window);
            // The window animation comes from the shared Giab configuration.
            window.setWindowAnimations(giab().config().dialogAnim());
        }

        return dialog;
    }

    @Override
    public void onUrlError(String url, String description) {
        // Hides the web view entirely so the error panel takes its place.
        mWebView.setVisibility(View.GONE);
        if (mViewNetworkError == null)
            mViewNetworkError = ((ViewStub) findViewById(
                    R.id.support_alwebview_stub_network_error)).inflate();
        mViewNetworkError.setVisibility(View.VISIBLE);

        // While the error panel shows, back leaves the host directly and the close action is
        // removed.
        mNavigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHostBackPressed();
            }
        }).noCloseAction();

        // reload
        mViewNetworkError.findViewById(R.id.support_component_ll_network_error)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry always reloads the entry URL, not the page that failed.
                        mWebView.setVisibility(View.VISIBLE);
                        mViewNetworkError.setVisibility(View.GONE);
                        mWebView.loadUrl(mEntryUrl);
                    }
                });

        // set network
        mViewNetworkError.findViewById(R.id.support_component_tv_set_network)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system settings screen so the user can fix the network.
                        startActivity(new Intent(
                                android.provider.Settings.ACTION_SETTINGS));
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Static factory named after the builder type; each call starts with empty arguments.
     */
    public static Creator Creator() {
        return new Creator();
    }

    /**
     * Builder that collects the fragment arguments and the fragment class, which defaults to
     * HtmlFragment. It then creates, replaces, shows or launches the fragment.
     */
    public static class Creator {
        final Bundle args = new Bundle();
        Class<? extends HtmlFragment> clazz = HtmlFragment.class;

        Creator() {

        }

        public Creator url(String url) {
            args.putString(KEY_ENTRY_URL, url);
            return this;
        }

        /**
         * The Integer is unboxed by putInt, so passing null throws NullPointerException.
         */
        public Creator title(Integer res) {
            args.putInt(KEY_FRAGMENT_TITLE, res);
            return this;
        }

        public Creator title(String title) {
            // Shares the key with the int form; whichever title call comes last replaces the
            // earlier value.
            args.putString(KEY_FRAGMENT_TITLE, title);
            return this;
        }

        public Creator clazz(Class<? extends HtmlFragment> clazz) {
            this.clazz = clazz;
            return this;
        }

        /**
         * May return null when AbsFragment.create cannot build the class.
         */
        public AbsFragment create() {
            return AbsFragment.create(clazz, args);
        }

        public void replace(FragmentActivity activity, boolean
                isBackable) {
            // Does nothing when the activity is not an AbsActivity; isBackable is passed through
            // to the activity's replace.
            if (activity instanceof AbsActivity) {
                final AbsFragment fragment = create();

                AbsActivity a = (AbsActivity) activity;
                a.replaceFragment(fragment, isBackable);
            }
        }

        public void show(FragmentActivity activity) {
            // The fragment class name serves as the transaction tag.
            create().show(activity.getSupportFragmentManager(), clazz.getName());
        }

        public void start(Activity activity, Class<? extends AbsActivity>
                activityClass) {

            // Launches the given activity class with a full-screen, no-title theme, passing the
            // fragment class and arguments for it to host.
            AbsActivity.Launcher(activity, activityClass)
                    .fragment(clazz)
                    .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    .args(args)
                    .start();
        }

        public void start(Activity activity) {
            // Uses GiabSaberActivity without overriding its theme.
            AbsActivity.Launcher(activity, GiabSaberActivity.class)
                    .fragment(clazz)
                    .args(args)
                    .start();
        }
    }

}
