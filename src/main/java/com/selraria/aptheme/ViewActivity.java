/*
 * Shows one web page, named by the launching Intent's OPEN_PAGE_URL extra, in a WebView with
 * JavaScript and DOM storage on, and lets the window appear over the lock screen. Navigations
 * whose URL holds a URL-encoded "<PKT><" fragment are not loaded. They are decoded into a Packet,
 * and a PKT_JS_COMMAND packet whose CMD is JS_CLOSE finishes the activity. A page's file input
 * opens a system image chooser; onActivityResult hands the pick to whichever of the two stored
 * callbacks is waiting. After each page load, setDroid('1') is run in the page.
 */
package com.selraria.aptheme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selraria.aptheme.internet.Packet;
import com.selraria.aptheme.internet.PacketV;
import com.selraria.aptheme.util.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ViewActivity extends Activity {
	/**
	 * Intent extra key for the page URL; onDestroy removes it from the Intent.
	 */
	public static final String OPEN_PAGE_URL = "open_page_url";
	
	private WebView webView = null;
	/**
	 * Shared by both chooser paths and matched in onActivityResult.
	 */
	protected final int INPUT_FILE_REQUEST_CODE = 1;
	/**
	 * Set by onShowFileChooser and cleared after one delivery in onActivityResult.
	 */
	protected ValueCallback<Uri[]> filePathCallback;
	/**
	 * Set by the older openFileChooser overloads and cleared after one delivery.
	 */
	protected ValueCallback<Uri> uploadMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Shows the window over the lock screen and turns the display on when it opens.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_view);

		String url = getIntent().getStringExtra(OPEN_PAGE_URL);

		if(url==null || "".equals(url)) finish();

		webView = findViewById(R.id.view_act_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);

		// Both clients cast the passed Context back to ViewActivity, so they work only with this
		// class.
		webView.setWebViewClient(new WSWebViewClient(this));
		webView.setWebChromeClient(new WSWebChromeClient(this));

		webView.loadUrl(url);
		// Fixes text zoom at 100% so the system font scale does not resize page text.
		settings.setTextZoom(100);
	}
	
	/**
	 * Calls a global page function by loading a javascript: URL, posted to the UI thread where
	 * WebView must be used. param is placed between single quotes as given; for example,
	 * ("setDroid", "1") loads javascript:setDroid('1').
	 */
	public void JSCallback( final String method, final String param ) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String js = String.format( "javascript:%s('%s')", method, param );
				webView.loadUrl(js);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == INPUT_FILE_REQUEST_CODE) {
			String path = null;
			// path is used only to test that the pick gave a usable file; a cancel, missing data
			// or an unresolved path delivers null.
			if (intent != null && resultCode == RESULT_OK && intent.getData() != null)
				path = FileUtils.getPath(this, intent.getData());

			// Both chooser paths share this request code: the callback that is set tells which
			// one waits.
			if (filePathCallback != null) {
				// The newer callback gets the Uri array from parseResult on the raw result, not
				// from path.
				filePathCallback.onReceiveValue(TextUtils.isEmpty(path) ? null
						: WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
				// Cleared so a later result is not delivered to the same callback again.
				filePathCallback = null;
			} else if (uploadMessage != null) {
				// The older callback gets a file Uri built from the resolved path.
				uploadMessage.onReceiveValue(TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path)));
				uploadMessage = null;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Stops loading and blanks the page before destroy. Setting the field to null makes
			// the null check skip this on a repeat call.
			webView.stopLoading();
			webView.loadUrl("");
			webView.destroy();
			webView = null;
		}		
		getIntent().removeExtra(OPEN_PAGE_URL);
		super.onDestroy();
	}	
	
	/**
	 * Sends page file-input requests to a system chooser and stores the waiting callback on the
	 * activity, for onActivityResult to answer.
	 */
	private class WSWebChromeClient extends WebChromeClient {
		private ViewActivity viewActivity = null;

		public WSWebChromeClient(Context context) {
			viewActivity = (ViewActivity) context;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Keeps the default alert handling.
			return super.onJsAlert(view, url, message, result);
		}

		/* 구형 WebView 파일 선택 진입점 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			// Each shorter overload fills the missing arguments with "" and ends in the
			// three-argument form.
			openFileChooser( uploadMsg, "" );
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFileChooser( uploadMsg, acceptType, "" );
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			// A callback still waiting is answered with null first, so its page is not left
			// pending.
			if (viewActivity.uploadMessage != null) {
				viewActivity.uploadMessage.onReceiveValue(null);
			}
			viewActivity.uploadMessage = uploadMsg;

			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Only image types are offered; acceptType and capture are not used.
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "File Selector"), INPUT_FILE_REQUEST_CODE);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			// Same rule as the older path: a waiting callback gets null before it is replaced.
			if (viewActivity.filePathCallback != null) {
				viewActivity.filePathCallback.onReceiveValue(null);
				viewActivity.filePathCallback = null;
			}

			viewActivity.filePathCallback = filePathCallback;

			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "File Selector"), INPUT_FILE_REQUEST_CODE);
			// Returning true means the app took the request and will call filePathCallback later.
			return true;
		}
	}
	
	private class WSWebViewClient extends WebViewClient {
		private ViewActivity parent = null;

		public WSWebViewClient(Context context) {
			parent = (ViewActivity) context;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// "%3CPKT%3E%3C" is the URL-encoded form of "<PKT><", so this finds a slash followed
			// by an encoded packet start.
			int lastslash = url.indexOf("/%3CPKT%3E%3C");
			
			if (lastslash != -1) {
				try {
					String decode = URLDecoder.decode(url, "UTF-8");
					int start = decode.indexOf("<PKT>");
					// Keeps the text from "<PKT>" on. For example,
					// ".../<PKT><GBN>9000</GBN><CMD>1</CMD></PKT>" gives Gbn() 9000, which is
					// PKT_JS_COMMAND, and CMD 1, which is JS_CLOSE, so the activity finishes.
					decode = decode.substring(start);
					
					Packet pkt = new Packet(decode);
					if (pkt.Gbn() == PacketV.PKT_JS_COMMAND) {
						if ((int)pkt.getV("CMD") == PacketV.JS_CLOSE) {
							Log.d("xxxxxxx", "dddd");
							parent.finish();
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Every URL with the marker is consumed, even when the packet is not recognized or
				// decoding fails.
				return true;
			}
			
			return super.shouldOverrideUrlLoading(webView, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			JSCallback("setDroid", "1");
			super.onPageFinished(view, url);
		}
		
	}

}
