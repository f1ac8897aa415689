/*
 * Collects device details and sends JSON reports to a server address taken from a string resource.
 * Reports arrive either from the game through a reserved URL (sendFromGame) or from process exits
 * that the system recorded (sendExits). Every report ends in post, which attaches the device
 * object under "aparelho" and writes the JSON as an HTTP POST. send and sendExits do this work on
 * a new thread. sendExits keeps the newest exit timestamp in shared preferences so that later runs
 * skip exits already seen. Exceptions are swallowed throughout, so a failure gives a partial
 * report or none.
 */
package com.calrerex.mobile.client;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/** Relatórios de falha e desempenho do cliente enviados ao servidor. */
final class KlausReport {
	static final String URL_PREFIX = "klaus://relatorio";
	private static final String PREFS = "klaus-report";
	/**
	 * Preference key holding the newest exit timestamp seen so far; absent reads as -1.
	 */
	private static final String LAST_EXIT = "last_exit";
	/**
	 * Upper limit on exit reports sent in one run of sendExits.
	 */
	private static final int MAX_EXITS = 3;
	/**
	 * Character limit for the reduced trace text.
	 */
	private static final int MAX_TRACE = 6000;

	private KlausReport() {
	}

	static String endpoint(Context context) {
		int id = context.getResources().getIdentifier("patch_server", "string",
				context.getPackageName());
		String base = id != 0 ? context.getString(id) : "http://patch-server.example/";
		return (base.endsWith("/") ? base : base + "/") + "mobile/relatorio.php";
	}

	/**
	 * Coleta dados do aparelho; se algum dado falhar, os seguintes ficam de
	 * fora do resultado.
	 */
	static JSONObject device(Context context) {
		JSONObject info = new JSONObject();
		try {
			info.put("fabricante", Build.MANUFACTURER);
			info.put("modelo", Build.MODEL);
			info.put("aparelho", Build.DEVICE);
			// The SOC fields exist only from API 31, so older systems report Build.HARDWARE
			// instead.
			String chip = Build.VERSION.SDK_INT >= 31
					? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
					: Build.HARDWARE;
			info.put("chip", chip);
			info.put("android", Build.VERSION.RELEASE);
			info.put("sdk", Build.VERSION.SDK_INT);
			// An empty string is stored when no ABI is listed.
			info.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
			ActivityManager activityManager = (ActivityManager)
					context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memory);
			// Shifting right by 20 turns bytes into MiB, e.g. 4294967296 >> 20 = 4096.
			info.put("ram_mb", memory.totalMem >> 20);
			info.put("ram_livre_mb", memory.availMem >> 20);
			info.put("memoria_baixa", memory.lowMemory);
			DisplayMetrics display = context.getResources().getDisplayMetrics();
			// The longer side is always written first, so a 1080 by 2400 display gives "2400x1080"
			// in either orientation.
			info.put("tela", Math.max(display.widthPixels, display.heightPixels)
					+ "x" + Math.min(display.widthPixels, display.heightPixels));
			PowerManager power = (PowerManager)
					context.getSystemService(Context.POWER_SERVICE);
			info.put("economia_bateria", power.isPowerSaveMode());
			if (Build.VERSION.SDK_INT >= 29)
				info.put("temperatura", power.getCurrentThermalStatus());
			info.put("app", context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName);
			// readText returns an empty string when the file cannot be read.
			info.put("id", readText(new File(context.getExternalFilesDir(null),
					"klaus-device-id"), 32));
		} catch (Exception ignored) {
		}
		return info;
	}

	/** Recebe um relatório montado pelo jogo pela URL reservada. */
	static void sendFromGame(Context context, String url) {
		try {
			// The report JSON travels in the "dados" query parameter; without it nothing is sent.
			String data = Uri.parse(url).getQueryParameter("dados");
			if (data == null)
				return;
			JSONObject report = new JSONObject(data);
			// Keeps any "tipo" the game supplied and otherwise sets "desempenho".
			report.put("tipo", report.optString("tipo", "desempenho"));
			send(context, report);
		} catch (Exception ignored) {
		}
	}

	/** Envia os fechamentos do processo registrados pelo sistema desde a última verificação. */
	static void sendExits(final Context context) {
		// getHistoricalProcessExitReasons requires API 30, so older systems send nothing.
		if (Build.VERSION.SDK_INT < 30)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SharedPreferences store = context.getSharedPreferences(PREFS,
							Context.MODE_PRIVATE);
					long previous = store.getLong(LAST_EXIT, -1);
					ActivityManager manager = (ActivityManager)
							context.getSystemService(Context.ACTIVITY_SERVICE);
					List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(
							context.getPackageName(), 0, 10);
					long newest = previous;
					int sent = 0;
					for (ApplicationExitInfo exit : exits) {
						// newest advances even for exits that are skipped, so they are not
						// considered again on the next run.
						newest = Math.max(newest, exit.getTimestamp());
						// On the first run (previous is -1) no exit is sent, and only the baseline
						// timestamp is stored.
						if (previous < 0 || exit.getTimestamp() <= previous
								|| sent >= MAX_EXITS || !worthReporting(exit))
							continue;
						JSONObject report = new JSONObject();
						report.put("tipo", "fechamento");
						report.put("motivo", reasonName(exit.getReason()));
						report.put("descricao", exit.getDescription());
						report.put("quando", exit.getTimestamp());
						// getPss is in KiB, so the shift by 10 gives MiB.
						report.put("memoria_pss_mb", exit.getPss() >> 10);
						report.put("importancia", exit.getImportance());
						String trace = trace(exit);
						if (trace.length() > 0)
							report.put("rastro", trace);
						post(context, report);
						sent++;
					}
					// Clamping to 0 means a first run with no exits stores 0 instead of -1, so the
					// next run reports every exit it finds.
					store.edit().putLong(LAST_EXIT, Math.max(newest, 0L)).apply();
				} catch (Exception ignored) {
				}
			}
		}).start();
	}

	/**
	 * Exits with reason REASON_OTHER count only at foreground-service importance or above. Lower
	 * importance values mean a more visible process.
	 */
	private static boolean worthReporting(ApplicationExitInfo exit) {
		switch (exit.getReason()) {
		case ApplicationExitInfo.REASON_ANR:
		case ApplicationExitInfo.REASON_CRASH:
		case ApplicationExitInfo.REASON_CRASH_NATIVE:
		case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
		case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
		case ApplicationExitInfo.REASON_LOW_MEMORY:
		case ApplicationExitInfo.REASON_SIGNALED:
		case ApplicationExitInfo.REASON_UNKNOWN:
			return true;
		case ApplicationExitInfo.REASON_OTHER:
			return exit.getImportance() <= ActivityManager.RunningAppProcessInfo
					.IMPORTANCE_FOREGROUND_SERVICE;
		default:
			return false;
		}
	}

	/**
	 * Codes that are not listed become "desconhecido_" followed by the number.
	 */
	private static String reasonName(int reason) {
		switch (reason) {
		case ApplicationExitInfo.REASON_ANR:
			return "nao_respondeu";
		case ApplicationExitInfo.REASON_CRASH:
			return "erro_java";
		case ApplicationExitInfo.REASON_CRASH_NATIVE:
			return "erro_nativo";
		case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
			return "uso_excessivo";
		case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
			return "falha_ao_iniciar";
		case ApplicationExitInfo.REASON_LOW_MEMORY:
			return "memoria_baixa";
		case ApplicationExitInfo.REASON_SIGNALED:
			return "sinal";
		case ApplicationExitInfo.REASON_OTHER:
			return "outro";
		default:
			return "desconhecido_" + reason;
		}
	}

	/**
	 * Reads up to 256 KiB of the trace and keeps printable runs of at least 6 bytes that contain a
	 * keyword. Each kept run is trimmed and ends with a newline.
	 */
	private static String trace(ApplicationExitInfo exit) {
		StringBuilder reduced = new StringBuilder();
		try {
			InputStream stream = exit.getTraceInputStream();
			if (stream == null)
				return "";
			try {
				byte[] all = new byte[256 * 1024];
				int size = 0;
				int read;
				while (size < all.length
						&& (read = stream.read(all, size, all.length - size)) > 0)
					size += read;
				StringBuilder line = new StringBuilder();
				// The extra pass at i == size feeds a 0 byte, which flushes the last run.
				for (int i = 0; i <= size && reduced.length() < MAX_TRACE; i++) {
					int b = i < size ? (all[i] & 0xff) : 0;
					// Printable ASCII, newline and tab extend the current run; any other byte ends
					// it.
					if (b >= 32 && b < 127 || b == '\n' || b == '\t') {
						line.append((char) b);
						continue;
					}
					if (line.length() >= 6) {
						String text = line.toString().trim();
						if (useful(text))
							reduced.append(text).append('\n');
					}
					line.setLength(0);
				}
			} finally {
				stream.close();
			}
		} catch (Exception ignored) {
		}
		// The last kept run can push past MAX_TRACE before the loop stops, so the result is cut.
		return reduced.length() > MAX_TRACE ? reduced.substring(0, MAX_TRACE)
				: reduced.toString();
	}

	/**
	 * Matches keywords without regard to case; "at " catches Java stack frame lines such as "at
	 * com.x.Y.run".
	 */
	private static boolean useful(String text) {
		String lower = text.toLowerCase();
		return lower.contains("abort") || lower.contains("assert")
				|| lower.contains("exception") || lower.contains(".cpp")
				|| lower.contains("klaus") || lower.contains("signal")
				|| lower.contains("fault") || lower.contains("at ")
				|| lower.contains("caused by") || lower.contains("cause:");
	}

	/**
	 * Posts on a new thread and does not wait or report the result.
	 */
	static void send(final Context context, final JSONObject report) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				post(context, report);
			}
		}).start();
	}

	private static void post(Context context, JSONObject report) {
		HttpURLConnection connection = null;
		try {
			// Device data is read at send time, so for exits it shows the current state, not the
			// state at the exit.
			report.put("aparelho", device(context));
			byte[] body = report.toString().getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(endpoint(context)).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/json; charset=utf-8");
			// A fixed length sends the body with a Content-Length header instead of chunked
			// encoding.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			// Reading the response code makes the request complete; the value itself is ignored.
			connection.getResponseCode();
		} catch (Exception ignored) {
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Reads 64-byte chunks until at least limit bytes or end of file, so with limit 32 one read
	 * can return up to 64 bytes. The result is decoded as ASCII and trimmed, and "" is returned on
	 * any error.
	 */
	private static String readText(File file, int limit) {
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[64];
				while (text.size() < limit) {
					int read = in.read(buffer);
					if (read <= 0)
						break;
					text.write(buffer, 0, read);
				}
				return text.toString("US-ASCII").trim();
			} finally {
				in.close();
			}
		} catch (Exception ignored) {
			return "";
		}
	}
}
