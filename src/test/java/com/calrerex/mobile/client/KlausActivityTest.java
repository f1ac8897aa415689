package com.calrerex.mobile.client;

import static com.calrerex.mobile.client.KlausStart.launch;
import static com.calrerex.mobile.client.KlausStart.loadingText;
import static com.calrerex.mobile.client.KlausStart.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KlausActivityTest {
	/**
	 * Robolectric's application for the current test, used for system services, secure settings
	 * and granting permissions.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearTexts() {
		// texts is static in the stub, so it outlives each test; clearing it here keeps the typing
		// tests from seeing text sent by an earlier test.
		KlausClientStub.texts.clear();
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs whatever falls due, so delays add up
		// within a test: for example 400 + 800 + 400 puts the clock at 1600 ms after launch.
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void launchWritesFilesKeepsScreenOnAndHidesBars() throws Exception {
		// ANDROID_ID is set before launch because the id file is written during launch; the
		// expected id is tied to this input.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		var activity = launch().get();
		assertEquals("MB-B5-ED-FC-61-B6", read(activity, "klaus-device-id"));
		assertEquals("720", read(activity, "klaus-ui-height"));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		var decor = activity.getWindow().getDecorView();
		var hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
		// Clearing the flags and then regaining focus shows that onWindowFocusChanged hides the
		// system bars again.
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
	}

	@Test
	public void loadingScreenCyclesDotsAndHidesAfterLoadedUrl() {
		var activity = launch().get();
		var status = loadingText();
		var column = (ViewGroup) status.getParent();
		assertNotNull(((ImageView) column.getChildAt(0)).getDrawable());
		assertTrue(column.getChildAt(1) instanceof ProgressBar);
		assertNotNull(((ImageView) ((ViewGroup) column.getParent()).getChildAt(0)).getDrawable());
		// The text keeps a fixed 13 characters, padding with spaces, and adds a dot every 400 ms:
		// 0 ms gives no dots, 400 gives one, 1200 gives three, and 1600 wraps back to none.
		assertEquals("Carregando   ", status.getText().toString());
		idle(400);
		assertEquals("Carregando.  ", status.getText().toString());
		idle(800);
		assertEquals("Carregando...", status.getText().toString());
		idle(400);
		assertEquals("Carregando   ", status.getText().toString());
		// After LOADED_URL the dialog stays for 399 ms and is gone at 400, so hiding is delayed
		// rather than immediate.
		activity.openUrl(KlausActivity.LOADED_URL);
		idle(399);
		assertNotNull(loadingText());
		idle(1);
		assertNull(loadingText());
	}

	@Test
	public void loadingScreenHidesAfterTimeout() {
		launch();
		// With no LOADED_URL the dialog closes at exactly 120000 ms after launch.
		idle(119999);
		assertNotNull(loadingText());
		idle(1);
		assertNull(loadingText());
	}

	@Test
	public void alertNotifiesOnlyInBackground() {
		var controller = launch();
		var activity = controller.get();
		activity.openUrl("klaus://aviso?titulo=T&texto=X");
		// While the activity is resumed an alert posts nothing at id 100; after pause, titulo and
		// texto from the query become the notification's title and text on CHANNEL_ALERTS.
		assertNull(shadowOf(notifications()).getNotification(100));
		controller.pause();
		activity.openUrl("klaus://aviso?titulo=T&texto=X");
		var alert = shadowOf(notifications()).getNotification(100);
		assertEquals(KlausGameService.CHANNEL_ALERTS, alert.getChannelId());
		assertEquals("T", alert.extras.getString("android.title"));
		assertEquals("X", alert.extras.getString("android.text"));
	}

	@Test
	public void alertIdsStopAt149AndResumeCancelsThem() {
		var controller = launch();
		controller.pause();
		// Alerts take ids from 100 up to 149: i = 0 gets 100 and i = 49 gets 149, then i = 50
		// stays on 149 and replaces it. That leaves 50 alerts plus the one notification resume
		// does not cancel, 51 in all, and numbering restarts at 100 after resume.
		for (int i = 0; i < 51; i++) controller.get().openUrl("klaus://aviso?texto=" + i);
		var shadow = shadowOf(notifications());
		assertEquals(51, shadow.size());
		assertEquals("48", shadow.getNotification(148).extras.getString("android.text"));
		assertEquals("50", shadow.getNotification(149).extras.getString("android.text"));
		controller.resume();
		assertEquals(1, shadow.size());
		controller.pause();
		controller.get().openUrl("klaus://aviso?texto=novo");
		assertEquals("novo", shadow.getNotification(100).extras.getString("android.text"));
	}

	@Test
	public void microphoneFirstCallAsksPermission() {
		var activity = launch().get();
		activity.openUrl(KlausActivity.MICROPHONE_AUTO_URL);
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void microphoneAfterDenial() {
		var activity = launch().get();
		var shadow = shadowOf(activity);
		// The first explicit request is drained from the started-activity queue, so the checks
		// below see only what later calls start.
		activity.openUrl(KlausActivity.MICROPHONE_URL);
		shadow.getNextStartedActivity();
		activity.openUrl(KlausActivity.MICROPHONE_AUTO_URL);
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadow.getNextStartedActivity());
		// After that first request the automatic variant stays silent, the explicit one shows
		// MICROPHONE_DENIED_TEXT and opens this app's details settings, and a further explicit
		// call repeats the toast (count 2) but starts nothing.
		activity.openUrl(KlausActivity.MICROPHONE_URL);
		assertEquals(KlausActivity.MICROPHONE_DENIED_TEXT, ShadowToast.getTextOfLatestToast());
		var settings = shadow.getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		activity.openUrl(KlausActivity.MICROPHONE_URL);
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void microphoneGrantedDoesNothing() {
		// Granting before launch means an explicit request must neither ask again nor start
		// anything.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		var activity = launch().get();
		activity.openUrl(KlausActivity.MICROPHONE_URL);
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void linkOpensViewAndUnopenableIsIgnored() {
		var activity = launch().get();
		activity.openUrl("https://example.com/x");
		var view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/x", view.getDataString());
		shadowOf(app).checkActivities(true);
		activity.openUrl("nada://x");
		activity.openUrl(null);
	}

	@Test
	public void gameUrlsOpenNoActivity() {
		var activity = launch().get();
		for (var url : List.of(KlausActivity.LOADED_URL, KlausActivity.ALERT_URL, "klaus://relatorio?dados={}"))
			activity.openUrl(url);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void typedTextReachesGame() {
		var activity = launch().get();
		// A key-down for A sends "a", while this constructor builds an ACTION_MULTIPLE event whose
		// whole character string "olá" is sent at once; keyToChar gives 0 for a modifier such as
		// shift.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(0, "olá", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		assertEquals(List.of("a", "olá"), KlausClientStub.texts);
		assertEquals('a', activity.keyToChar(KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.KEYCODE_A, 0));
		assertEquals(0, activity.keyToChar(KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.KEYCODE_SHIFT_LEFT, 0));
	}

	@Test
	public void keysBelowCode32AreSkipped() {
		var activity = launch().get();
		// Enter maps to '\n' (10), which is below 32 and is dropped; space is 32 and is passed on.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		assertEquals(List.of(" "), KlausClientStub.texts);
	}

	@Test
	public void keyboardOpensLaterAndHideCancelsIt() {
		var activity = launch().get();
		var manager = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
		// showKeyboard(true) shows the keyboard only after 150 ms, and a false within that window
		// cancels the pending show.
		activity.showKeyboard(true);
		activity.showKeyboard(false);
		idle(150);
		assertFalse(manager.isSoftInputVisible());
		activity.showKeyboard(true);
		idle(149);
		assertFalse(manager.isSoftInputVisible());
		idle(1);
		assertTrue(manager.isSoftInputVisible());
	}

	@Test
	public void clipboardRoundTrips() {
		var activity = launch().get();
		// An empty clipboard reads as "", not null.
		assertEquals("", activity.getClipboard());
		activity.setClipboard("olá");
		assertEquals("olá", activity.getClipboard());
	}

	@Test
	public void deviceIdIsAndroidIdOrEmpty() {
		var activity = launch().get();
		// The id is read on each call rather than at launch, and a null ANDROID_ID becomes "".
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		assertEquals("abc", activity.getCynexDeviceId());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("", activity.getCynexDeviceId());
	}

	@Test
	public void messageToastNamesTitle() {
		var activity = launch().get();
		// The toast reads "title: message", and an empty title drops the prefix.
		activity.showMessage("T", "m");
		assertEquals("T: m", ShadowToast.getTextOfLatestToast());
		activity.showMessage("", "m");
		assertEquals("m", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void vibratesForGivenTime() {
		var activity = launch().get();
		// The duration passed to vibrate reaches the Vibrator unchanged.
		activity.vibrate(80);
		assertEquals(80, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
}
