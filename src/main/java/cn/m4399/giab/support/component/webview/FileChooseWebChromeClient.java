/*
 * Answers a page's file-upload request by launching a picker from an HtmlFragment and passing the
 * chosen file back to the page. Lollipop and later use onShowFileChooser with REQUEST_SELECT_FILE
 * and a Uri[] callback; older releases use openFileChooser with FILE_CHOOSER_RESULT_CODE and a
 * single-Uri callback, offering images only. The fragment must forward its onActivityResult here,
 * where the pending callback for the matching code is answered once and then cleared.
 */
package cn.m4399.giab.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.giab.R;
import cn.m4399.giab.support.ActivityExt;
import cn.m4399.giab.support.app.HtmlFragment;

@Keep
public class FileChooseWebChromeClient extends AlWebView.BaseWebChromeClient {
    /**
     * Distinct request codes let onActivityResult tell the two picker paths apart and ignore
     * unrelated results.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    private static final int REQUEST_SELECT_FILE = 100;
    private final HtmlFragment htmlFragment;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView webView) {
        super(webView);
        this.htmlFragment = htmlFragment;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessageArray == null)
                    return;
                uploadMessageArray.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessageArray = null;
            }
        } else {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (uploadMessage == null)
                    return;
                Uri result = null;
                // A cancelled pick or a missing intent sends null, telling the page no file was
                // chosen.
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // A request still pending is answered with null first, so each WebView callback gets
        // exactly one answer.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
        }

        uploadMessageArray = filePathCallback;

        Intent intent = fileChooserParams.createIntent();
        try {
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // With no picker app the callback is dropped and false returned, so no answer is owed
            // to the WebView.
            uploadMessageArray = null;
            ActivityExt.showToast(R.string.component_webview_show_file_chooser_failed);
            return false;
        }
        return true;
    }

    /**
     * Older-release entry point; the accept and capture types are not used, and only images are
     * offered.
     */
    @SuppressWarnings("NullableProblems")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                String capture) {
        uploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        htmlFragment.startActivityForResult(
                Intent.createChooser(i, "File Browser"), FILE_CHOOSER_RESULT_CODE);
    }

    @SuppressWarnings("unused, NullableProblems")
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        htmlFragment.startActivityForResult(
                Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }
}
