/*
 * Launch screen: a stored pushalltoken sends the user straight to HomeActivity, otherwise the
 * sign-in layout is shown and its button opens the email activity.
 */
package com.zenvinex.pushall.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The launcher. Signed in (a pushalltoken is stored), it opens the home screen; otherwise it offers
 * the e-mail sign-in.
 */
public class FullscreenActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!AppPrefs.getPref("pushalltoken").isEmpty()) {
			startActivity(new Intent(this, HomeActivity.class));
			// finish and return keep the layout from being inflated and take this activity off the
			// back stack, so Back from home does not land here.
			finish();
			return;
		}

		setContentView(R.layout.activity_fullscreen);
		findViewById(R.id.email_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FullscreenActivity.this, email.class));
			}
		});
	}

}
