package com.calrerex.mobile.client;

import static com.calrerex.mobile.client.KlausStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class KlausReportTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file where the last_exit mark is read and written; tests seed the mark here
	 * before launch or sendExits.
	 */
	private final SharedPreferences store = app.getSharedPreferences("klaus-report", Context.MODE_PRIVATE);
	private PatchServer server;

	@Before
	public void startServer() throws Exception {
		// The server takes its port from the endpoint, and stopServer closes it after each test so
		// the next test can bind the same port.
		server = new PatchServer(Uri.parse(KlausReport.endpoint(app)).getPort());
	}

	@After
	public void stopServer() {
		server.server.stop(0);
	}

	private JSONObject received() throws Exception {
		// Waits up to 10 seconds; a report that never arrives leaves null and the test fails.
		return new JSONObject(server.reports.poll(10, TimeUnit.SECONDS));
	}

	private void addExit(int reason, int importance, long timestamp, String trace) {
		var exit = ApplicationExitInfoBuilder.newBuilder().setReason(reason).setImportance(importance).setTimestamp(timestamp);
		// ISO-8859-1 keeps each character as one byte, including the \0 separators between trace
		// records.
		if (trace != null) exit.setTraceInputStream(new ByteArrayInputStream(trace.getBytes(StandardCharsets.ISO_8859_1)));
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(exit.build());
	}

	private void awaitMark(long mark) throws Exception {
		// Polls for up to 200 × 50 ms = 10 s, because the mark is written asynchronously.
		for (int i = 0; i < 200 && store.getLong("last_exit", -1) != mark; i++) Thread.sleep(50);
		assertEquals(mark, store.getLong("last_exit", -1));
	}

	@Test
	public void gameReportIsPostedWithDevice() throws Exception {
		var activity = launch().get();
		// The report carries the decoded dados fields, tipo "desempenho" when dados gives none,
		// and the id from the klaus-device-id file under "aparelho".
		activity.openUrl("klaus://relatorio?dados=" + Uri.encode("{\"fps\":30}"));
		var report = received();
		assertEquals("desempenho", report.getString("tipo"));
		assertEquals(30, report.getInt("fps"));
		assertEquals(KlausStart.read(activity, "klaus-device-id"), report.getJSONObject("aparelho").getString("id"));
	}

	@Test
	public void gameReportKeepsTipoAndSkipsBadDados() throws Exception {
		var activity = launch().get();
		// Missing dados and unparsable dados send nothing, and a tipo inside dados is kept; the
		// 1-second poll confirms that only one report came.
		activity.openUrl("klaus://relatorio");
		activity.openUrl("klaus://relatorio?dados=" + Uri.encode("{fps"));
		activity.openUrl("klaus://relatorio?dados=" + Uri.encode("{\"tipo\":\"erro\"}"));
		assertEquals("erro", received().getString("tipo"));
		assertNull(server.reports.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void launchReportsCrashNewerThanMark() throws Exception {
		// With mark 5, the crash at timestamp 10 is newer, so it is reported as erro_java and the
		// mark moves to 10.
		store.edit().putLong("last_exit", 5).commit();
		addExit(ApplicationExitInfo.REASON_CRASH, 100, 10, null);
		launch();
		var report = received();
		assertEquals("fechamento", report.getString("tipo"));
		assertEquals("erro_java", report.getString("motivo"));
		awaitMark(10);
	}

	@Test
	public void firstRunOnlyStoresMark() throws Exception {
		// With no stored mark, nothing is sent and the mark is set to the exit's timestamp 7.
		addExit(ApplicationExitInfo.REASON_CRASH, 100, 7, null);
		launch();
		awaitMark(7);
		assertTrue(server.reports.isEmpty());
	}

	@Test
	public void sendsAtMostThreeWorthyExitsAndAdvancesMark() throws Exception {
		// Mark 1 excludes the exit at 1. The reports received are, in arrival order, low memory
		// (7), one REASON_OTHER exit and the ANR (3). The native crash at 2 and the user request
		// at 6 give none, and the mark still moves to 7.
		store.edit().putLong("last_exit", 1).commit();
		addExit(ApplicationExitInfo.REASON_CRASH, 100, 1, null);
		addExit(ApplicationExitInfo.REASON_CRASH_NATIVE, 100, 2, null);
		addExit(ApplicationExitInfo.REASON_ANR, 100, 3, null);
		addExit(ApplicationExitInfo.REASON_OTHER, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE, 4, null);
		addExit(ApplicationExitInfo.REASON_OTHER, ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE, 5, null);
		addExit(ApplicationExitInfo.REASON_USER_REQUESTED, 100, 6, null);
		addExit(ApplicationExitInfo.REASON_LOW_MEMORY, 100, 7, null);
		KlausReport.sendExits(app);
		awaitMark(7);
		var motivos = new StringBuilder();
		for (var report = server.reports.poll(); report != null; report = server.reports.poll())
			motivos.append(new JSONObject(report).getString("motivo")).append(' ');
		assertEquals("memoria_baixa outro nao_respondeu ", motivos.toString());
	}

	@Test
	public void traceKeepsUsefulLinesAndIsCut() throws Exception {
		store.edit().putLong("last_exit", 0).commit();
		// The records are split at \0, and only "Caused by: boom" and the long frame appear,
		// joined by a newline. The result is cut to 6000 characters: 16 for "Caused by: boom\n"
		// and the first 5984 of the 7003-character frame.
		var frames = "at " + "y".repeat(7000);
		addExit(ApplicationExitInfo.REASON_CRASH_NATIVE, 100, 1, "\0Caused by: boom\0plain noise\0at x\0" + frames + "\0");
		KlausReport.sendExits(app);
		var report = received();
		assertEquals("erro_nativo", report.getString("motivo"));
		var trace = report.getString("rastro");
		assertEquals(6000, trace.length());
		assertEquals("Caused by: boom\n" + frames.substring(0, 6000 - 16), trace);
		assertFalse(trace.contains("noise"));
	}
}
