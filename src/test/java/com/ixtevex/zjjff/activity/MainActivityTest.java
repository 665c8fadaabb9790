/*
 * Robolectric tests that launch MainActivity from the package's launch intent and check its
 * WebView: the start page, a loading indicator driven by page progress, handling of in-app and
 * download links, back-key navigation through history, a press-twice exit, and analytics session
 * logging across pause and resume. Each test gets a fresh activity from launch and pauses it
 * afterward.
 */
package com.ixtevex.zjjff.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.*;
import android.webkit.WebView;
import com.umeng.analytics.MobclickAgent;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String START = "file:///android_asset/zhongji/riji.html";
	static final String PAGE2 = "file:///android_asset/zhongji/page2.html";
	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView web;
	View loading;

	@Before
	public void launch() {
		MobclickAgent.setDebugMode(true);
		Intent main = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ixtevex.zjjff.activity");
		// Confirms the launcher entry resolves to MainActivity, so the tests run the activity a
		// user would start.
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		activity = controller.get();
		web = activity.findViewById(R.id.web_view_page);
		loading = activity.findViewById(R.id.iv_web_loading);
	}

	@After
	public void pause() {
		controller.pause();
	}

	/**
	 * A back press is sent as a down event then an up event, so the activity sees a complete key
	 * press.
	 */
	void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void start() throws Exception {
		// Opening the asset throws if riji.html is missing, which separates a missing file from a
		// wrong URL.
		activity.getAssets().open("zhongji/riji.html").close();
		assertEquals(START, web.getUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertTrue(((AnimationDrawable) loading.getBackground()).isRunning());
	}

	@Test
	public void loadingIndicator() {
		// Progress 100 hides the indicator and progress 40 shows it again, so visibility follows
		// each progress report.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, loading.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, loading.getVisibility());
	}

	@Test
	public void inAppLink() {
		// Returning true means the activity handled the URL itself by loading PAGE2 in the same
		// WebView, with no new activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE2));
		assertEquals(PAGE2, web.getUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void downloadLink() {
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dwload://localhost/a.apk"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/a.apk", view.getDataString());
		assertEquals(START, web.getUrl());
	}

	@Test
	public void backKeyHistory() {
		// The shadow WebView's history is filled by hand; with two entries, the first back press
		// returns to START.
		shadowOf(web).pushEntryToHistory(START);
		web.loadUrl(PAGE2);
		shadowOf(web).pushEntryToHistory(PAGE2);
		back();
		assertEquals(START, web.getUrl());
		web.loadUrl(PAGE2);
		// After going back there is no earlier entry, so this back press finishes the activity.
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backTwiceToExit() {
		back();
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		// Waiting 2100 ms lets the double-press window lapse, so the next press shows a second
		// toast instead of exiting.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		back();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Polls up to 50 times at 100 ms each (about 5 seconds) for a session log, and returns
	 * silently on timeout.
	 */
	void awaitSession() throws InterruptedException {
		for (int i = 0; i < 50 && ShadowLog.getLogsForTag("MobclickAgent").stream()
				.noneMatch(log -> log.msg.contains("session")); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void analytics() throws Exception {
		awaitSession();
		controller.pause();
		// Clearing the logs after the pause means only logs from the resume are checked.
		ShadowLog.clear();
		controller.resume();
		awaitSession();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobclickAgent");
		assertFalse(logs.isEmpty());
		assertTrue(logs.stream().allMatch(log -> log.msg.contains("session")));
	}
}
