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
		// Strips the "?time=" query so only the page name is compared; a URL without it makes
		// indexOf return -1 and substring throw.
		return url.substring(0, url.indexOf("?time="));
	}

	private static boolean shownWhenLocked(MainActivity a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
	}

	private void lockScreen(boolean locked) {
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
	}

	private String toldService() {
		// Consumes the next queued service start, so each call sees a newer start than the last.
		return shadowOf(app).getNextStartedService().getStringExtra("com.meldanex.intelnav.worldtime.showOnLockScreen");
	}

	@Test
	public void startLoadsClockAndTellsService() {
		long before = System.currentTimeMillis();
		// Only created, not resumed, because resume replaces the last URL with the javascript call
		// checked in the next test.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcherIntent()).create();

		String url = lastUrl(c.get(), R.id.activity_main_webview);
		assertTrue(url, url.startsWith(SITE + "/world_time.html?time="));
		long time = Long.parseLong(url.substring(url.indexOf('=') + 1));
		// The time parameter must lie between the clock readings taken before creation and now.
		assertTrue(before <= time && time <= System.currentTimeMillis());
		assertEquals(View.GONE, c.get().findViewById(R.id.activity_second_webview).getVisibility());
		Intent service = shadowOf(app).peekNextStartedService();
		assertEquals(AppToFrontService.class.getName(), service.getComponent().getClassName());
		assertEquals("no", toldService());
		c.start().resume().visible();
	}

	@Test
	public void resumeSetsCookieAndCounterPageByLockStateAndFinishedLoads() {
		ActivityController<MainActivity> c = start();
		MainActivity a = c.get();
		Menu menu = menu(a);
		assertEquals("in_WorldTime_app=yes", CookieManager.getInstance().getCookie(SITE));
		assertEquals("javascript:PutMenuInDefaultHiddenState()", lastUrl(a, R.id.activity_main_webview));
		// Unlocked with no finished counter load yet selects count2.
		assertEquals(SITE + "/count2.html", counterPage(a));

		lockScreen(true);
		c.pause().resume();
		assertEquals("in_WorldTime_app=lock_screen", CookieManager.getInstance().getCookie(SITE));
		// Locked before any finished load selects count1.
		assertEquals(SITE + "/count1.html", counterPage(a));
		assertFalse(menu.findItem(R.id.action_lock_screen).isEnabled());

		WebView counter = (WebView) a.findViewById(R.id.activity_second_webview);
		// Reports the counter page as finished, so later resumes pick count3 while locked and
		// count4 once unlocked.
		shadowOf(counter).getWebViewClient().onPageFinished(counter, lastUrl(a, R.id.activity_second_webview));
		c.pause().resume();
		assertEquals(SITE + "/count3.html", counterPage(a));
		lockScreen(false);
		c.pause().resume();
		assertEquals(SITE + "/count4.html", counterPage(a));
		assertTrue(menu.findItem(R.id.action_lock_screen).isEnabled());
	}

	@Test
	public void noCounterPageWhileScreenOffNorOnOwnersDevice() {
		// While the screen is not interactive, no counter page is loaded.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		assertNull(lastUrl(start().get(), R.id.activity_second_webview));

		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		// With this package installed, the main page loads without a time parameter and no counter
		// page is loaded.
		PackageInfo owner = new PackageInfo();
		owner.packageName = "com.example.owner.testwebapp";
		shadowOf(app.getPackageManager()).installPackage(owner);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcherIntent()).create();
		assertEquals(SITE + "/world_time.html", lastUrl(c.get(), R.id.activity_main_webview));
		c.start().resume();
		assertNull(lastUrl(c.get(), R.id.activity_second_webview));
	}

	@Test
	public void refreshReloadsPage() {
		MainActivity a = start().get();
		select(a, menu(a), R.id.action_refresh);
		assertEquals("javascript:window.location.reload(true)", lastUrl(a, R.id.activity_main_webview));
	}

	@Test
	public void lockScreenItemTogglesSettingWindowAndService() {
		MainActivity a = start().get();
		Menu menu = menu(a);
		// Drains the start made during setup, so the next check sees the one caused by the menu
		// toggle.
		toldService();

		select(a, menu, R.id.action_lock_screen);
		assertEquals("The site will be shown on the lock screen.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(menu.findItem(R.id.action_lock_screen).isChecked());
		assertTrue(a.getPreferences(Context.MODE_PRIVATE).getBoolean("showOnLockScreen", false));
		assertTrue(shownWhenLocked(a));
		assertEquals("yes", toldService());

		// A fresh activity must read the stored preference and apply the window flag and service
		// extra again.
		MainActivity again = start().get();
		assertTrue(menu(again).findItem(R.id.action_lock_screen).isChecked());
		assertTrue(shownWhenLocked(again));
		assertEquals("yes", toldService());

		// Toggled again through the first activity's menu, which still holds the checked state.
		select(a, menu, R.id.action_lock_screen);
		assertEquals("The site won't be shown on the lock screen any more.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(menu.findItem(R.id.action_lock_screen).isChecked());
		assertFalse(a.getPreferences(Context.MODE_PRIVATE).getBoolean("showOnLockScreen", true));
		assertFalse(shownWhenLocked(a));
		assertEquals("no", toldService());
	}

	@Test
	public void backGoesBackThenHomeOnLockScreenElseFinishes() {
		MainActivity a = start().get();
		WebView main = (WebView) a.findViewById(R.id.activity_main_webview);
		shadowOf(main).setCanGoBack(true);
		a.onBackPressed();
		assertEquals(1, shadowOf(main).getGoBackInvocations());

		shadowOf(main).setCanGoBack(false);
		lockScreen(true);
		a.onBackPressed();
		// On the lock screen with no history, back opens home instead of finishing.
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(a.isFinishing());

		lockScreen(false);
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void serviceBringsClockBackOnScreenOffOnlyWhileToldYes() {
		MainActivity a = start().get();
		Menu menu = menu(a);
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.getNextStartedService();
		select(a, menu, R.id.action_lock_screen);
		// Built from the start intent carrying "yes", so the receiver is armed before the
		// broadcast.
		ServiceController<AppToFrontService> service =
				Robolectric.buildService(AppToFrontService.class, shadowApp.getNextStartedService()).create().startCommand(0, 1);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast is delivered on the main looper; idling runs the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent launch = shadowApp.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		MainActivity onLockScreen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertFalse(onLockScreen.isFinishing());
		assertTrue(shownWhenLocked(onLockScreen));
		// Drains the service start made by the activity launched over the lock screen.
		shadowApp.getNextStartedService();

		select(a, menu, R.id.action_lock_screen);
		// Delivers "no" to the same instance, so its registered receiver must stop launching.
		service.withIntent(shadowApp.getNextStartedService()).startCommand(0, 2);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowApp.getNextStartedActivity());
		// Destroying unregisters the receiver.
		service.destroy();
	}

	@Test
	public void launchToBackgroundWithSettingOffFinishesAtOnce() {
		Intent launch = launcherIntent().putExtra("com.meldanex.intelnav.worldtime.LaunchToBackground", "yes");
		// Only created; with the setting off, the activity finishes before any view is set or
		// service started.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).create().get();
		assertTrue(a.isFinishing());
		assertNull(a.findViewById(R.id.activity_main_webview));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void placeholderFragmentInflatesFragmentMain() {
		MainActivity a = start().get();
		MainActivity.PlaceholderFragment fragment = new MainActivity.PlaceholderFragment();
		// commitNow attaches the fragment at once, so its view exists when checked.
		a.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.getView() instanceof FrameLayout);
	}
}
