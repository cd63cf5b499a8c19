/*
 * Entry screen that owns the app's shared static state. It creates the cookie store that every
 * request uses and holds the signed-in user's studentgubun and the time of the last login screen.
 * It opens timetable3 on a button tap, and MainURL builds request URLs for the other screens.
 */
package com.fenledor.ghu_abookn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.loopj.android.http.PersistentCookieStore;

public class Xidstory_main extends Activity {
	// The session cookie of the school server, shared by every request of the app.
	static PersistentCookieStore myCookieStoremain;
	// Set from the login reply: 2 is a professor, anything else a student.
	static int studentgubun=0;
	// When timetable3 last opened the login screen on a NoLogin reply.
	static long logouttime=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xidstory_main);
		// Created here before any screen that sends requests can open, because loginActivity hands
		// this field to its client. PersistentCookieStore keeps cookies in preferences, so a new
		// store still sees a saved session.
		myCookieStoremain=new PersistentCookieStore(getApplicationContext());
		Button timetablebutton=(Button)findViewById(R.id.timetablebutton);
		timetablebutton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(Xidstory_main.this, timetable3.class));
		}
		});
	}

	/**
	 * Returns the school server's base URL, ending in "/", followed by a. The URL is the
	 * "server_url" setting when one is saved, else the server_url string resource.
	 */
	public static String MainURL(Context context,String a){
		String url=context.getString(R.string.server_url);
		// The URL is built by plain concatenation, with no slash inserted. A saved base ending in
		// / plus a = "login" gives that base followed by login. A saved setting always wins over
		// the resource.
		return context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("server_url", url)+a;
	}
}
