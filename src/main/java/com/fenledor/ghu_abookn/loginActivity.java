/*
 * Sign-in screen. The button posts the two fields to the server's login path, and the async
 * handler decrypts the reply with kisa and reads its xidedu object. The result arrives later on
 * the handler callbacks, not in login's caller, so the screen can only close from onSuccess.
 */
package com.fenledor.ghu_abookn;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class loginActivity extends Activity {
	EditText loginid,loginpw;
	/**
	 * One kisa instance serves every reply this screen receives.
	 */
	kisa shinc=new kisa();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		loginid=(EditText)findViewById(R.id.loginid);
		loginpw=(EditText)findViewById(R.id.loginpw);
		Button loginbutton=(Button)findViewById(R.id.loginbutton);
		loginbutton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			login();
		}
		});
	}

	/**
	 * Posts id and pw to the server with the app's cookie store, which keeps the session cookie.
	 * An "Ok" reply stores studentgubun and closes the screen; any other reply keeps it open.
	 */
	public void login(){
		RequestParams params=new RequestParams();
		params.put("id", loginid.getText().toString());
		params.put("pw", loginpw.getText().toString());
		AsyncHttpClient client = new AsyncHttpClient();
		// Using the shared store is what makes the reply's Set-Cookie session reach the later
		// timetable requests.
		client.setCookieStore(Xidstory_main.myCookieStoremain);
		client.setTimeout(25000);
		client.post(Xidstory_main.MainURL(getApplicationContext(),"login"), params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						try {
							// An empty decrypt result or a missing xidedu or xmsg key throws
							// JSONException. That is caught below and ends in the login_fail
							// toast.
							JSONObject jObject1 = new JSONObject(shinc.sdecrypt(new String(response))).getJSONObject("xidedu");
							if(jObject1.getString("xmsg").equals("Ok")){
								// A studentgubun that is not a number throws NumberFormatException
								// before finish, so the screen stays open and studentgubun keeps
								// its old value.
								Xidstory_main.studentgubun=Integer.parseInt(jObject1.getString("studentgubun"));
								// finish returns to the screen that started this one; return skips
								// the failure toast.
								finish();
								return;
							}
						} catch (Exception e) {
							Log.e("login", String.valueOf(e.getMessage()));
						}
						// Reached for every reply that is not Ok and for every parse failure.
						Toast.makeText(loginActivity.this, getText(R.string.login_fail), Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
						// Called for a connection failure or a non-2xx status. The screen stays
						// open so the user can try again.
						Toast.makeText(loginActivity.this, getText(R.string.all_message2), Toast.LENGTH_SHORT).show();
					}
				});
	}
}
