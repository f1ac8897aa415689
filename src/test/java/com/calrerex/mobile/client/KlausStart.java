/*
 * Helpers shared by the Robolectric tests, plus a test that prints what a user would see after
 * start. launch opens KlausActivity from the launcher intent and then runs each service the
 * activity asked to start, because Robolectric only records startService calls. loadingText finds
 * the loading dialog's status view, and read returns a file the app wrote to its external files
 * directory.
 */
package com.calrerex.mobile.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the launcher does and prints what a person would see. */
@RunWith(RobolectricTestRunner.class)
public class KlausStart {

	/** Launches KlausActivity from the manifest's launcher entry and runs the services that it starts. */
	static ActivityController<KlausActivity> launch() {
		var app = RuntimeEnvironment.getApplication();
		var intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start, postCreate, resume and visible, so the activity is fully
		// shown when launch returns.
		var controller = Robolectric.buildActivity(KlausActivity.class, intent).setup();
		// Each recorded start intent, until the queue is empty, is built into a KlausGameService
		// and given create and onStartCommand with flags 0 and start id 1.
		for (var service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService())
			Robolectric.buildService(KlausGameService.class, service).create().startCommand(0, 1);
		return controller;
	}

	/** The loading screen's status text, or null when no loading screen shows. */
	static TextView loadingText() {
		var dialog = ShadowDialog.getLatestDialog();
		// Only the most recent dialog is checked, and a dismissed one counts as none.
		if (dialog == null || !dialog.isShowing()) return null;
		var found = new ArrayList<View>();
		// Matches views whose text contains "Carregando" and takes the first one; get(0) throws if
		// a showing dialog has no such view.
		dialog.getWindow().getDecorView().findViewsWithText(found, "Carregando", View.FIND_VIEWS_WITH_TEXT);
		return (TextView) found.get(0);
	}

	static String read(Context context, String name) throws Exception {
		// Reads the named file from the app's external files directory as UTF-8.
		return Files.readString(new File(context.getExternalFilesDir(null), name).toPath());
	}

	@Test
	public void start() throws Exception {
		var activity = launch().get();
		// Runs right after launch, while the loading dialog is still showing, so loadingText is
		// not null here.
		System.out.println("Tela de carregamento: " + loadingText().getText());
		var manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (var notification : shadowOf(manager).getAllNotifications())
			System.out.println("Notificação: " + notification.extras.getCharSequence("android.title") + " - " + notification.extras.getCharSequence("android.text"));
		System.out.println("klaus-device-id: " + read(activity, "klaus-device-id"));
		System.out.println("klaus-ui-height: " + read(activity, "klaus-ui-height"));
	}
}
