/*
 * Collects the recipient, sender and message from three text fields when the send button is
 * tapped, and shows a TestDialog that receives them as arguments.
 */
package com.Bu.bux;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

public class MainActivity extends FragmentActivity {
	int rezultat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	// the send button's android:onClick
	public void wyslij(View v) {
		Bundle args = new Bundle();
		args.putString("_do", tekst(R.id.numer));
		args.putString("_od", tekst(R.id.nadawca));
		args.putString("_wiad", tekst(R.id.wiadomosc));
		TestDialog dialog = new TestDialog();
		dialog.setArguments(args);
		// The tests find the dialog by the tag "token", so changing this tag breaks
		// TestDialogTest.open.
		dialog.show(getSupportFragmentManager(), "token");
	}

	String tekst(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}
}
