/*
 * Shows a web clock page in a WebView, can show it over the lock screen, and keeps a background
 * service told of that choice. onCreate either finishes at once for a background launch while
 * lock-screen display is off, or loads the page, starts AppToFrontService with the setting, and
 * prepares a hidden second WebView. Each resume sets a cookie telling the page whether it runs on
 * the lock screen, hides the page menu through JavaScript, and loads a counter page in the hidden
 * view when the screen is on. The lock-screen menu item flips the stored preference, the window
 * flag and the service's state together.
 */
package com.meldanex.intelnav.worldtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Covers deprecated platform calls used below, such as PowerManager.isScreenOn and
 * FLAG_SHOW_WHEN_LOCKED.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

	/**
	 * Visible view holding the clock page; stays null when onCreate takes the early-finish path.
	 */
	private WebView mWebView; 
	/**
	 * Hidden view that only loads counter pages; each page it finishes raises onResumeCount.
	 */
	private WebView mWebView2; 
	/**
	 * Null until onCreateOptionsMenu runs, so onResume must check it before use.
	 */
	private Menu optionsMenu;
	/**
	 * -1 means not yet checked; OnMyOwnDevice caches 1 or 0 here on first call.
	 */
	private int onMyOwnDevice = -1;	// 1 on the developer's own devices - no counter pages, no timestamp
	/**
	 * Counts finished loads in the hidden view, not calls to onResume; 0 selects count1 or count2.
	 */
	private int onResumeCount = 0;
	private BroadcastReceiver receiver;
	
	private void SavePersistentSettingBool(String setting, boolean value) {

	  SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	  SharedPreferences.Editor editor = settings.edit();
	  editor.putBoolean(setting, value);
	  
	  // commit writes synchronously, so the new value is stored before the service is told about
	  // it.
	  editor.commit();

	}

	private boolean IsSetShowOnLockScreen() {
		
		  // Defaults to false when the setting has never been saved.
		  return getPreferences(Context.MODE_PRIVATE).getBoolean("showOnLockScreen", false);
	}

	
	private boolean OnLockScreen() {
		 
		KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		 // True while the keyguard is showing and restricting input.
		 return myKM.inKeyguardRestrictedInputMode();
      }	


	/**
	 * Gives every dialog the same title; callers add their own buttons.
	 */
	private AlertDialog.Builder CreateAlertDialogBuilder(String aMessage, int aThemeResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, aThemeResId);
		builder.setTitle("12-hour world clock");
		builder.setMessage(aMessage);
		
		return builder;
	}

	private void ShowStandardOKMessage(String aMessage) {
		AlertDialog.Builder builder;
		
		builder = CreateAlertDialogBuilder(aMessage, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setPositiveButton("OK", null);
		builder.show();		
	}

	private String GetCrtTimeStamp() {
		// Milliseconds since the epoch as text, used as a query value so each load has a distinct
		// URL.
		return "" + System.currentTimeMillis();
	}
	
	private void InitialiseSecondWebView() {
		  
		mWebView2 = findViewById(R.id.activity_second_webview);
		mWebView2.setWebViewClient(NewWebView2Client());
		mWebView2.setVisibility(View.GONE);
	}
	
	private void IncrementOnResumeCount() {
		onResumeCount++;
	}
	
	private WebViewClient NewWebView2Client() {
		return new WebViewClient() {	
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs once per finished page, so resumes after the first counter load pick count3
				// or count4.
				IncrementOnResumeCount();
				super.onPageFinished(view, url);
			}	
		};
	}
	
	private boolean AppInstalled(String aPackageName) {
		boolean result = false;
		PackageManager packageManager = getPackageManager();
		
	    // getPackageInfo throws when the package is absent; the catch turns that, or any other
	    // failure, into false.
	    try { 
	        PackageInfo info = packageManager.getPackageInfo(
	                                           aPackageName, 
	                                           0);
	        result = info != null;
	    } catch (Exception e) { 
	        result = false; 
	    }
	    
	    return result;
		
	}
	
	private boolean OnMyOwnDevice() {
		
		if (onMyOwnDevice == -1) {
			// Only the presence of this package decides the flag, and the lookup runs once per
			// activity instance.
			onMyOwnDevice = AppInstalled("com.example.owner.testwebapp") ? 1 : 0; 
		}
		
		return onMyOwnDevice == 1;
	}
	
	private void PutShowOnLockScreenInfo(Intent aIntent) {
		// Sent as the string "yes" or "no" rather than a boolean extra.
		aIntent.putExtra(
				"com.meldanex.intelnav.worldtime.showOnLockScreen", 
				IsSetShowOnLockScreen() ? "yes" : "no");
	}
	
	private void InformServiceAboutShowOnLockScreen() {
		Intent i;

		i = new Intent(this, AppToFrontService.class);
		PutShowOnLockScreenInfo(i);	
		startService(i);		
	}

	
	private void GoToHomeScreen() {
		
	    Intent i = new Intent(Intent.ACTION_MAIN);
	    i.addCategory(Intent.CATEGORY_HOME);
	    startActivity(i);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		String launchToBackgroundDetails;
		
		// Only whether the extra is present matters; its value is ignored.
		launchToBackgroundDetails = getIntent().getStringExtra("com.meldanex.intelnav.worldtime.LaunchToBackground");
		
		if ((launchToBackgroundDetails != null) && !IsSetShowOnLockScreen()) {
		   // Calling finish inside onCreate makes the system skip onStart and onResume, so the
		   // null mWebView is not touched there.
		   finish();
		      
		   super.onCreate(savedInstanceState);
		} else {
			
		   super.onCreate(savedInstanceState);
		   setContentView(R.layout.activity_main);
			
	       // Started on every normal creation so the service always holds the current lock-screen
	       // setting.
	       Intent i = new Intent(this, AppToFrontService.class);
		   PutShowOnLockScreenInfo(i);	
	       startService(i);
		      
		   mWebView = findViewById(R.id.activity_main_webview);
			
	       WebSettings webSettings = mWebView.getSettings();
	       webSettings.setJavaScriptEnabled(true);	// enable javascript	
	       webSettings.setBuiltInZoomControls(true);
	       webSettings.setSupportZoom(true); 
	       mWebView.setWebViewClient(new WebViewClient());
	       mWebView.setWebChromeClient(new WebChromeClient());
	       mWebView.getSettings().setLoadWithOverviewMode(true);
	       mWebView.getSettings().setUseWideViewPort(true);     
	       
	       String params = "";
	       if (!OnMyOwnDevice()) {
	    	   // For example the page URL ends in "?time=" followed by the current millisecond
	    	   // count.
	    	   params = "?time=" + GetCrtTimeStamp(); 
	       }
	       
	       mWebView.loadUrl("http://worldclock.example/world_time.html" + params);
	       
	       InitialiseSecondWebView();
	       
	       // Reapplies the saved choice; the menu toggle changes the flag later.
	       if (IsSetShowOnLockScreen()) {
			   this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		   }	       	       
	       
		}

	}

	@Override
	public void onBackPressed() {
	   // if can go back in the web history, go back
	   if (mWebView.canGoBack()) {
	     mWebView.goBack(); 
	   } else
		 if (OnLockScreen()) {
		   GoToHomeScreen();
		 } else
		   super.onBackPressed();  // call super.onBackPressed() so history will be "cleared" and app can finish properly.
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// Shows the saved preference; the menu is kept so onResume can enable or disable this
		// item.
		menu.findItem(R.id.action_lock_screen).setChecked(IsSetShowOnLockScreen());
		optionsMenu = menu;
		
		return true;
	}
	
	private void beep(int aVolume, int aDuration) {
		   ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, aVolume);
		   
		   tg.startTone (ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, aDuration);
	}
	

	@Override
	protected void onResume() {
		boolean onLockScreen;
		String onLockScreenFlag;
		CookieManager cookieManager;
		PowerManager powerManager;
		String htmlfile;
		
		super.onResume();		
		
		onLockScreen = OnLockScreen();
		// The menu may not exist yet on the first resume.
		if (optionsMenu != null) {
		   optionsMenu.findItem(R.id.action_lock_screen).setEnabled(!onLockScreen);
		}
		// The page receives the cookie value "lock_screen" or "yes".
		onLockScreenFlag = onLockScreen ? "lock_screen" : "yes";
		 
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		   
		cookieManager.setCookie("http://worldclock.example", "in_WorldTime_app=" + onLockScreenFlag);
		   
		mWebView.loadUrl("javascript:PutMenuInDefaultHiddenState()");	
		
	    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    
		// Counter pages load only when the screen is on and not on the owner's device.
		if (powerManager.isScreenOn() && !OnMyOwnDevice()) { 
		   // load a counter page in the hidden web view, chosen by
		   // first resume / lock screen state
		   if (onResumeCount == 0) {
			 // For example, on the first resume while locked this picks count1.html; on a later
			 // unlocked resume it picks count4.html.
			 htmlfile = onLockScreen ? "count1.html" : "count2.html";
		   } else {
			 htmlfile = onLockScreen ? "count3.html" : "count4.html";
		   }
		   mWebView2.loadUrl("http://worldclock.example/" + htmlfile + "?time=" + GetCrtTimeStamp());
		}

	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean handled = true; 
		
		switch (id) {
		case R.id.action_refresh:
			mWebView.loadUrl("javascript:window.location.reload(true)");
			break;
		case R.id.action_lock_screen:
			
			AlertDialog.Builder builder;
			String message;
			
			// The message is chosen from the state before the toggle below.
			message = item.isChecked() ? 
					  "The site won't be shown on the lock screen any more." :
					  "The site will be shown on the lock screen.";
			
			builder = CreateAlertDialogBuilder(message, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setPositiveButton("OK", null);
			builder.show();
						
			// Toggles first, then saves, sets the window flag and informs the service, all from
			// the new checked state.
			item.setChecked(!item.isChecked());
			SavePersistentSettingBool("showOnLockScreen", item.isChecked());

			if (item.isChecked()) {
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			} else {
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}		
			
			InformServiceAboutShowOnLockScreen();
			
			break;
			
		default:
			// Items not handled here go to the default handling, and its result is returned.
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			return rootView;
		}
	}
}
