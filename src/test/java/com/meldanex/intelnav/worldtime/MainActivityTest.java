package com.meldanex.intelnav.worldtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String SITE = "http://worldclock.example";
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent launcherIntent() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private ActivityController<MainActivity> start() {
		return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
	}

	/** The options menu, built as the window builds it. */
	private static Menu menu(MainActivity a) {
		Menu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	private static void select(MainActivity a, Menu menu, int id) {
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	private static String lastUrl(MainActivity a, int id) {
		return shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
	}

	private static String counterPage(MainActivity a) {
		String url = lastUrl(a, R.id.activity_second_webview);
		return url.substring(0, url.indexOf("?time="));
	}

	private static boolean shownWhenLocked(MainActivity a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
	}

	private void lockScreen(boolean locked) {
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
	}

	private String toldService() {
		return shadowOf(app).getNextStartedService().getStringExtra("com.meldanex.intelnav.worldtime.showOnLockScreen");
	}

	@Test
	public void startLoadsClockAndTellsService() {
		long before = System.currentTimeMillis();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcherIntent()).create();

		String url = lastUrl(c.get(), R.id.activity_main_webview);
		assertTrue(url, url.startsWith(SITE + "/world_time.html?time="));
		long time = Long.parseLong(url.substring(url.indexOf('=') + 1));
		assertTrue(before <= time && time <= System.currentTimeMillis());
		assertEquals(View.GONE, c.get().findViewById(R.id.activity_second_webview).getVisibility());
		Intent service = shadowOf(app).peekNextStartedService();
		assertEquals(AppToFrontService.class.getName(), service.getComponent().getClassName());
		assertEquals("no", toldService());
		c.start().resume().visible();
	}
}
