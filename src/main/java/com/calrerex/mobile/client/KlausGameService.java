package com.calrerex.mobile.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

// Serviço de foreground com notificação persistente: mantém o jogo em segundo plano
// e dá ao usuário um jeito de voltar a ele.
public class KlausGameService extends Service {

	/**
	 * Channel IDs persist on the device. Renaming one creates a new channel and leaves the user's
	 * settings on the old one.
	 */
	static final String CHANNEL_RUNNING = "jogo";
	static final String CHANNEL_ALERTS = "avisos";
	static final int RUNNING_ID = 1;

	// Cria os canais antes de iniciar o serviço de foreground.
	static void start(final Context context) {
		// Channels have to exist before the foreground notification is posted.
		createChannels(context);
		try {
			// After this call the service must call startForeground soon, which onStartCommand
			// does.
			context.startForegroundService(new Intent(context, KlausGameService.class));
		} catch (final Exception ignored) {
			// Sem o serviço o jogo continua funcionando; só não é mantido vivo em background.
		}
	}

	/**
	 * Re-creating an existing channel only updates its name and description, not its importance.
	 */
	static void createChannels(final Context context) {
		var manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		if (manager == null) return;
		var running = new NotificationChannel(CHANNEL_RUNNING, "Jogo em execução",
			NotificationManager.IMPORTANCE_LOW);
		running.setDescription("Mantém o jogo aberto quando você minimiza.");
		running.setShowBadge(false);
		manager.createNotificationChannel(running);
		// Canal de alertas do jogo, com importância alta.
		var alerts = new NotificationChannel(CHANNEL_ALERTS, "Avisos do jogo",
			NotificationManager.IMPORTANCE_HIGH);
		alerts.setDescription("Mensagens, trocas, grupo e Switchbot com o jogo minimizado.");
		manager.createNotificationChannel(alerts);
	}

	// Abre (ou traz à frente) a tela do jogo.
	static PendingIntent openGame(final Context context) {
		var intent = new Intent(context, KlausActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares this
		// PendingIntent. SINGLE_TOP reuses an activity already at the top instead of stacking a
		// new one.
		return PendingIntent.getActivity(context, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	static int icon(final Context context) {
		return context.getApplicationInfo().icon;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Repeated here because the service can be started without going through start().
		createChannels(this);
		var notification = new Notification.Builder(this, CHANNEL_RUNNING)
			.setSmallIcon(icon(this))
			.setContentTitle(getString(getApplicationInfo().labelRes))
			.setContentText("Jogo em execução. Toque para voltar.")
			.setContentIntent(openGame(this))
			.setOngoing(true)
			.build();
		try {
			// From API 34 on, a foreground service type must be passed.
			if (Build.VERSION.SDK_INT >= 34) {
				startForeground(RUNNING_ID, notification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
			} else {
				startForeground(RUNNING_ID, notification);
			}
		} catch (final Exception ignored) {
			// Se o Android recusar o foreground, encerra o serviço em silêncio.
			stopSelf();
		}
		// Não é recriado pelo sistema depois de morto.
		return START_NOT_STICKY;
	}

	// Removido dos recentes: encerra o serviço.
	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		stopSelf();
	}
}
