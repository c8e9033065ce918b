/*
 * Shows a web page that fills the block, with JavaScript on. It loads the "url" property when
 * created and later any StringData that arrives under "TEXT". Returning false from the client
 * keeps link navigation inside this view. The block produces no output data.
 */
package jp.co.ralmerix.jointapps.blocks.expression;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockExpression;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.StringData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * [Webブラウザ]ブロックの詳細実装を格納したクラス
 */
public class WebViewBlock extends BlockExpression {

	private WebView webView = null;
	
	@Override
	public void onCreate(FrameLayout layout)
			throws BlockRuntimeException {
		
		// A new WebView is made on every onCreate, with no lookup of an existing one.
		webView = new WebView(layout.getContext());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// ブロックの挙動としては自身で留める
				// 転送を行う必要はない
				return false;
			}
		});
		WebSettings webSettings = webView.getSettings();
		// Javascript有効化
		webSettings.setJavaScriptEnabled(true);
		// The property may be absent, and then the view stays blank until setData supplies a URL.
		String url = this.getProperty("url");
		if(url != null) {
			webView.loadUrl(url);
		}
		setLayout(webView, 100, 100, 0, 0);
		layout.addView(webView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(webView != null) {
			webView = null;
		}
	}

	@Override
	public Map<String,Data> getData()
			throws BlockRuntimeException {
		// Returning null means this block sends no data onward.
		return null;
	}

	@Override
	public void setData(Map<String,Data> data)
			throws BlockRuntimeException {
		// Only a StringData under "TEXT" is used; anything else leaves the current page as it is.
		Data stringData = data.get("TEXT");
		if(stringData == null || (stringData instanceof StringData) == false) {
			return;
		}
		StringData sData = (StringData)stringData;
		String url = sData.getData();
		webView.loadUrl(url);
	}
}
