/*
 * Hosts the native game client in a NativeActivity and exposes Android services to it through
 * public methods (openUrl, showKeyboard, vibrate, the clipboard accessors, keyToChar), while typed
 * text goes back through nativeOnText. Before NativeActivity starts the native code, onCreate
 * writes a hashed device id and a UI height into the app's external files directory. It then shows
 * a full-screen loading dialog that closes when the game opens LOADED_URL or after two minutes.
 * openUrl routes game URLs: alerts become notifications only while the activity is in the
 * background, microphone URLs drive the permission flow, and other URLs open as view intents.
 * onResume and notifyAlert share alertId under the activity's lock.
 */
package com.calrerex.mobile.client;

import android.Manifest;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Locale;

public class KlausActivity extends NativeActivity {

	static {
		// Loads libklausclient once, when the class is initialised, so nativeOnText is bound
		// before any key event can call it.
		System.loadLibrary("klausclient");
	}

	/**
	 * Base text of the loading label; animateLoadingText appends exactly three dots or spaces to
	 * it, so its length never changes.
	 */
	private static final String LOADING_TEXT = "Carregando";
	/**
	 * Interval between steps of the loading dots; animateLoadingText reposts itself with this
	 * delay.
	 */
	private static final int LOADING_DOTS_MS = 400;
	/**
	 * Delay between receiving LOADED_URL and closing the loading dialog.
	 */
	private static final int LOADING_HIDE_DELAY_MS = 400;
	// Fecha a tela de carregamento mesmo se o jogo nunca avisar que terminou.
	private static final int LOADING_TIMEOUT_MS = 120000;
	// URL aberta pelo jogo quando terminou de carregar.
	static final String LOADED_URL = "klaus://carregado";
	// Aviso do jogo: vira notificação quando o app está em segundo plano.
	static final String ALERT_URL = "klaus://aviso";
	/**
	 * Explicit microphone request: openUrl matches it exactly and passes gesture=true, which may
	 * show a toast and open the app settings.
	 */
	static final String MICROPHONE_URL = "klaus://microfone";
	/**
	 * Automatic microphone request: matched exactly and passed as gesture=false, so after the
	 * first permission prompt it does nothing more.
	 */
	static final String MICROPHONE_AUTO_URL = "klaus://microfone-auto";
	/**
	 * Shown as a long toast each time an explicit request finds the permission still denied.
	 */
	static final String MICROPHONE_DENIED_TEXT = "Voz: permita o Microfone nas permissões do app para falar.";

	/**
	 * Fetched once in onCreate; the clipboard methods return early or yield an empty string while
	 * it is null.
	 */
	private ClipboardManager clipboard;
	/**
	 * Non-null only while the loading dialog exists; hideLoading nulls it, which makes later hides
	 * no-ops and stops the dot animation.
	 */
	private Dialog loading;
	private TextView loadingText;
	/**
	 * Number of dots shown, cycling 0 to 3.
	 */
	private int loadingDots;
	/**
	 * Set on the first microphone request, so the system permission prompt is requested at most
	 * once per activity instance.
	 */
	private boolean microphoneAsked;
	/**
	 * Set when the app-details settings screen has been launched, limiting that to one launch per
	 * instance.
	 */
	private boolean microphoneSettingsOpened;
	// Lido fora da thread de UI: o flag é volátil para a mudança ser vista imediatamente.
	private static volatile boolean inFront;
	// Até 50 alertas (IDs 100..149); acima disso reusa o último. A thread do jogo e a de UI o
	// usam só com o lock da activity.
	private int alertId = 100;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Both files are written before super.onCreate, where NativeActivity loads and starts the
		// native code, so they exist before any native code runs.
		writeDeviceId();
		writeUiHeight();
		super.onCreate(savedInstanceState);

		// Keeps the display on while the game window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
		hideSystemBars();
		// The loading dialog covers the native surface right away; hideLoading removes it on
		// LOADED_URL or after LOADING_TIMEOUT_MS.
		showLoading();
		// Creates the notification channels and starts the foreground service; failures there are
		// swallowed, so the game still runs without it.
		KlausGameService.start(this);
		KlausReport.sendExits(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the cancel loop, so an alert arriving from the game thread from now on is
		// dropped instead of posted.
		inFront = true;
		// Cancels every ID handed out since the last resume. notifyAlert never goes past 149, so
		// alertId is at most 150 and this loop covers all of them.
		var manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// Same lock as notifyAlert, so no alert can take an ID between the loop and the reset.
		synchronized (this) {
			if (manager != null) {
				// Ao voltar ao app, cancela todos os alertas já emitidos.
				for (int id = 100; id < alertId; id++)
					manager.cancel(id);
			}
			// Resetting to 100 lets the next background period reuse IDs 100..149 from the start.
			alertId = 100;
		}
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so alerts arriving from then on become notifications.
		inFront = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Encerra o serviço de foreground junto com a tela do jogo.
		stopService(new Intent(this, KlausGameService.class));
		super.onDestroy();
	}

	// Chamado direto da thread do jogo, sem passar pela thread de UI.
	private synchronized void notifyAlert(Uri uri) {
		if (inFront) return; // só notifica com o app em segundo plano
		var title = uri.getQueryParameter("titulo");
		var text = uri.getQueryParameter("texto");
		var notification = new Notification.Builder(this, KlausGameService.CHANNEL_ALERTS)
			.setSmallIcon(KlausGameService.icon(this))
			.setContentTitle(title != null ? title : "ObscurityMt2")
			.setContentText(text != null ? text : "")
			.setStyle(new Notification.BigTextStyle().bigText(text != null ? text : ""))
			.setContentIntent(KlausGameService.openGame(this))
			.setAutoCancel(true)
			.build();
		var manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		if (manager != null) {
			// IDs run 100, 101, ... 149 and alertId ends at 150; from the 51st alert on, each one
			// reuses 149 and replaces the previous notification with that ID until onResume resets
			// the counter.
			var id = alertId < 100 + 50 ? alertId++ : 100 + 49;
			manager.notify(id, notification);
		}
	}

	private void showLoading() {
		var density = getResources().getDisplayMetrics().density;
		// The longer screen side, so sizes come out the same whichever way the display reports its
		// orientation; on a 2400x1080 display the content column is 1536 px wide and the logo 1008
		// px.
		var screenWidth = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		var screen = new FrameLayout(this);
		screen.setBackgroundColor(Color.rgb(17, 12, 12));

		var background = new ImageView(this);
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// setImage leaves the view empty when the drawable does not exist, so the dark background
		// color shows instead.
		setImage(background, "updater_background");
		screen.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		var content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		// Pixel sizes are dp values times density, e.g. 40 dp at density 2.75 gives 110 px.
		content.setPadding((int) (40 * density), (int) (16 * density), (int) (24 * density), (int) (16 * density));
		screen.addView(content, new FrameLayout.LayoutParams((int) (screenWidth * 0.64f), ViewGroup.LayoutParams.MATCH_PARENT));

		var logo = new ImageView(this);
		logo.setAdjustViewBounds(true);
		// The logo is added only when its drawable exists, so a missing image just drops it from
		// the column.
		if (setImage(logo, "updater_logo"))
			content.addView(logo, new LinearLayout.LayoutParams((int) (screenWidth * 0.42f), ViewGroup.LayoutParams.WRAP_CONTENT));

		var progress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		progress.setIndeterminate(true);
		progress.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(228, 197, 153)));
		var progressParams = new LinearLayout.LayoutParams((int) (52 * density), (int) (52 * density));
		progressParams.topMargin = (int) (22 * density);
		content.addView(progress, progressParams);

		var status = new TextView(this);
		status.setText(LOADING_TEXT + "   ");
		status.setTextSize(22);
		status.setTypeface(Typeface.DEFAULT_BOLD);
		status.setTextColor(Color.rgb(246, 223, 166));
		status.setShadowLayer(4 * density, 0, 0, Color.BLACK);
		status.setPadding(0, (int) (12 * density), 0, 0);
		status.setGravity(Gravity.CENTER);
		// Ocupa a largura toda para o texto ficar centralizado enquanto os pontos mudam.
		content.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		loadingText = status;
		loadingDots = 0;
		// Starts the dot animation; the label is first rewritten LOADING_DOTS_MS later.
		status.postDelayed(animateLoadingText, LOADING_DOTS_MS);

		// A non-cancelable dialog, so the back key cannot dismiss it before the game has loaded.
		loading = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		loading.setCancelable(false);
		loading.setContentView(screen);
		var window = loading.getWindow();
		if (window != null) {
			// FLAG_NOT_FOCUSABLE keeps input focus out of the dialog window, and the UI flags
			// repeat the activity's immersive mode for it.
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		loading.show();
		// Fallback close; if LOADED_URL already closed the dialog, hideLoading returns at its null
		// check.
		screen.postDelayed(this::hideLoading, LOADING_TIMEOUT_MS);
	}

	private void hideLoading() {
		if (loading == null) return;
		// Removing the pending tick stops the animation; the nulled fields also stop any tick
		// already queued.
		if (loadingText != null) loadingText.removeCallbacks(animateLoadingText);
		loadingText = null;
		if (loading.isShowing()) loading.dismiss();
		loading = null;
	}

	// Troca "Carregando   " -> "Carregando.  " -> "Carregando.. " ->
	// "Carregando..." mantendo o mesmo comprimento de texto.
	private final Runnable animateLoadingText = new Runnable() {
		@Override
		public void run() {
			// Exits without reposting once hideLoading has run, ending the cycle.
			if (loading == null || loadingText == null) return;
			// Cycles 1, 2, 3, 0: loadingDots starts at 0, so the first tick shows one dot.
			loadingDots = (loadingDots + 1) % 4;
			var text = new StringBuilder(LOADING_TEXT);
			for (int i = 0; i < 3; i++) text.append(i < loadingDots ? '.' : ' ');
			loadingText.setText(text);
			loadingText.postDelayed(this, LOADING_DOTS_MS);
		}
	};

	// true = pedido explícito (klaus://microfone); false = pedido automático.
	// Abre os Ajustes do app só no pedido explícito com permissão negada.
	private void requestMicrophone(boolean gesture) {
		// Returns at once when RECORD_AUDIO is already granted, for either kind of request.
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return;
		// Example: an automatic request first shows the system prompt; a later explicit request
		// after a denial skips it, shows the toast and opens settings once; further explicit
		// requests only show the toast.
		if (!microphoneAsked) {
			microphoneAsked = true;
			// Any later call rechecks the permission directly rather than relying on this prompt's
			// answer.
			requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
			return;
		}
		if (!gesture) return;
		Toast.makeText(this, MICROPHONE_DENIED_TEXT, Toast.LENGTH_LONG).show();
		if (microphoneSettingsOpened) return;
		microphoneSettingsOpened = true;
		try {
			// Opens this app's details page in system settings; a launch failure is ignored.
			startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getPackageName())));
		} catch (Exception ignored) {}
	}

	private boolean setImage(ImageView view, String name) {
		// getIdentifier returns 0 when no drawable has this name, reported as false.
		var id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id == 0) return false;
		view.setImageResource(id);
		return true;
	}

	private void writeDeviceId() {
		try {
			var androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// The id written is a hash of ANDROID_ID with a fixed prefix, not the raw value that
			// getCynexDeviceId returns.
			var digest = MessageDigest.getInstance("SHA-256").digest(("klaus-mobile:" + androidId).getBytes("UTF-8"));
			var deviceId = new StringBuilder("MB");
			// Formats the first five digest bytes as two uppercase hex digits each, e.g. bytes
			// 0x0A,0xFF,0x31,0x00,0x7C give MB-0A-FF-31-00-7C; & 0xFF turns each signed byte into
			// 0..255.
			for (int i = 0; i < 5; i++) deviceId.append(String.format(Locale.ROOT, "-%02X", digest[i] & 0xFF));
			// Rewritten on each launch; any failure along the way is ignored.
			var file = new File(getExternalFilesDir(null), "klaus-device-id");
			try (FileOutputStream stream = new FileOutputStream(file)) {
				stream.write(deviceId.toString().getBytes("US-ASCII"));
			}
		} catch (Exception ignored) {}
	}

	// Grava a altura de UI definida nos recursos para o jogo ler.
	private void writeUiHeight() {
		try {
			var file = new File(getExternalFilesDir(null), "klaus-ui-height");
			try (FileOutputStream stream = new FileOutputStream(file)) {
				// The string resource named ui_height is written as ASCII bytes; if it is missing,
				// getString throws and the exception is ignored.
				stream.write(getString(getResources().getIdentifier("ui_height", "string", getPackageName())).getBytes("US-ASCII"));
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Immersive flags are reapplied on every focus gain, e.g. after returning from another
		// activity.
		if (hasFocus) hideSystemBars();
	}

	private void hideSystemBars() {
		// LAYOUT_FULLSCREEN and LAYOUT_HIDE_NAVIGATION let the native surface draw under the bar
		// areas, and LAYOUT_STABLE keeps the layout size fixed as the bars come and go.
		this.getWindow()
			.getDecorView()
			.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	// Repassa o texto digitado ao nativo: ACTION_MULTIPLE traz texto composto e
	// cada tecla pressionada envia também o seu caractere.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Committed text arrives as one ACTION_MULTIPLE event with KEYCODE_UNKNOWN; it is consumed
		// here and never reaches super.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
			var text = event.getCharacters();
			if (text != null) nativeOnText(text);
			return true;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// getUnicodeChar returns 0 for non-printing keys and sets the sign bit for dead keys,
			// so code >= 32 passes only printable characters, e.g. Shift+A gives 65 and sends "A".
			int code = event.getUnicodeChar(event.getMetaState());
			if (code >= 32) nativeOnText(new String(Character.toChars(code)));
		}
		// Every other key, including one whose character was just sent, still goes to
		// NativeActivity as a key event.
		return super.dispatchKeyEvent(event);
	}

	public int keyToChar(final int deviceId, final int keyCode, final int metaState) {
		try {
			// KeyCharacterMap.load throws for an unknown device id; that and any other failure
			// yield 0, the same value get returns for keys with no character.
			var map = KeyCharacterMap.load(deviceId);
			return map.get(keyCode, metaState);
		} catch (final Exception ignored) {
			return 0;
		}
	}

	public void vibrate(final int duration) {
		var vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		if (vibrator == null || !vibrator.hasVibrator()) return;
		// duration is in milliseconds and must be positive, since createOneShot rejects zero or
		// less.
		vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
	}

	public void openUrl(final String url) {
		// Avisos e relatórios são tratados na própria thread chamadora; o resto vai para a UI.
		if (url != null && url.startsWith(ALERT_URL)) {
			notifyAlert(Uri.parse(url));
			return;
		}
		if (url != null && url.startsWith(KlausReport.URL_PREFIX)) {
			KlausReport.sendFromGame(getApplicationContext(), url);
			return;
		}
		runOnUiThread(() -> {
			// Exact match only; LOADED_URL with anything appended falls through to the view
			// intent.
			if (LOADED_URL.equals(url)) {
				// Fecha a tela de carregamento com um pequeno atraso.
				getWindow().getDecorView().postDelayed(this::hideLoading, LOADING_HIDE_DELAY_MS);
				return;
			}
			if (MICROPHONE_URL.equals(url) || MICROPHONE_AUTO_URL.equals(url)) {
				requestMicrophone(MICROPHONE_URL.equals(url));
				return;
			}
			// Any other URL, including a null one, is handed to ACTION_VIEW; parse or launch
			// failures, such as no matching app, are ignored.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception ignored) {}
		});
	}

	private static final int KEYBOARD_OPEN_DELAY_MS = 150;
	/**
	 * SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
	 */
	private final Runnable openKeyboard = () -> {
		var manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (manager != null) manager.showSoftInput(getWindow().getDecorView(), InputMethodManager.SHOW_FORCED);
	};

	public void showKeyboard(final boolean show) {
		runOnUiThread(() -> {
			// Adia a abertura do teclado; um novo pedido cancela a abertura ainda pendente.
			var view = getWindow().getDecorView();
			view.removeCallbacks(openKeyboard);
			if (show) {
				// Example: show then hide within 150 ms removes the pending open, so the keyboard
				// never appears.
				view.postDelayed(openKeyboard, KEYBOARD_OPEN_DELAY_MS);
			} else {
				var manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
	}

	public void setClipboard(final String text) {
		// Runs on the UI thread, so the copy lands shortly after this method returns.
		runOnUiThread(() -> {
			if (clipboard == null) return;
			var clip = ClipData.newPlainText("cynex", text);
			clipboard.setPrimaryClip(clip);
		});
	}

	public String getClipboard() {
		// Reads on the calling thread, unlike setClipboard, and returns an empty string when there
		// is no clip, no item or no text.
		if (clipboard == null || !clipboard.hasPrimaryClip()) return "";
		var clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) return "";
		// coerceToText turns URI and intent items into text as well as returning plain text items.
		CharSequence text = clip.getItemAt(0).coerceToText(this);
		return text != null ? text.toString() : "";
	}

	// ANDROID_ID do aparelho, ou vazio se indisponível.
	public String getCynexDeviceId() {
		var value = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		return value != null ? value : "";
	}

	public void showMessage(final String title, final String message) {
		runOnUiThread(() -> {
			// title must not be null; an empty title shows only the message, otherwise e.g. "Erro"
			// and "falha" become "Erro: falha".
			var text = title.isEmpty() ? message : (title + ": " + message);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		});
	}

	/**
	 * Implemented in libklausclient; called from dispatchKeyEvent on the UI thread with one
	 * character or a committed string.
	 */
	private static native void nativeOnText(String text);

}
