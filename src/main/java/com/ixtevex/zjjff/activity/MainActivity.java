/*
 * Shows a bundled HTML page in a JavaScript-enabled WebView, with an animated loading image over
 * it until page progress reaches 100. The back key steps back through WebView history, but on the
 * start page it needs a second press within two seconds to finish the activity. A Handler message
 * clears the exit flag once those two seconds pass. Links using the "dwload:" scheme are rewritten
 * to http and handed to another app, while all other links load in place.
 */
package com.ixtevex.zjjff.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

/**
 * 加载本地网页的主界面
 *
 */
public class MainActivity extends Activity {

	/** 是否退出程序的标志，false:不退出程序 true:退出程序 **/
	private boolean mIsExitFlag = false;
	/** 本地网页地址 **/
	private String mHtmlPath = "file:///android_asset/zhongji/riji.html";
	private WebView web_view_page;
	private ImageView iv_web_loading;
	public MainActivity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.activity_main);
		web_view_page = findViewById(R.id.web_view_page);
		iv_web_loading = findViewById(R.id.iv_web_loading);
		// The cast requires the layout to give iv_web_loading an AnimationDrawable background, or
		// onCreate throws ClassCastException.
		final AnimationDrawable loadingDrawable = (AnimationDrawable) iv_web_loading
				.getBackground();
		// Starting is posted rather than called directly, so it runs once the view's message queue
		// processes it after attachment.
		iv_web_loading.post(new Runnable() {

			@Override
			public void run() {
				loadingDrawable.start();
			}
		});
		web_view_page.getSettings().setJavaScriptEnabled(true);
		web_view_page.setWebViewClient(new MyWebViewClient());
		web_view_page.setWebChromeClient(new MyWebChromeClient());
		web_view_page.loadUrl(mHtmlPath);
	}

	@Override
	protected void onResume() {
		super.onResume();
		/** 友盟统计代码 **/
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		/** 友盟统计代码 **/
		MobclickAgent.onPause(this);
	}

	private void exit() {
		if (mIsExitFlag) {
			finish();
		} else {
			mIsExitFlag = true;
			Toast.makeText(mActivity, "再按一次退出应用", Toast.LENGTH_SHORT).show();
			// Message 4097 resets the flag after 2000 ms, so a second press 1.5 s later finishes,
			// while one 3 s later only shows the toast again.
			mHandler.sendEmptyMessageDelayed(4097, 2000);
		}
	}
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4097:
				mIsExitFlag = false;
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			String url = web_view_page.getUrl();
			// An exact match to the start page takes the double-press exit path even if history
			// exists; other pages without history fall through to the default handling.
			if (url != null && mHtmlPath.equals(url)) {
				exit();
				return true;
			} else if (web_view_page.canGoBack()) {// 判断webview是否可以回退
				web_view_page.goBack();// 返回上一页面
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("dwload:")) {
				url = "http:" + url.substring("dwload:".length());
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	}

	class MyWebChromeClient extends WebChromeClient {
		/**
		 * Report a progress change.
		 * 
		 * @param view
		 *            The WebView that initiated the callback.
		 * @param newProgress
		 *            Current page loading progress, represented by an integer
		 *            between 0 and 100.
		 */
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Any report below 100 shows the image again, so a new navigation brings the loading
			// image back.
			if (newProgress == 100) {
				iv_web_loading.setVisibility(View.GONE);
			} else {
				iv_web_loading.setVisibility(View.VISIBLE);
			}

		}

	}

}
