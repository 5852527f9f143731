/*
 * Loads a checkout page by posting the order data from the intent's POST_DATA extra to its
 * CHECKOUT_URL extra, then watches every navigation in the WebView. When a page under domain_url +
 * "yoo/payment/result" starts loading, it records whether the payment succeeded in the static
 * ActionDetailActivity.isPaymentSuccess and closes. The flag is reset when this activity is
 * created, so the caller reads true only when the result page reported the payment as paid.
 */
package ua.com.quasano.yoo;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Payment page: posts the order's data to the checkout URL and closes when the page
 * moves on to the server's result address
 */
public class CheckoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset first, so backing out before the result page appears leaves the flag false.
        ActionDetailActivity.isPaymentSuccess = false;
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);

        final String resultUrl = getString(R.string.domain_url) + "yoo/payment/result";
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.startsWith(resultUrl)) {
                    // Only the exact status "paid" counts: "?status=paid" gives true, while any
                    // other value or a missing status gives false.
                    ActionDetailActivity.isPaymentSuccess = "paid".equals(Uri.parse(url).getQueryParameter("status"));
                    finish();
                }
            }
        });
        // getBytes() with no argument encodes the post data in the platform default charset.
        webView.postUrl(getIntent().getStringExtra("CHECKOUT_URL"),
                getIntent().getStringExtra("POST_DATA").getBytes());
    }
}
