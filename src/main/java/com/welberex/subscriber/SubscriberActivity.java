/*
 * Shows a sign-up form and posts the name, e-mail and app name to a URL built from the app's
 * service.path property. The e-mail is checked on the UI thread. The request runs in an AsyncTask
 * behind a modal progress dialog, and onPostExecute swaps the form for the thank-you view or shows
 * an error alert. The back and thank buttons both just finish the activity.
 */
package com.welberex.subscriber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welberex.AppProperties;
import com.welberex.biglib.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Newsletter sign-up screen: a name and e-mail form whose request goes to the newsletter service at
 * the services address (welberexServicesHttp). Started with the extra "Application Name"; without it
 * the app name of the resources is used.
 */
public class SubscriberActivity extends Activity {
	private static final String LOG_TAG = "SubscriberActivity";
	private static final String SUBSCRIBE_PATH = "newsletter/subscribe";

	private String mAppName;
	private View mSubscribeLayout, mThankLayout;
	private EditText mName, mEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra's name contains a space; a caller that omits it gets the resource app name.
		mAppName = getIntent().getStringExtra("Application Name");
		if (mAppName == null)
			mAppName = getString(R.string.app_name);

		setContentView(R.layout.welberex_subscriber_layout_parent);
		ViewGroup newsletter = findViewById(R.id.NewsletterLayout);
		// The form is inflated into NewsletterLayout of the parent layout, so the view lookups
		// below only work after this step.
		getLayoutInflater().inflate(R.layout.welberex_subscriber_layout, newsletter);

		mSubscribeLayout = findViewById(R.id.welberex_subscriber_SubscribeLayout);
		mThankLayout = findViewById(R.id.welberex_subscriber_ThankLayout);
		mName = findViewById(R.id.welberex_subscriber_NameEditText);
		mEmail = findViewById(R.id.welberex_subscriber_EmailEditText);
		((TextView) findViewById(R.id.welberex_subscriber_InfoTextView)).setText(getString(R.string.welberex_subscriber_info, mAppName));

		// One listener serves both the back and thank buttons, since both just close the screen.
		View.OnClickListener close = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.welberex_subscriber_BackButton).setOnClickListener(close);
		findViewById(R.id.welberex_subscriber_ThankButton).setOnClickListener(close);
		findViewById(R.id.welberex_subscriber_SubscribeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				subscribe();
			}
		});
	}

	private void subscribe() {
		String email = mEmail.getText().toString().trim();
		// Validation runs before any dialog or task, so an address like "a@" shows the error and
		// nothing is sent.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showError(R.string.welberex_subscriber_invalid_email_text);
			return;
		}
		// service.path is joined directly, so it needs a trailing '/': a value ending in "api/"
		// gives "api/newsletter/subscribe".
		String url = new AppProperties(this).Properties().getString("service.path") + SUBSCRIBE_PATH;
		// The dialog is indeterminate and not cancelable, which blocks a second submit while the
		// request runs; onPostExecute is the only place it is dismissed.
		final ProgressDialog wait = ProgressDialog.show(this, null, getString(R.string.welberex_subscriber_wait), true, false);
		// Arguments are positional (0 URL, 1 name, 2 e-mail, 3 app name) and must match the
		// execute call below.
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... args) {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("name", args[1]));
					params.add(new BasicNameValuePair("email", args[2]));
					params.add(new BasicNameValuePair("application", args[3]));
					HttpPost post = new HttpPost(args[0]);
					// Fields are form-encoded as UTF-8, so names with non-ASCII letters arrive
					// intact.
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					HttpResponse response = new DefaultHttpClient().execute(post);
					// Consuming the body releases the connection; its content is ignored.
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
					// Only HTTP 200 counts as accepted; any other status, including other 2xx
					// codes, shows the request-failed error.
					return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
				} catch (Exception e) {
					Log.e(LOG_TAG, "Subscription request failed: " + e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean accepted) {
				wait.dismiss();
				// Never null, because doInBackground returns only true or false.
				if (accepted) {
					mSubscribeLayout.setVisibility(View.GONE);
					mThankLayout.setVisibility(View.VISIBLE);
				} else {
					showError(R.string.welberex_subscriber_request_failed);
				}
			}
		}.execute(url, mName.getText().toString().trim(), email, mAppName);
	}

	private void showError(int messageId) {
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.welberex_subscriber_error_title)
			.setMessage(messageId)
			.setPositiveButton(R.string.welberex_subscriber_ok, null)
			.show();
	}
}
