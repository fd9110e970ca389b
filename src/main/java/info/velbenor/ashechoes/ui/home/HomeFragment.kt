/*
 * Builds the fragment's view as a bare WebView that loads baseUrl with JavaScript and DOM storage
 * on, exposing MainActivity.recorder to the page as window.recorder so page scripts can call its
 * @JavascriptInterface methods.
 */
package info.velbenor.ashechoes.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import info.velbenor.ashechoes.MainActivity

const val baseUrl = "https://api.example"

/**
 * 《网页端》: the app's own site; its login calls recorder.uuid(uid).
 */
class HomeFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val webview = WebView(requireContext())
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of opening a
        // browser.
        webview.webViewClient = WebViewClient()
        webview.addJavascriptInterface(MainActivity.recorder, "recorder")
        webview.loadUrl(baseUrl)
        return webview
    }
}
