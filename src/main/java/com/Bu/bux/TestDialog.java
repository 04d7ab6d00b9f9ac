/*
 * Drives a hidden WebView against the gateway address to send one message. It loads the page and
 * reads its HTML back through a JavaScript bridge. It takes a token from a rotate_token.aspx link,
 * downloads and shows that token image, then posts the message fields and the user's typed text to
 * sendsms.aspx. The field zadanie tells the bridge which page it is reading: 0 for the start page,
 * which triggers the image download, and 1 for the send reply, which shows an alert and closes the
 * dialog. The arguments Bundle must hold _do, _od and _wiad before onCreateView runs.
 */
package com.Bu.bux;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class TestDialog extends DialogFragment {
	/**
	 * Must be set before each load or post, because processHTML branches on it when that page
	 * finishes.
	 */
	int zadanie = 0;
	Button _button;
	Button _rToken;
	TextView _test;
	WebView _webView;
	ImageView _image;
	String _do, _od, _wiad;
	/**
	 * Stays null when the page has no rotate_token link; pokazObrazek then fails early and reports
	 * bladT.
	 */
	String token = null;
	/**
	 * pic2 is the scaled placeholder, shown whenever pic1 is null.
	 */
	Bitmap pic2, pic1;
	Button _wroc;
	EditText _haslo;
	int height;
	int width;
	/**
	 * Set to 1 or 3 by processHTML. If neither marker is found, it keeps its previous value.
	 */
	int rezultat;
	String _html;
	// the SMS gateway's address, from the setting "adres"
	String adres;
	ProgressBar _pb, _pb2;

	/**
	 * The bridge object is exposed to page JavaScript as HTMLOUT. Its method runs on a WebView
	 * thread rather than the UI thread, which is why the alert is posted through runOnUiThread.
	 */
	class MyJavaScriptInterface {
		@JavascriptInterface
		public void processHTML(String strona) {
			if (zadanie == 0) {
				int i = strona.indexOf("rotate_token.aspx?");
				int j = strona.indexOf("\"", i);
				// The offset i + 24 skips the 18-character marker plus six more characters, so the
				// token runs from there to the next double quote. If i is -1, token becomes null
				// and substring is never called.
				token = i == -1 ? null : strona.substring(i + 24, j);
				// The task starts even without a token.
				new pokazObrazek().execute(6, 6);
			}
			if (zadanie == 1) {
				String komunikat = "";
				int i1 = strona.indexOf(">Podano");
				if (i1 != -1) {
					rezultat = 1;
					komunikat = getResources().getString(
							R.string.zlyToken);
				}
				// This check runs after the first one, so a page holding both markers ends with
				// rezultat 3 and the zlyNumer text. With neither marker, the alert message is
				// empty.
				i1 = strona.indexOf("zwyk\u0142y");
				if (i1 != -1) {
					rezultat = 3;
					komunikat = getResources().getString(
							R.string.zlyNumer);
				}
				final String wynik = komunikat;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(getActivity())
								.setTitle(
										getResources().getString(
												R.string.odpowiedz))
								.setMessage(wynik)
								.setNeutralButton(
										getResources().getString(
												R.string.wroc),
										null)
								.show();
						// The token dialog closes after every send reply, whatever the result.
						getDialog().dismiss();
					}
				});
			}

		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TestDialog() {
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getDialog().setTitle(getResources().getString(R.string.tokTitle));
		View dialog = inflater.inflate(R.layout.dialog_fragment, container);
		_test = (TextView) dialog.findViewById(R.id.textView10);
		// The WebView is never added to the layout, so it stays invisible and only fetches pages.
		_webView = new WebView(getActivity().getBaseContext());
		_image = (ImageView) dialog.findViewById(R.id.tokenG);
		_button = (Button) dialog.findViewById(R.id.tbutton);
		_rToken = (Button) dialog.findViewById(R.id.rToken);
		_pb = (ProgressBar) dialog.findViewById(R.id.progressBar1);
		_pb2 = (ProgressBar) dialog.findViewById(R.id.progressBar2);
		_wroc = (Button) dialog.findViewById(R.id.buttonW);
		_haslo = (EditText) dialog.findViewById(R.id.editText10);
		Bundle args = getArguments();
		_do = args.getString("_do");
		_od = args.getString("_od");
		_wiad = args.getString("_wiad");
		adres = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("adres", "https://sms.orange.pl");
		_test.setText(getResources().getString(R.string.zTokena));
		AdView mAdView2 = (AdView) dialog.findViewById(R.id.adView1);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView2.loadAd(adRequest);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;
		// scale the 284x80 placeholder image to the screen width minus margin
		float tmp1 = width - 20;
		float tmp2 = 284;
		float tmp3 = tmp1 / tmp2;
		// Example: width 720 gives 700 / 284 ≈ 2.465, and 2.465 × 80 truncates to a height of 197.
		int newHeight = (int) (tmp3 * 80);
		pic2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.aztecatari);
		pic2 = Bitmap.createScaledBitmap(pic2, width - 20, newHeight, true);
		_image.setImageBitmap(pic2);

		doButtons();
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.addJavascriptInterface(new MyJavaScriptInterface(),
				"HTMLOUT");
		// Images are not loaded here because pokazObrazek fetches the token image itself.
		_webView.getSettings().setLoadsImagesAutomatically(false);
		_webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// This fires after both the start load and the send post. The injected URL passes
				// the whole html element's markup to processHTML, and zadanie decides how it is
				// handled.
				if (progress == 100) {
					_test.setText(getResources().getString(
							R.string.zTokena1));
					_webView.loadUrl("javascript:HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				} else {
					_pb2.setProgress(progress);
				}
			}
		});
		zadanie = 0;
		_pb2.setVisibility(View.VISIBLE);
		_pb2.setIndeterminate(false);
		_pb2.setMax(100);
		_webView.loadUrl(adres);

		return dialog;
	}

	void doButtons() {
		_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty entry only shows a toast, and nothing is posted.
				if (_haslo.getText().toString().length() == 0) {
					Toast toast = Toast.makeText(
							getActivity().getBaseContext(),
							getResources().getString(
									R.string.err5),
							Toast.LENGTH_SHORT);
					toast.show();
				} else {
					zadanie = 1;
					// The values are URL-encoded. The send reply comes back
					// through the same WebView and is parsed with zadanie set to 1.
					String poststring = "token=" + token + "&RECIPIENT=" + Uri.encode(_do)
							+ "&RecipientValue=" + Uri.encode(_do)
							+ "&RecipientType=0&SENDER=" + Uri.encode(_od)
							+ "&SHORT_MESSAGE=" + Uri.encode(_wiad) + "&pass="
							+ Uri.encode(_haslo.getText().toString())
							+ "&Send.x=2&Send.y=2";
					// Both buttons stay disabled while the post is in flight, and the reply
					// handler then dismisses the dialog.
					_button.setEnabled(false);
					_rToken.setEnabled(false);
					_test.setText(getResources().getString(
							R.string.checkT));
					_pb.setVisibility(View.VISIBLE);
					_webView.postUrl(adres + "/sendsms.aspx",
							EncodingUtils.getBytes(poststring, "UTF-8"));
				}

			}

		});
		// The cast requires the host activity to be MainActivity, otherwise a ClassCastException
		// is thrown.
		_wroc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).rezultat = 0;
				getDialog().dismiss();
			}

		});
		// Starts the token step again: zadanie goes back to 0, the placeholder is restored, and
		// sending is disabled until onPostExecute enables it for a new image.
		_rToken.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rToken.setEnabled(false);
				zadanie = 0;
				_pb.setVisibility(View.VISIBLE);
				_test.setText(getResources().getString(
						R.string.zTokena));
				_image.setImageBitmap(pic2);
				_webView.loadUrl(adres);
				_button.setEnabled(false);

			}

		});
	}

	/**
	 * Downloads the token image off the UI thread into pic1, leaving it null on any IOException.
	 * onPostExecute then updates the views on the UI thread.
	 */
	protected class pokazObrazek extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			int byteWritten = 0;
			int count;
			try {
				if (token == null)
					throw new IOException("no token on the page");
				URL url = new URL(
						adres + "/rotate_token.aspx?token="
								+ token);
				URLConnection conn = url.openConnection();
				conn.connect();
				// getting file length
				int lenghtOfFile = conn.getContentLength();

				// A length of 0 jumps the bar to 100. An unknown length of -1 skips the per-chunk
				// updates below.
				if (lenghtOfFile == 0) {
					publishProgress(100);
				}

				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(4096);
				byte[] data = new byte[4096];
				while ((count = bis.read(data, 0, 4096)) > 0) {
					if (this.isCancelled()) {
						return null;
					}
					byteWritten += count;
					if (lenghtOfFile > 0)
						publishProgress(byteWritten * 100 / lenghtOfFile);
					baf.append(data, 0, count);
					Log.i("przeczytalem " + count + "bajtow");
				}
				// byteWritten bounds the decode because the buffer's backing array can be larger
				// than the data read.
				pic1 = BitmapFactory.decodeByteArray(baf.buffer(), 0,
						byteWritten);
				// A response that is not an image becomes an IOException, so it ends up in the
				// same failure path.
				if (pic1 == null)
					throw new IOException("not an image");
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getActivity().getWindowManager()
						.getDefaultDisplay().getMetrics(displaymetrics);
				height = displaymetrics.heightPixels;
				width = displaymetrics.widthPixels;
				// scale the token image to the screen width minus margin
				float tmp1 = width - 20;
				float tmp2 = pic1.getWidth();
				float tmp3 = tmp1 / tmp2;
				// Example: width 720 with a 200×100 image gives 700 / 200 = 3.5, so the new height
				// is 350.
				int newHeight = (int) (tmp3 * pic1.getHeight());
				pic1 = Bitmap.createScaledBitmap(pic1, width - 20, newHeight,
						true);

			} catch (IOException e1) {
				e1.printStackTrace();
				// Clearing pic1 makes onPostExecute show the placeholder and the bladT text.
				pic1 = null;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			_pb2.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			_test.setText(getResources().getString(
					pic1 == null ? R.string.bladT : R.string.wToken));
			_image.setImageBitmap(pic1 == null ? pic2 : pic1);
			_image.setVisibility(ImageView.VISIBLE);
			_pb.setVisibility(View.INVISIBLE);
			// Sending is allowed only when a token image actually arrived.
			_button.setEnabled(pic1 != null);
			_rToken.setEnabled(true);
			_image.setEnabled(true);
			_pb2.setVisibility(View.INVISIBLE);
		}
	}
}
