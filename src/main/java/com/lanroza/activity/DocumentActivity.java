/*
 * Shows a document or a translation page in a WebView, chosen by the type extra. onCreate sets the
 * title and the URL in a single switch. For "trans" it builds a query on AppConfig2.translateUrl
 * from the from, lang and content extras. The named documents go through documentUrl, and an
 * unknown type gets the user agreement title but is still passed to documentUrl as given. The back
 * key steps back through the WebView's history first.
 */
package com.lanroza.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvelin.lanroza.R;

import cn.zalnera.AppConfig2;
import cn.zalnera.TextHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows a page by the "type" extra: the server's "user_agreement", "upload_services" or
 * "disclaimer" document, or for "trans" the translation source's page for the word in "content"
 * ("from" 0-3 picks the source: dictionary, users, Google, Baidu; "lang" is the word's language).
 */
public class DocumentActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView titleView;
    private WebView webView;

    private String type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);

        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_txt);
        webView = (WebView) findViewById(R.id.document_web);
        // JavaScript is turned on for whatever page is loaded here.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen.
        webView.setWebViewClient(new WebViewClient());

        type = getIntent().getStringExtra("type");
        if (type == null) {
            // A missing type falls back to the user agreement.
            type = "user_agreement";
        }
        String url;
        switch (type) {
            case "trans":
                int from = getIntent().getIntExtra("from", 0);
                String[] sources = getResources().getStringArray(R.array.document_trans_sources);
                // The index is clamped so it cannot overflow the title array. With 4 titles, from
                // 7 picks index 3 and from -2 picks index 0. The URL below still carries the
                // unclamped value.
                titleView.setText(sources[Math.max(0, Math.min(from, sources.length - 1))]);
                // Each value is URL-encoded, and a missing extra becomes an empty parameter.
                url = AppConfig2.translateUrl + "?from=" + from
                        + "&lang=" + encode(getIntent().getStringExtra("lang"))
                        + "&q=" + encode(getIntent().getStringExtra("content"));
                break;
            case "upload_services":
                titleView.setText(R.string.title_upload_services);
                url = documentUrl(type);
                break;
            case "disclaimer":
                titleView.setText(R.string.document_disclaimer);
                url = documentUrl(type);
                break;
            default:
                titleView.setText(R.string.document_user_agreement);
                url = documentUrl(type);
                break;
        }
        webView.loadUrl(url);
    }

    /** The server's page of a document, e.g. ".../document?type=disclaimer". */
    private static String documentUrl(String type) {
        return TextHelper.wrap("document") + "?type=" + encode(type);
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty string. For example, "a b&c" encodes to "a+b%26c", so spaces
            // and ampersands cannot break the query.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page inside the WebView while one exists, and closes the
        // screen only when none is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed here, before the activity finishes its own teardown.
        webView.destroy();
        super.onDestroy();
    }
}
