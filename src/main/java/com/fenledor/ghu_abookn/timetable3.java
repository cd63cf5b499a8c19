/*
 * Shows the signed-in user's classes for the current week as a Monday–Friday grid and as a
 * day-by-day list, from one server request. When the window first gets focus, listshowtimetable
 * posts to the server, decrypts and parses the reply, and writes this week's sessions into two
 * SQLite tables in the "xid_menu" database. timetable_refresh then reads those tables back to
 * stack spacers and class blocks into the five column layouts through addsay and addtime, while
 * the same pass fills the Feed list shown by FeedAdapter. Half a second later the handler saves
 * the list container as a JPEG. The home button switches which of the two layouts is visible.
 */
package com.fenledor.ghu_abookn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Touch events are not consumed: onTouch always returns false.
 */
public class timetable3 extends Activity implements View.OnTouchListener  {
	/**
	 * Grid columns for Monday to Friday, chosen by the day numbers 1 to 5 in addsay and addtime.
	 * col1's height also sets the pixel scale for every column.
	 */
	LinearLayout col1,col2,col3,col4,col5;
    static Button nbutton,pbutton;
    /**
     * 0 until the first focus change has started the load, then 1. It is static, so onCreate
     * resets it for each new instance.
     */
    static int startchk=0;
    /**
     * "list" or "grid", the layout the home button toggle treats as visible. It is static, so
     * onCreate resets it to match the layout.
     */
    static String viewstyle="list";
    LinearLayout mainlinear,centermainline,yline,centermainline2,centermainline3;
    private LinearLayout container;
    /**
     * Monday to Friday header cells of the grid, filled with the weekday name and this week's
     * "MM/dd" by timetable_refresh.
     */
    TextView text1011,text1012,text1013,text1014,text1015;
    /**
     * Hour row labels of the grid, from 08:00 to 23:00.
     */
    TextView text001,text002,text003,text004,text005,text006,text007,text008,text009;
    TextView text010,text011,text012,text013,text014,text015,text016;
    /**
     * Fixed labels for lettered periods with their start times. text104 shows only a time.
     */
    TextView text101,text102,text103,text104,text105,text106;
    TextView text107,text108,text109,text110,text111;
    static ImageButton backbutton;
    Handler capturehandler;
    static ScrollView scr1;
    kisa shinc;
    /**
     * Static counter that cycles 1..15 across addtime calls and across instances, so neighbouring
     * blocks get different colours.
     */
    static int imgsun;
    static Button homebutton;
    static ListView mylistview ;
    static FeedAdapter m_adapter;
    /**
     * Rows for the list view. It is replaced, not cleared, on each server reply.
     */
    static ArrayList<Feed> m_orders ;
    /**
     * One Toast is reused, so a new message replaces the text of one already showing instead of
     * queuing behind it.
     */
    Toast t=null;
    public void toastshow(String a){
        if(t==null){
            t=Toast.makeText(this, a, Toast.LENGTH_SHORT);
        }else{
            t.setText(a);
        }
        t.show();
    }

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.timetableview2);
		centermainline=(LinearLayout)findViewById(R.id.centermainline);
		mainlinear=(LinearLayout)findViewById(R.id.mainlinear);
		yline=(LinearLayout)findViewById(R.id.yline);
		col1=(LinearLayout)findViewById(R.id.col1);
		col2=(LinearLayout)findViewById(R.id.col2);
		col3=(LinearLayout)findViewById(R.id.col3);
		col4=(LinearLayout)findViewById(R.id.col4);
		col5=(LinearLayout)findViewById(R.id.col5);
		backbutton = (ImageButton) findViewById(R.id.backbutton);
		homebutton = (Button) findViewById(R.id.homebutton);
		scr1 = (ScrollView) findViewById(R.id.scr1);
		mylistview = (ListView)findViewById(R.id.mlist);
		container = (LinearLayout)findViewById(R.id.centermainline3);
		centermainline2=(LinearLayout)findViewById(R.id.centermainline2);
		centermainline3=(LinearLayout)findViewById(R.id.centermainline3);
		text1011=(TextView)findViewById(R.id.text1011);
		text1012=(TextView)findViewById(R.id.text1022);
		text1013=(TextView)findViewById(R.id.text1033);
		text1014=(TextView)findViewById(R.id.text1044);
		text1015=(TextView)findViewById(R.id.text1055);
		text001=(TextView)findViewById(R.id.text001);
		text002=(TextView)findViewById(R.id.text002);
		text003=(TextView)findViewById(R.id.text003);
		text004=(TextView)findViewById(R.id.text004);
		text005=(TextView)findViewById(R.id.text005);
		text006=(TextView)findViewById(R.id.text006);
		text007=(TextView)findViewById(R.id.text007);
		text008=(TextView)findViewById(R.id.text008);
		text009=(TextView)findViewById(R.id.text009);
		text010=(TextView)findViewById(R.id.text010);
		text011=(TextView)findViewById(R.id.text011);
		text012=(TextView)findViewById(R.id.text012);
		text013=(TextView)findViewById(R.id.text013);
		text014=(TextView)findViewById(R.id.text014);
		text015=(TextView)findViewById(R.id.text015);
		text016=(TextView)findViewById(R.id.text016);
		text101=(TextView)findViewById(R.id.text101);
		text102=(TextView)findViewById(R.id.text102);
		text103=(TextView)findViewById(R.id.text103);
		text104=(TextView)findViewById(R.id.text104);
		text105=(TextView)findViewById(R.id.text105);
		text106=(TextView)findViewById(R.id.text106);
		text107=(TextView)findViewById(R.id.text107);
		text108=(TextView)findViewById(R.id.text108);
		text109=(TextView)findViewById(R.id.text109);
		text110=(TextView)findViewById(R.id.text110);
		text111=(TextView)findViewById(R.id.text111);
		// Each label pairs a row index counted from 0 at 08:00 with the clock hour. Row n is hour
		// 8+n, up to 15 at 23:00.
		text001.setText("0"+this.getText(R.string.chmsg_str62).toString()+"\n08:00");
		text002.setText("1"+this.getText(R.string.chmsg_str62).toString()+"\n09:00");
		text003.setText("2"+this.getText(R.string.chmsg_str62).toString()+"\n10:00");
		text004.setText("3"+this.getText(R.string.chmsg_str62).toString()+"\n11:00");
		text005.setText("4"+this.getText(R.string.chmsg_str62).toString()+"\n12:00");
		text006.setText("5"+this.getText(R.string.chmsg_str62).toString()+"\n13:00");
		text007.setText("6"+this.getText(R.string.chmsg_str62).toString()+"\n14:00");
		text008.setText("7"+this.getText(R.string.chmsg_str62).toString()+"\n15:00");
		text009.setText("8"+this.getText(R.string.chmsg_str62).toString()+"\n16:00");
		text010.setText("9"+this.getText(R.string.chmsg_str62).toString()+"\n17:00");
		text011.setText("10"+this.getText(R.string.chmsg_str62).toString()+"\n18:00");
		text012.setText("11"+this.getText(R.string.chmsg_str62).toString()+"\n19:00");
		text013.setText("12"+this.getText(R.string.chmsg_str62).toString()+"\n20:00");
		text014.setText("13"+this.getText(R.string.chmsg_str62).toString()+"\n21:00");
		text015.setText("14"+this.getText(R.string.chmsg_str62).toString()+"\n22:00");
		text016.setText("15"+this.getText(R.string.chmsg_str62).toString()+"\n23:00");

		text101.setText("Z교시\n08:10");
		text102.setText("A교시\n09:30");
		text103.setText("B교시\n11:00");
		text104.setText("12:30\n");
		text105.setText("C교시\n13:30");
		text106.setText("D교시\n15:00");
		text107.setText("E교시\n16:30");
		text108.setText("F교시\n18:00");
		text109.setText("G교시\n19:30");
		text110.setText("H교시\n21:00");
		text111.setText("I교시\n22:30");

		// saves the list view as an image on external storage
		capturehandler = new Handler() {
            // Runs on the main thread 500 ms after timetable_refresh posts message 0. It draws the
            // container's current measured size into an RGB_565 bitmap and writes it at JPEG
            // quality 100 to a fixed file name, overwriting any earlier capture.
            public void handleMessage(Message msg) { 
				// Drops any other pending message 0, so one capture runs even if several were
				// queued.
				capturehandler.removeMessages(0);
				
				container.setDrawingCacheEnabled(true);
				container.buildDrawingCache(true);
				// createBitmap throws if the measured width or height is 0, so this must run after
				// layout, which the posting delay provides.
				Bitmap captureView = Bitmap.createBitmap(container
		                .getMeasuredWidth(), container.getMeasuredHeight(),Bitmap.Config.RGB_565);	//캡쳐생성
				Canvas canvas = new Canvas(captureView);
				container.draw(canvas);
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(Environment.getExternalStorageDirectory().toString()+ "/xidtimetable.jpeg");
					Log.e("fos","fosss");
					if (captureView != null) {
						Log.e("fos","capt");
					} else {
						Log.e("fos","captnull");
					}
					captureView.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        };
		backbutton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
		});

		// Flips viewstyle and shows exactly one of centermainline2 (grid) and centermainline3
		// (list). The button label names the layout the next tap will switch to.
		homebutton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			if (viewstyle.equals("grid")) {
				viewstyle="list";
				homebutton.setText(getText(R.string.chmsg_str64).toString());
				centermainline2.setVisibility(View.GONE);
				centermainline3.setVisibility(View.VISIBLE);

			} else {
				viewstyle="grid";
				homebutton.setText(getText(R.string.chmsg_str65).toString());
				centermainline2.setVisibility(View.VISIBLE);
				centermainline3.setVisibility(View.GONE);
			}
		}
		});

		shinc=new kisa();
		// Reset so this new instance loads on its first focus change and its toggle starts from
		// the list that the layout shows, even though startchk and viewstyle are static.
		startchk=0;
		viewstyle="list";
	}

	/**
	 * Loads here rather than in onCreate because addsay and addtime scale by col1.getHeight(),
	 * which is only meaningful once the window has been laid out. hasFocus is not checked, so the
	 * first focus change of either kind triggers the single load.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (startchk==0) {
			Log.e("col1", Integer.toString(col1.getHeight()));
				listshowtimetable();
			startchk=1;			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
    /**
     * Returns "MMdd" for weekday a of the current week: 1 is Monday through 7 is Sunday. Any other
     * value leaves today's date. Calendar.set(DAY_OF_WEEK) stays inside the calendar's current
     * week, whose first day depends on the locale, so the Sunday of case 7 can fall before or
     * after the weekdays.
     */
    public static String getCurWeek(int a){
        final SimpleDateFormat df = new SimpleDateFormat("MMdd"); 
        final Calendar now = Calendar.getInstance();
        switch (a) {
		case 1:
			now.set(Calendar.DAY_OF_WEEK,
						       Calendar.MONDAY);
			break;
		case 2:
			now.set(Calendar.DAY_OF_WEEK,
					       Calendar.TUESDAY);
			break;
		case 3:
			now.set(Calendar.DAY_OF_WEEK,
					       Calendar.WEDNESDAY);
			break;
		case 4:
			now.set(Calendar.DAY_OF_WEEK,
					       Calendar.THURSDAY);
			break;
		case 5:
			now.set(Calendar.DAY_OF_WEEK,
					       Calendar.FRIDAY);
			break;
		case 6:
			now.set(Calendar.DAY_OF_WEEK,
				       Calendar.SATURDAY);
			break;
		case 7:
			now.set(Calendar.DAY_OF_WEEK,
			       Calendar.SUNDAY);
			break;
		}
        return df.format(now.getTime());
    }
	/**
	 * Requests the timetable asynchronously. All parsing, database writes and view building happen
	 * in the response callback, so this method returns before anything is shown.
	 */
	public void listshowtimetable() {
		// With no connection nothing is requested and the grid stays empty.
		if(no_internet()){return;}			
		String strgetURL=Xidstory_main.MainURL(getApplicationContext(),"")+"timetable";
		// studentgubun 2 selects the professor endpoint. Both endpoints are parsed the same way
		// below.
		if(Xidstory_main.studentgubun==2){
			strgetURL=Xidstory_main.MainURL(getApplicationContext(),"")+"timetable_for_professor";
		}
		AsyncHttpClient client = new AsyncHttpClient();
		// Shares the main screen's cookie store, so the request carries the existing login
		// session. The 25 s timeout ends in onFailure.
		client.setCookieStore(Xidstory_main.myCookieStoremain);
		client.setTimeout(25000);
		client.post(strgetURL, null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,	byte[] response) {
						String strgetString="";
						// A null body leaves strgetString empty. A decryption exception is only
						// printed and also leaves it empty.
						if (response != null) {							
							try {
								strgetString=shinc.sdecrypt(new String(response));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						// An empty result gets a toast, but parsing still runs. new JSONObject("")
						// then throws and the catch only logs, so the list is not rebuilt.
						if(strgetString.equals("")){
							toastshow(getText(R.string.all_message1).toString());
						}						

						Log.e("timetable", strgetString);
						
						try {
							
							JSONObject jObject = new JSONObject(strgetString);
							JSONObject jObject1 = jObject.getJSONObject("xidedu");
							String strlogin_yn=jObject1.getString("xmsg");
							// A fresh list is made for each reply, so rows from earlier replies
							// never carry over.
							m_orders = new ArrayList<Feed>(1);
							// NoLogin opens the login screen in "prelogin" mode. The shared
							// logouttime throttles this, so replies within 10 000 ms of the last
							// redirect open nothing more.
							if(strlogin_yn.equals("NoLogin")){
								if(System.currentTimeMillis()-Xidstory_main.logouttime>10000){
									Xidstory_main.logouttime=System.currentTimeMillis();
									Intent intent = new Intent(getApplicationContext(),
											loginActivity.class);
									intent.putExtra("mode", "prelogin");	
									startActivity(intent);
								}
							}
							// Only an "Ok" reply touches the database and grid. Any other xmsg
							// leaves m_orders empty, so the list below is emptied.
							if(strlogin_yn.equals("Ok")){	

									JSONArray jArray=jObject.getJSONArray("rollbook");
									int rollbookcnt=jArray.length();
									SQLiteDatabase db= openOrCreateDatabase("xid_menu",MODE_PRIVATE, null);

									// Both tables are dropped and recreated, so only sessions from
									// this reply remain. newtimetable1 holds the raw sessions and
									// newtimetable the regrouped ones.
									db.execSQL("drop table if exists newtimetable1");
									db.execSQL("create table if not exists newtimetable1(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_code TEXT,sugang_name TEXT,professor_name TEXT,class_room TEXT,sugang_string_time TEXT,sugang_starttime TEXT,sugang_endtime TEXT,sugang_sub_code TEXT,day TEXT);");
									db.execSQL("drop table if exists newtimetable");
									db.execSQL("create table if not exists newtimetable(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_code TEXT,sugang_name TEXT,professor_name TEXT,class_room TEXT,sugang_string_time TEXT,sugang_starttime TEXT,sugang_endtime TEXT,sugang_sub_code TEXT,day TEXT);");
									
									// collect this week's sessions of each weekday into newtimetable1
									String chkvalue="1";
									// i2 runs 1..6, Monday to Saturday, and is stored as the day
									// column. Every course is scanned once per weekday.
									for(int i2=1;i2<7;i2++){
									String ameday1="";
									String s1="";
									chkvalue="";
									int subno=0;
									int resulttime=0;
									String tab="";
									if (i2==1){
										tab=getText(R.string.timetable_string1).toString();
									}
									if (i2==2){
										tab=getText(R.string.timetable_string2).toString();
									}
									if (i2==3){
										tab=getText(R.string.timetable_string3).toString();
									}
									if (i2==4){
										tab=getText(R.string.timetable_string4).toString();
									}
									if (i2==5){
										tab=getText(R.string.timetable_string5).toString();
									}
									if (i2==6){
										tab=getText(R.string.timetable_string6).toString();
									}
									if (i2==7){
										tab=getText(R.string.timetable_string7).toString();
									}
										for(int i=0;i<rollbookcnt;i++){
											// Each course may carry numbered sessions 1..19 under
											// "sugang_order_N_*" keys. Numbers without a _date key
											// are skipped, so gaps in the numbering are allowed.
											for(int i1=1;i1<20;i1++){
												if(!jArray.getJSONObject(i).has("sugang_order_"+Integer.toString(i1)+"_date")){continue;}
												String sugang_starttime=jArray.getJSONObject(i).getString("sugang_starttime");
												String sugang_endtime=jArray.getJSONObject(i).getString("sugang_endtime");
												String class_room=jArray.getJSONObject(i).getString("class_room");
												String order_date=jArray.getJSONObject(i).getString("sugang_order_"+Integer.toString(i1)+"_date");
												String modify_date=jArray.getJSONObject(i).getString("sugang_order_"+Integer.toString(i1)+"_modify_date");
												String modify_stime=jArray.getJSONObject(i).getString("sugang_order_"+Integer.toString(i1)+"_modify_stime");
												String modify_etime=jArray.getJSONObject(i).getString("sugang_order_"+Integer.toString(i1)+"_modify_etime");
												String modify_room=jArray.getJSONObject(i).getString("sugang_order_"+Integer.toString(i1)+"_modify_room");
												
												// "00000000" means the session was not moved.
												// Otherwise digits 5–8 of the modified date replace
												// order_date, matching the MMdd form that getCurWeek
												// returns.
												if(!modify_date.equals("00000000")){
													order_date=modify_date.substring(4, 8);
												}
												// A "0000" time means no change, so the course's
												// regular start or end time is kept.
												if(modify_stime.equals("0000")){
													modify_stime=sugang_starttime;
												}
												if(modify_etime.equals("0000")){
													modify_etime=sugang_endtime;
												}
												// The room is replaced only by a real value. null,
												// the text "null" and "" all keep the course's own
												// room.
												if(!(modify_room==null||modify_room.equals("null")||modify_room.equals(""))){
													class_room=modify_room;
												}
												// Keeps only sessions that fall on weekday i2 of the
												// current week. All other sessions are ignored.
												if(order_date.equals(getCurWeek(i2))){
													if(!tab.equals(ameday1)){
														ameday1=tab; 
														chkvalue="1";
													}else{
														chkvalue="2";
													}
													String sugang_code=jArray.getJSONObject(i).getString("sugang_code");
													// Drops the last "-" segment: "AB-12-3" becomes
													// "AB-12". A code with no "-" splits into one part
													// and stays whole.
													String[] sugangsplit=sugang_code.split("-");
													if(sugangsplit.length!=0){
														sugang_code=sugangsplit[0];
														for (int i20=1;i20<sugangsplit.length-1;i20++){
															sugang_code=sugang_code+"-"+sugangsplit[i20];
														}
													}

													// The start stays 0 when the end time is shorter
													// than four characters. Times are "HHmm" turned into
													// minutes: "1030" gives 630.
													int sugangstime=0;
													if(modify_etime.length()>3){
														sugangstime=Integer.parseInt(modify_stime.substring(0,2))*60+Integer.parseInt(modify_stime.substring(2,4));
													}
													int sugangetime=Integer.parseInt(modify_etime.substring(0,2))*60+Integer.parseInt(modify_etime.substring(2,4));
													// subno starts a new group when the code differs
													// from the previous inserted session of this
													// weekday, or when the start is more than 20 minutes
													// from that session's end. For example, 09:00–09:50
													// then 10:00–10:50 differ by 10 and share a group.
													if(!s1.equals(sugang_code)){
														subno++;	
														s1=sugang_code;
													}else{
														int result2=sugangstime-resulttime;
														Log.e("int", Integer.toString(result2));	
														if(Math.abs(result2)>20){
															subno++;
														}
													}
													// Sub code is the stripped code plus the group
													// number, e.g. "AB-12"+"2" gives "AB-122". s1 and
													// subno reset for each weekday.
													String sugang_sub_code=sugang_code+Integer.toString(subno);
													String param="insert into newtimetable1(sugang_code,sugang_name,professor_name,class_room,sugang_string_time,sugang_starttime,sugang_endtime,sugang_sub_code,day )"+
														" values(?,?,?,?,?,?,?,?,?);";
													Log.e("sql",param);	
													db.execSQL(param, new Object[]{jArray.getJSONObject(i).getString("sugang_code"),jArray.getJSONObject(i).getString("sugang_name"),jArray.getJSONObject(i).getString("professor_name"),class_room,jArray.getJSONObject(i).getString("sugang_string_time"),modify_stime,modify_etime,sugang_sub_code,Integer.toString(i2)});
													// Remembered for the next session's gap test, which
													// compares against this end time in minutes.
													resulttime=sugangetime;
												}
											}
										}
									}
									// group the sessions into sub codes, fill newtimetable and the list
									int i2=0;
									String s1="",t1="",t2="",ameday1="";
									// Sorting the text works for time because sugang_starttime is
									// a fixed four-digit "HHmm" string, so rows come out by
									// weekday and then chronologically.
									Cursor c=db.rawQuery("select * from newtimetable1 order by day,sugang_starttime ", null);
									c.moveToFirst();
									int resulttime=0;
									for(int i=0;i<c.getCount();i++){
										String tab="";
										// Column indexes follow the create statement: 0 sun, 1
										// code, 2 name, 3 professor, 4 room, 5 string time, 6
										// start, 7 end, 8 sub code, 9 day.
										String sugang_starttime=c.getString(6);
										String sugang_endtime=c.getString(7);
										String class_room=c.getString(4);
										String professor_name=c.getString(3);
										String sugang_code=c.getString(1);
										String sugang_name=c.getString(2);
										String sugang_string_time=c.getString(5);
										String day=c.getString(9);//day
										String[] sugangs = sugang_code.split("-");
										 
									    String parttwo=sugang_code;
										String partone=sugang_code;

									    // With four or more segments the third one is shown in the
									    // list title, as in "A-B-C-D" giving "C". Otherwise the
									    // whole code is shown.
									    if(sugangs.length >=4){
									        parttwo=sugangs[2];
									    }

									    // partone is the code without its last segment, as in the
									    // first pass.
									    if(sugangs.length!=0){
										    partone=sugangs[0];
										    for (int i1=1;i1<sugangs.length-1;i1++){
										    	partone=partone+"-"+sugangs[i1];
										    }
									    }
										
										int sugangstime=0;
										if(sugang_endtime.length()>3){
											sugangstime=Integer.parseInt(sugang_starttime.substring(0,2))*60+Integer.parseInt(sugang_starttime.substring(2,4));
										}
										int sugangetime=Integer.parseInt(sugang_endtime.substring(0,2))*60+Integer.parseInt(sugang_endtime.substring(2,4));
										// Unlike the first pass, i2, s1, t1 and t2 are not reset
										// per day, so the group number keeps rising across the
										// week. Within the same course a new group starts on a gap
										// over 20 minutes, else on a new professor, else on a new
										// room. Only the branch taken updates its remembered
										// value.
										if(!s1.equals(partone)){
											i2++;
											s1=partone;
											t1=class_room;
											t2=professor_name;
										}else{
											int result2=sugangstime-resulttime;
											Log.e("int", Integer.toString(result2));	
											if(Math.abs(result2)>20){
												i2++;
											}else if(!t2.equals(professor_name)){
												i2++;
												t2=professor_name;
											}else if(!t1.equals(class_room)){
												i2++;
												t1=class_room;
											}	
										}
				    					// Rows sharing this sub code and day become one grid block
				    					// in timetable_refresh, spanning their earliest start to
				    					// latest end.
				    					String sugang_sub_code=partone+Integer.toString(i2);
										String param="insert into newtimetable(sugang_code,sugang_name,professor_name,class_room,sugang_string_time,sugang_starttime,sugang_endtime,sugang_sub_code,day )"+
												" values(?,?,?,?,?,?,?,?,?);";
										Log.e("sql",param);	
										db.execSQL(param, new Object[]{sugang_code,sugang_name,professor_name,class_room,sugang_string_time,sugang_starttime,sugang_endtime,sugang_sub_code,day});
										if(day.equals("1")){
											tab=getText(R.string.timetable_string1).toString();
										}else{
											tab="";
										}
										if(day.equals("2")){
											tab=getText(R.string.timetable_string2).toString();
										}
										if(day.equals("3")){
											tab=getText(R.string.timetable_string3).toString();
										}
										if(day.equals("4")){
											tab=getText(R.string.timetable_string4).toString();
										}
										if(day.equals("5")){
											tab=getText(R.string.timetable_string5).toString();
										}
										if(day.equals("6")){
											tab=getText(R.string.timetable_string6).toString();
										}
										if(day.equals("7")){
											tab=getText(R.string.timetable_string7).toString();
										}
										
										// "1" marks the first row of a day, "2" the rows after it.
										if(!tab.equals(ameday1)){
											ameday1=tab;
											chkvalue="1";
										}else{
											chkvalue="2";
										}
										// The title is the course name with the section part and a
										// suffix in brackets. Times go in raw "HHmm" and are
										// formatted by the adapter through timechange.
										m_orders.add(new Feed(sugang_name+"("+parttwo+getText(R.string.main_string1).toString()+")", sugang_starttime, sugang_endtime, class_room, professor_name,tab,chkvalue));
										c.moveToNext();
										resulttime=sugangetime;
									}
									c.close();
									db.close();
								
									timetable_refresh();
							}
							// Always true here, because m_orders was just replaced inside this
							// try. A NoLogin reply therefore shows an empty list.
							if(m_orders!=null) {
								m_adapter= new FeedAdapter( getApplicationContext(), R.layout.sub2item, m_orders);
								mylistview.setDividerHeight(1);
								mylistview.setAdapter(m_adapter);
								m_adapter.notifyDataSetChanged();
							}
																												
						} catch (JSONException e) {
								Log.e("shin", e.getMessage());
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,	byte[] errorResponse, Throwable error) {
						toastshow(getText(R.string.all_message2).toString());
						finish();
					}
				});
	}
	
	
	/**
	 * Rebuilds the Monday–Friday grid from newtimetable and then schedules the capture. It appends
	 * views to the columns without clearing them, so it relies on being called once per instance.
	 */
	public void timetable_refresh() {
		text1011.setText(this.getText(R.string.sub3_string1).toString()+"\n"+getCurWeek(1).substring(0, 2)+"/"+getCurWeek(1).substring(2, 4));
		text1012.setText(this.getText(R.string.sub3_string2).toString()+"\n"+getCurWeek(2).substring(0, 2)+"/"+getCurWeek(2).substring(2, 4));
		text1013.setText(this.getText(R.string.sub3_string3).toString()+"\n"+getCurWeek(3).substring(0, 2)+"/"+getCurWeek(3).substring(2, 4));
		text1014.setText(this.getText(R.string.sub3_string4).toString()+"\n"+getCurWeek(4).substring(0, 2)+"/"+getCurWeek(4).substring(2, 4));
		text1015.setText(this.getText(R.string.sub3_string5).toString()+"\n"+getCurWeek(5).substring(0, 2)+"/"+getCurWeek(5).substring(2, 4));
		SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
		// Makes the queries below valid even when no Ok reply has created the table, in which case
		// the grid only gets empty filler.
		db.execSQL("create table if not exists newtimetable(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_code TEXT,sugang_name TEXT,professor_name TEXT,class_room TEXT,sugang_string_time TEXT,sugang_starttime TEXT,sugang_endtime TEXT,sugang_sub_code TEXT,day TEXT);");

		Cursor c3 = null;
		// Positions are grid units, ten per hour, from 80 (08:00) to 240 (24:00). cnt is the
		// filled bottom of the current column, and st1 is the earliest block start over all days.
		int cnt=0,st1=240;
		for(int i1=1;i1<6;i1++){

			// One row per group of the day. The day is built from an int, so only the digits 1–5
			// reach the SQL text.
			c3 = db.rawQuery("select sugang_sub_code from newtimetable where day='"+Integer.toString(i1)+"' group by sugang_sub_code  order by sugang_starttime", null);
			c3.moveToFirst();
			Log.e("1cnt",Integer.toString(c3.getCount()));
			cnt=80;
			for (int i = 0; i < c3.getCount(); i++) {
				// Collapses a group to a single block from min(start) to max(end). Text min and
				// max work because the times are fixed "HHmm" strings.
				Cursor c = db.rawQuery("select sugang_code,sugang_name,professor_name,class_room,min(sugang_starttime),max(sugang_endtime),sugang_sub_code from newtimetable where sugang_sub_code=? and day='"+Integer.toString(i1)+"' group by sugang_sub_code", new String[]{c3.getString(0)});
				c.moveToFirst();
				if(c.getCount()!=0){
				Log.e("sugang_sub_code",c.getString(6));
				// grid units: ten per hour, minutes in steps of ten
				int cnt1=(int)(Integer.parseInt(c.getString(4).substring(0, 2))*10+((Integer.parseInt(c.getString(4).substring(2, 4))/10)*1.67));
				// Example: 09:30 gives 90 + (int)(3×1.67) = 95, and 10:50 gives 100 +
				// (int)(5×1.67) = 108.
				int cnt2=Integer.parseInt(c.getString(5).substring(0, 2))*10+(int)((Integer.parseInt(c.getString(5).substring(2, 4))/10)*1.67);
				// Keeps the smallest start seen, which decides the initial scroll below.
				if(st1>=cnt1){
					st1=cnt1;
				}
				// A block starting before the end of the block already placed in this column is
				// skipped, so overlapping groups never stack out of order.
				if(cnt<=cnt1){
					addsay(i1, cnt1-cnt);
					String sangtext=this.getText(R.string.sub3_string10).toString()+" : "+c.getString(1)+"\n"+this.getText(R.string.sub3_string11).toString()+" : "+c.getString(4).substring(0, 2)+":"+c.getString(4).substring(2, 4)+
					"~"+c.getString(5).substring(0, 2)+":"+c.getString(5).substring(2, 4)+"\n"+this.getText(R.string.chmsg_str63).toString()+" : "+c.getString(2)+"\n"+this.getText(R.string.sub3_string12).toString()+" : "+c.getString(3);
					addtime(i1, cnt2-cnt1, c.getString(1), c.getString(3),sangtext);
					cnt=cnt2;
				}
				}
				c.close();
				c3.moveToNext();
			}
			c3.close();			
			// Pads the column down to 24:00, so every column ends at the same height.
			addsay(i1, 240-cnt);
		}
		db.close();
		Log.e("yachk",Integer.toString(st1));
		// 150 is 15:00. When no class starts earlier, including a week with no classes where st1
		// stays 240, the grid opens scrolled to the bottom.
		if(st1>150){
			scr1.fullScroll(ScrollView.FOCUS_DOWN);
		}
		// The delay lets the list adapter, which the caller attaches after this returns, and the
		// new grid views finish layout before the handler captures.
		capturehandler.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * Divides by density over the default 160 dpi. At 320 dpi, 100 px gives 50 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }	
	
	/**
	 * Adds an empty spacer of time grid units to day column a. A zero height adds nothing.
	 */
	public void addsay(int a,int time){
		Log.e("addsay",Integer.toString(a)+":"+Integer.toString(time));
		LinearLayout tarl=null;
		switch (a) {
		case 1:
			tarl=col1;
			break;
		case 2:
			tarl=col2;
			break;
		case 3:
			tarl=col3;
			break;
		case 4:
			tarl=col4;
			break;
		case 5:
			tarl=col5;
			break;
		}
		int cnt=col1.getHeight();
		// col1's height spans 160 units (08:00–24:00), so units become pixels by height/160. With
		// a 1600 px column, 15 units is 150 px.
		int scnt=(int)(cnt/160f*time);
		Log.e("height",Integer.toString(cnt));
		Log.e("cnt",Integer.toString(scnt));
		// Days outside 1..5 have no column, and tarl would be null. Returning here keeps addView
		// from being reached for them.
		if(a>5||a<1){return;}
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,scnt);
				LinearLayout line1=new LinearLayout(this);
				line1.setOrientation(LinearLayout.VERTICAL);
				line1.setLayoutParams(lp1);
				line1.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.time0));
				if(time!=0){
					tarl.addView(line1);
				}
	}
	/**
	 * Adds one class block of time grid units to day column a. The name and room labels are
	 * stacked inside it, and tapping either shows sangtext in a dialog.
	 */
	public void addtime(int a,int time,String sugang_name,String class_room,String sangtext){
		// Wraps after 15 so it always indexes one of the 15 colours and backgrounds below.
		imgsun++;
		if(imgsun>15){imgsun=1;}
		Log.e("addtime",Integer.toString(a)+":"+Integer.toString(time)+":"+sugang_name+":"+class_room);
		int cnt=col1.getHeight();
		int scnt=(int)(cnt/160f*time);
		Log.e("cnt",Integer.toString(scnt));
		LinearLayout tarl=null;
		switch (a) {
		case 1:
			tarl=col1;
			break;
		case 2:
			tarl=col2;
			break;
		case 3:
			tarl=col3;
			break;
		case 4:
			tarl=col4;
			break;
		case 5:
			tarl=col5;
			break;
		}
		if(a>5||a<1){return;}
		// Both labels have weight 1 and split the block in half. The name sits at the bottom of
		// the top half and the room at the top of the bottom half, so they meet in the middle.
		LinearLayout.LayoutParams lpe = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1);
		TextView tvname=new TextView(this);
		tvname.setLayoutParams(lpe);
		tvname.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		tvname.setText(sugang_name);
		tvname.setTextColor(Color.BLACK);
		tvname.setTextSize(11);
		tvname.setTypeface(null, Typeface.BOLD);
		tvname.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			new AlertDialog.Builder(timetable3.this, AlertDialog.THEME_HOLO_LIGHT)
			.setTitle(getText(R.string.main_menu6).toString())
			.setMessage(sangtext)
			.setIcon(R.drawable.icon)
			.setPositiveButton(
			getText(R.string.main_string6).toString(),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
			})
			.show();
		}
		});
		LinearLayout.LayoutParams lpe1 = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1);		
		TextView tvroom=new TextView(this);
		tvroom.setLayoutParams(lpe1);
		tvroom.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		tvroom.setText(class_room);
		// The room's text colour follows the same imgsun as the block background, so each colour
		// pairs with its background drawable.
		switch (imgsun) {
		case 1:
			tvroom.setTextColor(Color.parseColor("#9B2D2A"));
			break;
		case 2:
			tvroom.setTextColor(Color.parseColor("#498113"));
			break;
		case 3:
			tvroom.setTextColor(Color.parseColor("#2D4D91"));
			break;
		case 4:
			tvroom.setTextColor(Color.parseColor("#A15329"));
			break;
		case 5:
			tvroom.setTextColor(Color.parseColor("#3D853D"));
			break;
		case 6:
			tvroom.setTextColor(Color.parseColor("#5046A4"));
			break;
		case 7:
			tvroom.setTextColor(Color.parseColor("#C0943A"));
			break;
		case 8:
			tvroom.setTextColor(Color.parseColor("#1C7958"));
			break;
		case 9:
			tvroom.setTextColor(Color.parseColor("#583881"));
			break;
		case 10:
			tvroom.setTextColor(Color.parseColor("#B8A334"));
			break;
		case 11:
			tvroom.setTextColor(Color.parseColor("#2B939D"));
			break;
		case 12:
			tvroom.setTextColor(Color.parseColor("#8F469A"));
			break;
		case 13:
			tvroom.setTextColor(Color.parseColor("#839F2B"));
			break;
		case 14:
			tvroom.setTextColor(Color.parseColor("#2B658B"));
			break;
		case 15:
			tvroom.setTextColor(Color.parseColor("#6F6F6F"));
			break;
		}  
		tvroom.setTextSize(10);
		
		tvroom.setSingleLine(true);
		tvroom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(timetable3.this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(getText(R.string.main_menu6).toString())
				.setMessage(sangtext)
				.setIcon(R.drawable.icon)
				.setPositiveButton(
				getText(R.string.main_string6).toString(),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
				})
				.show();
			}
		});
		// The block's height uses the same height/160 scale as addsay, so blocks and spacers line
		// up in time.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,scnt);
		LinearLayout line1=new LinearLayout(this);
		line1.setOrientation(LinearLayout.VERTICAL);
		line1.setLayoutParams(lp1);
		switch (imgsun) {
		case 1:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time1));
			break;
		case 2:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time2));
			break;
		case 3:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time3));
			break;
		case 4:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time4));
			break;
		case 5:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time5));
			break;
		case 6:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time6));
			break;
		case 7:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time7));
			break;
		case 8:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time8));
			break;
		case 9:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time9));
			break;
		case 10:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time10));
			break;
		case 11:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time11));
			break;
		case 12:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time12));
			break;
		case 13:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time13));
			break;
		case 14:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time14));
			break;
		case 15:
			line1.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.time15));
			break;
		}  
		line1.addView(tvname);
		line1.addView(tvroom);
		tarl.addView(line1);
	}
	/**
	 * Turns "HHmm" into a 12-hour string with a two-digit hour: "0905" gives "AM 09:05", "1200"
	 * gives "PM 12:00", "1330" gives "PM 01:30", and "2215" gives "PM 10:15". The input needs at
	 * least four digits.
	 */
	public String timechange(String a){
		String stemp1=a.substring(0, 2);
		String stemp2=a.substring(2, 4);
		String ak;
		if(Integer.parseInt(stemp1)<12){
			ak="AM "+stemp1+":"+stemp2;
		}else if(Integer.parseInt(stemp1)==12){
			ak="PM 12:"+stemp2;
		}else if(Integer.parseInt(stemp1)-12<10){
			ak="PM 0"+Integer.toString(Integer.parseInt(stemp1)-12)+":"+stemp2;
		}else{
			ak="PM "+Integer.toString(Integer.parseInt(stemp1)-12)+":"+stemp2;
		}
		return ak;
	}
	
	/**
	 * One list row: title, raw start and end times, room, professor, weekday label, and tchk,
	 * which is "1" for a day's first row and "2" for the rows after it.
	 */
	class Feed {
		private String tname;
		private String tstime;
		private String tetime;
		private String troom;
		private String tpname;
		private String tweek;
		private String tchk;
		public Feed(String title,String tstime,String tetime,String troom,String tpname,String tweek,String tchk) {
		this.tname = title;
		this.tstime = tstime;
		this.tetime = tetime;
		this.troom = troom;
		this.tpname = tpname;
		this.tweek = tweek;
		this.tchk = tchk;
		}
		public String gettname() {
		return tname;
		}
		public String gettstime() {
		return tstime;
		}
		public String gettetime() {
			return tetime;
		}
		public String gettroom() {
				return troom;
		}
		public String gettpname() {
			return tpname;
		}
		public String getweek() {
			return tweek;
		}
		public String getchk() {
			return tchk;
		}
		public void settname(String title) {
		this.tname = title;
		}
		public void settstime(String strstime) {
		this.tstime = strstime;
		}
		public void settetime(String tetime) {
			this.tetime = tetime;
		}
		public void settroom(String troom) {
				this.troom = troom;
		}
		public void settpname(String tpname) {
			this.tpname = tpname;
		}
		public void setweek(String tweek) {
			this.tweek = tweek;
		}
		public void setchk(String tchk) {
			this.tchk = tchk;
		}
	}
	/**
	 * Renders Feed rows with the timetableitem2 layout, whatever layout id the constructor
	 * receives.
	 */
	private class FeedAdapter extends ArrayAdapter<Feed> {

		private ArrayList<Feed> items;
		public FeedAdapter(Context context, int textViewResourceId,
				ArrayList<Feed> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views keep the text of earlier rows, which is why every branch below sets
			// the weekday label, even to "".
			View v = convertView;
			Feed feed = items.get(position);
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.timetableitem2, null);
			}
			LinearLayout subline = (LinearLayout) v.findViewById(R.id.subline);	
			if (feed != null) {
				// A "0" row shows only the weekday label and leaves the other fields as they were.
				// The rows built in this file use "1" or "2".
				if(feed.getchk().equals("0")){
					TextView wd = (TextView) v.findViewById(R.id.wd);
					if (wd != null) {

						wd.setText(feed.getweek());						
					}
				}else{
					TextView timetext = (TextView) v.findViewById(R.id.timetext);
					TextView roomtext = (TextView) v.findViewById(R.id.roomtext);
					TextView subtext = (TextView) v.findViewById(R.id.subtext);
					TextView protext = (TextView) v.findViewById(R.id.protext);
					TextView wd = (TextView) v.findViewById(R.id.wd);
					if (wd != null) {
						// A day's first row shows the weekday name with the full background, and
						// later rows use the "_0" variant. Monday, Wednesday and Friday use bg1
						// and other days bg2, so adjacent days alternate.
						if (feed.getchk().equals("1")) {
							wd.setText(feed.getweek());
							if (feed.getweek().equals(getText(R.string.timetable_string1).toString())||
								feed.getweek().equals(getText(R.string.timetable_string3).toString())||
								feed.getweek().equals(getText(R.string.timetable_string5).toString())) {
								subline.setBackgroundResource(R.drawable.ttb_month_bg1);
							} else {
								subline.setBackgroundResource(R.drawable.ttb_month_bg2);
							}
						} else {
							wd.setText("");
							if (feed.getweek().equals(getText(R.string.timetable_string1).toString())||
								feed.getweek().equals(getText(R.string.timetable_string3).toString())||
								feed.getweek().equals(getText(R.string.timetable_string5).toString())) {
								subline.setBackgroundResource(R.drawable.ttb_month_bg1_0);
							} else {
								subline.setBackgroundResource(R.drawable.ttb_month_bg2_0);
							}
						}
						
					}
					
					if (timetext != null) {
					timetext.setText(timechange(feed.gettstime())+" - "+timechange(feed.gettetime()));
					}
					if (roomtext != null) {
						roomtext.setText(feed.gettroom());
					}
					if (subtext != null) {
						subtext.setText(feed.gettname());
					}
					if (protext != null) {
						protext.setText(feed.gettpname());
					}
				}
			}
		return v;
		}
	
	}
	
	/**
	 * Returns true when offline, after a toast that says so. Any exception counts as online.
	 */
	public boolean no_internet() {
		try {
		final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// When mobile network info exists with a state, either mobile or Wi-Fi being connected
		// counts as online. Otherwise only Wi-Fi is checked.
		if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
		&& manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != null) {
			if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
			|| manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
			{
				return false;
			}else{
				toastshow(getText(R.string.chmsg_str4).toString());
				return true;
			}
		} else {
			if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
			{
				return false;
			}else{
				toastshow(getText(R.string.chmsg_str4).toString());
				return true;
			}
		}
		} catch (Exception e) {
			// A null NetworkInfo, for example for a type the device lacks, throws here and ends up
			// treated as online.
			return false;
		}	
	}
}
