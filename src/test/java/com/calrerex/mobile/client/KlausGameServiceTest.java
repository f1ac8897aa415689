/*
 * Tests for KlausGameService as launch starts it: its alert channel exists, and it posts an
 * ongoing running notification whose tap reopens KlausActivity. Destroying the activity stops the
 * service, and removing the task makes the service stop itself.
 */
package com.calrerex.mobile.client;

import static com.calrerex.mobile.client.KlausStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KlausGameServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void ongoingNotificationReopensGameUntilActivityCloses() throws Exception {
		var controller = launch();
		var manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel(KlausGameService.CHANNEL_ALERTS));
		var running = shadowOf(manager).getNotification(KlausGameService.RUNNING_ID);
		assertEquals(KlausGameService.CHANNEL_RUNNING, running.getChannelId());
		assertEquals("Klaus", running.extras.getString("android.title"));
		assertEquals("Jogo em execução. Toque para voltar.", running.extras.getString("android.text"));
		assertTrue((running.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
		// Sending the content intent records the activity start on the application, so the reopen
		// is checked there rather than on the activity.
		running.contentIntent.send();
		assertEquals(KlausActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Destroying the activity records a stop of the service on the application.
		controller.destroy();
		assertEquals(KlausGameService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void removedTaskStopsService() {
		// The service is built without any activity, so onTaskRemoved is tested alone, here with a
		// null intent.
		var service = Robolectric.buildService(KlausGameService.class).create().get();
		service.onTaskRemoved(null);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
