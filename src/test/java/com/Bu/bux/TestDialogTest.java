/*
 * Robolectric tests that tap MainActivity's send button, find the TestDialog it shows, and then do
 * the WebView's work by hand. They fetch the URL the dialog loaded or posted to over real HTTP
 * against a local SmsGateway, then pass the page to the dialog's HTMLOUT interface. Each test
 * opens with open, then usually token; everything that touches dialog needs open first. The main
 * looper is idled after each step so that work posted to the UI thread runs before the assertions
 * check the dialog's fields.
 */
package com.Bu.bux;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import gateway.SmsGateway;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// Drives MainActivity against the stand-in gateway; the tests do the WebView's part.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDialogTest.ShadowPostingWebView.class)
public class TestDialogTest {
	/**
	 * This replaces WebView.postUrl so a post is only recorded, letting send check the URL and
	 * body and then replay them itself through hand.
	 */
	@Implements(WebView.class)
	public static class ShadowPostingWebView extends ShadowWebView {
		/**
		 * These stay null until the dialog posts, which emptyCodeSendsNothing relies on.
		 */
		String postedUrl;
		byte[] postedData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = data;
		}
	}

	SmsGateway gateway;
	MainActivity activity;
	TestDialog dialog;
	Dialog shown;

	@Before
	public void start() throws Exception {
		// Each test gets a fresh server on a port the system picks, so its address differs from
		// test to test.
		gateway = new SmsGateway();
		// Any AsyncTask runs at once on the thread that executes it, so background work finishes
		// within the call that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// commit writes the address synchronously, before any dialog is opened;
		// startOpensTokenDialog expects the dialog to load this address.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("adres", gateway.address()).commit();
	}

	@After
	public void stop() {
		// Stopping the server frees its port for the next test.
		gateway.stop();
	}

	/**
	 * The sender field is left empty; only the recipient and message are set.
	 */
	void open(String recipient) {
		((EditText) activity.findViewById(R.id.numer)).setText(recipient);
		((EditText) activity.findViewById(R.id.wiadomosc)).setText("Cześć & pa");
		activity.findViewById(R.id.wyslij).performClick();
		// Idling lets the fragment transaction started by show commit; without it,
		// findFragmentByTag returns null.
		shadowOf(getMainLooper()).idle();
		dialog = (TestDialog) activity.getSupportFragmentManager().findFragmentByTag("token");
		shown = dialog.getDialog();
	}

	ShadowPostingWebView web() {
		// This returns the recording shadow because of the @Config on the class.
		return Shadow.extract(dialog._webView);
	}

	// the WebView's part: loads url (posting data, if any) and hands the page to HTMLOUT
	void hand(String url, byte[] data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (data != null) {
			// With output enabled, HttpURLConnection sends a POST; with data null it stays a GET.
			c.setDoOutput(true);
			c.getOutputStream().write(data);
		}
		read(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	// the page reaches HTMLOUT on the WebView's bridge thread
	void read(String page) throws InterruptedException {
		// The chrome client is told that loading reached 100 before the page is handed over.
		web().getWebChromeClient().onProgressChanged(dialog._webView, 100);
		// processHTML runs on a separate thread, and join waits for it to return before any
		// assertion.
		Thread bridge = new Thread(() -> ((TestDialog.MyJavaScriptInterface) web()
				.getJavascriptInterface("HTMLOUT")).processHTML(page));
		bridge.start();
		bridge.join();
	}

	void token() throws Exception {
		// The gateway's root page issues a new token and code, and holds an img tag pointing at
		// that token's image.
		hand(web().getLastLoadedUrl(), null);
		assertEquals(text(R.string.zTokena1), status());
		// This runs whatever processHTML posted back to the UI thread, such as showing the token
		// image.
		shadowOf(getMainLooper()).idle();
	}

	String text(int id) {
		return activity.getString(id);
	}

	String status() {
		return dialog._test.getText().toString();
	}

	Bitmap image() {
		return ((BitmapDrawable) dialog._image.getDrawable()).getBitmap();
	}

	void assertNoToken() {
		shadowOf(getMainLooper()).idle();
		assertEquals(text(R.string.bladT), status());
		assertFalse(dialog._button.isEnabled());
	}

	void assertButtons(boolean enabled) {
		assertEquals(enabled, dialog._button.isEnabled());
		assertEquals(enabled, dialog._rToken.isEnabled());
	}

	@Test
	public void startOpensTokenDialog() {
		open("600100200");
		assertTrue(shown.isShowing());
		assertEquals(text(R.string.tokTitle), shadowOf(shown).getTitle());
		assertEquals(text(R.string.zTokena), status());
		// The test expects a 300x84 placeholder before any token image arrives.
		assertEquals(300, image().getWidth());
		assertEquals(84, image().getHeight());
		assertEquals(gateway.address(), web().getLastLoadedUrl());
	}

	@Test
	public void backClosesDialog() {
		open("600100200");
		// Setting rezultat to 2 first shows that the back button reset it to 0.
		activity.rezultat = 2;
		dialog._wroc.performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(0, activity.rezultat);
		assertFalse(shown.isShowing());
	}

	@Test
	public void emptyCodeSendsNothing() {
		open("600100200");
		// The code field _haslo is empty, so the test expects toast err5, both buttons still
		// enabled and nothing posted.
		dialog._button.performClick();
		assertEquals(text(R.string.err5), ShadowToast.getTextOfLatestToast());
		assertButtons(true);
		assertNull(web().postedUrl);
	}

	@Test
	public void tokenImageFromGatewayIsShown() throws Exception {
		open("600100200");
		token();
		// the stand-in's 120x40 image, scaled to 300 wide
		assertEquals(300, image().getWidth());
		// Scaling keeps the aspect ratio, so 40 × 300 / 120 = 100.
		assertEquals(100, image().getHeight());
		assertEquals(text(R.string.wToken), status());
		assertButtons(true);
	}

	@Test
	public void newTokenShowsPlaceholderAndAsksAgain() throws Exception {
		open("600100200");
		token();
		// A new token is expected to disable both buttons, bring back the 84-high placeholder and
		// reload the gateway address, which issues a fresh token.
		dialog._rToken.performClick();
		assertButtons(false);
		assertEquals(84, image().getHeight());
		assertEquals(text(R.string.zTokena), status());
		assertEquals(gateway.address(), web().getLastLoadedUrl());
	}

	@Test
	public void noTokenImageLetsAskForNewOne() throws Exception {
		open("600100200");
		read("<html><body>Przerwa techniczna</body></html>");
		assertNoToken();
		// an address that answers every request with its page, so the token image is no image
		dialog.adres += "/przerwa";
		// Turning invalid image data off makes BitmapFactory return null for the HTML bytes
		// instead of a fake bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		dialog._rToken.performClick();
		// The page still arrives, so token still sees zTokena1; only the image fails.
		token();
		assertNoToken();
	}

	@Test
	public void sendShowsGatewayReply() throws Exception {
		// Each call opens a new dialog. A correct code with a nine-digit number gives an empty
		// message, a wrong code gives zlyToken, and the five-digit "12345" gives zlyNumer.
		assertEquals("", send("600100200", true));
		assertEquals(text(R.string.zlyToken), send("600100200", false));
		assertEquals(text(R.string.zlyNumer), send("12345", true));
	}

	// sends with the right or a wrong code and returns the reply's message
	String send(String recipient, boolean rightCode) throws Exception {
		open(recipient);
		token();
		// Gateway codes have five digits (10000 to 99999), so appending "1" (for example "12345"
		// becomes "123451") can never match.
		String pass = gateway.code(dialog.token) + (rightCode ? "" : "1");
		dialog._haslo.setText(pass);
		dialog._button.performClick();
		assertButtons(false);
		assertEquals(text(R.string.checkT), status());
		assertEquals(gateway.address() + "/sendsms.aspx", web().postedUrl);
		// The & in the message must arrive as %26; otherwise the gateway's split on & would cut
		// the SHORT_MESSAGE field short.
		assertTrue(new String(web().postedData).contains("&SHORT_MESSAGE=Cze%C5%9B%C4%87%20%26%20pa&"));
		// This replays the recorded POST against the gateway. The gateway removes the token's code
		// on send, so each token serves only one send.
		hand(web().postedUrl, web().postedData);
		shadowOf(getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.odpowiedz), shadowOf(alert).getTitle());
		// The token dialog is expected to close once the reply alert appears.
		assertFalse(shown.isShowing());
		return shadowOf(alert).getMessage().toString();
	}
}
