/*
 * Robolectric tests that drive the real activities against SchoolServer on a free local port.
 * setUp writes the users file, points the app's server_url preference at the server and builds
 * Xidstory_main. Each test opens timetable3 through the main screen's button and signs in through
 * the loginActivity that a NoLogin reply starts, then checks the list, grid, toasts or saved
 * image. Replies arrive on background threads, so waitFor polls while idling the main looper, and
 * helpers must run in order: loaded before reading a started intent, and signIn before a screen
 * that needs a session.
 */
package com.fenledor.ghu_abookn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import school.SchoolServer;

/** The app's jobs, from the launcher as a user goes, against the school server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimetableTest {
    private File data;
    private SchoolServer server;
    private Xidstory_main main;

    @Before
    public void setUp() throws Exception {
        // A new temporary folder per test, so one test's users and rollbooks never reach another.
        data = Files.createTempDirectory("school").toFile();
        // The third column is studentgubun: kim is a student (1) and lee a professor (2).
        write("users", "kim pw1 1\nlee pw2 2\n");
        // Port 0 lets the system pick a free port, which port() reads back.
        server = new SchoolServer(0, data);
        // Set before any request, since MainURL reads this preference on every call.
        serverUrl("http://127.0.0.1:" + server.port() + "/");
        // a new process: nobody signed in, no login screen opened yet
        Xidstory_main.studentgubun = 0;
        Xidstory_main.logouttime = 0;
        main = Robolectric.buildActivity(Xidstory_main.class).setup().get();
    }

    @After
    public void tearDown() {
        // Frees the port and the server's threads between tests.
        server.stop();
    }

    @Test
    public void startShowsTimetableLabels() {
        // With no session the server answers NoLogin, yet loaded still returns once the list has
        // its adapter.
        timetable3 tt = loaded(openTimetable());
        assertEquals("0교시\n08:00", tt.text001.getText().toString());
        assertEquals("15교시\n23:00", tt.text016.getText().toString());
        assertEquals("Z교시\n08:10", tt.text101.getText().toString());
    }

    @Test
    public void signInOpensLoginOnceKeepsItOnWrongPasswordThenLoads() throws Exception {
        write("kim.json", "[" + MONDAY + "]");
        // The wrong password matches no users line, so the reply is NoLogin.
        loginActivity login = loginScreen(openTimetable(), "kim", "wrong");
        assertEquals("prelogin", login.getIntent().getStringExtra("mode"));
        // The toast only appears after the async reply has been handled, hence the wait.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(text(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // another NoLogin within 10 s opens no second login screen
        assertNull(shadowOf(loaded(openTimetable())).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.loginpw)).setText("pw1");
        login.findViewById(R.id.loginbutton).performClick();
        waitFor(login::isFinishing);
        assertEquals(1, Xidstory_main.studentgubun);
        // The new screen sends the session cookie, so the reply carries kim.json's single course
        // as one row.
        assertEquals(1, loaded(openTimetable()).mylistview.getAdapter().getCount());
    }

    @Test
    public void studentSeesThisWeeksSessionsInListAndGrid() throws Exception {
        // As the expected rows show, 00000000 and 0000 keep the course's own date and times. The
        // Monday session with modify times 1400 and 1450 becomes a PM 02:00 - PM 02:50 row, and
        // the Thursday session with room 과학관 305 keeps the course time but moves rooms. The
        // physics course's third session is listed on Wednesday through its modify_date.
        write("kim.json", "[" + MONDAY + ","
                + course("K-MA201-03-1", "미적분학", "최교수", "과학관 202", "1300", "1350",
                        day(1) + " 00000000 1400 1450", day(4) + " 00000000 0000 0000 과학관 305") + ","
                + course("K-PH110-02-1", "물리실험", "정교수", "실험동 1", "1500", "1550",
                        day(2) + " 00000000 0000 0000", day(2) + " 00000000 1600 1650", "0101 2026" + day(3) + " 0000 0000") + "]");
        timetable3 tt = signIn("kim", "pw1");

        // each day's first row carries the weekday and the darker background of its colour pair
        String[] rows = {
                "월요일|AM 09:30 - AM 10:45|공학관 101|자료구조(01분반)|박교수",
                "|PM 02:00 - PM 02:50|과학관 202|미적분학(03분반)|최교수",
                "화요일|PM 03:00 - PM 03:50|실험동 1|물리실험(02분반)|정교수",
                "|PM 04:00 - PM 04:50|실험동 1|물리실험(02분반)|정교수",
                "수요일|PM 03:00 - PM 03:50|실험동 1|물리실험(02분반)|정교수",
                "목요일|PM 01:00 - PM 01:50|과학관 305|미적분학(03분반)|최교수"};
        int[] backgrounds = {R.drawable.ttb_month_bg1, R.drawable.ttb_month_bg1_0, R.drawable.ttb_month_bg2,
                R.drawable.ttb_month_bg2_0, R.drawable.ttb_month_bg1, R.drawable.ttb_month_bg2};
        ListAdapter list = tt.mylistview.getAdapter();
        assertEquals(rows.length, list.getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getView(i, null, tt.mylistview);
            // Fields are joined with |, so a row without a weekday starts with |.
            assertEquals(rows[i], texts(row, R.id.wd, R.id.timetext, R.id.roomtext, R.id.subtext, R.id.protext));
            // Drawables carry no resource id once set, so one decoded pixel of the expected
            // resource identifies the row's background.
            assertEquals(BitmapFactory.decodeResource(tt.getResources(), backgrounds[i]).getPixel(0, 0),
                    ((BitmapDrawable) row.getBackground()).getBitmap().getPixel(0, 0));
        }

        // The header cell shows the weekday, a newline and MMdd split after two digits into MM/dd.
        assertEquals("월\n" + day(1).substring(0, 2) + "/" + day(1).substring(2), tt.text1011.getText().toString());
        assertEquals("금\n" + day(5).substring(0, 2) + "/" + day(5).substring(2), tt.text1015.getText().toString());
        assertEquals("[자료구조 공학관 101, 미적분학 과학관 202]", blocks(tt.col1).toString());
        assertEquals("[물리실험 실험동 1]", blocks(tt.col2).toString());
        assertEquals("[물리실험 실험동 1]", blocks(tt.col3).toString());
        assertEquals("[미적분학 과학관 305]", blocks(tt.col4).toString());
        assertEquals("[]", blocks(tt.col5).toString());
        // Tuesday's back-to-back sessions are one block from 15:00 to 16:50: 18 of col1's 160 units
        View merged = tt.col2.getChildAt(1);
        // The expected value uses the same float-then-int rounding: a 1600 px column gives 1600 /
        // 160 * 18 = 180.
        assertEquals((int) (tt.col1.getHeight() / 160f * 18), merged.getLayoutParams().height);
        assertTrue(merged.getLayoutParams().height > 0);
    }

    @Test
    public void professorGetsTheProfessorTimetableScrolledToEveningClasses() throws Exception {
        write("lee.json", "[" + course("K-EE300-01-1", "회로이론", "이교수", "전자관 7", "1800", "1915",
                day(2) + " 00000000 0000 0000") + "]");
        timetable3 tt = signIn("lee", "pw2");
        // The server gives a rollbook to studentgubun 2 only on the professor path, so the one row
        // proves that path was used.
        assertEquals(2, Xidstory_main.studentgubun);
        assertEquals(1, tt.mylistview.getAdapter().getCount());
        // the grid scrolls smoothly: a frame drawn a second later finds it at the end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll advances the running scroll as a drawn frame would; nothing draws on its
        // own here.
        tt.scr1.computeScroll();
        assertTrue(tt.scr1.getScrollY() > 0);
    }

    @Test
    public void toggleSwitchesListAndGrid() {
        timetable3 tt = loaded(openTimetable());
        assertEquals(text(R.string.chmsg_str64), tt.homebutton.getText().toString());
        tt.homebutton.performClick();
        assertEquals(View.VISIBLE, tt.centermainline2.getVisibility());
        assertEquals(View.GONE, tt.centermainline3.getVisibility());
        assertEquals(text(R.string.chmsg_str65), tt.homebutton.getText().toString());
        tt.homebutton.performClick();
        assertEquals(View.GONE, tt.centermainline2.getVisibility());
        assertEquals(View.VISIBLE, tt.centermainline3.getVisibility());
        assertEquals(text(R.string.chmsg_str64), tt.homebutton.getText().toString());
        // a screen opened while another was left on the grid starts from the list too
        tt.homebutton.performClick();
        timetable3 next = loaded(openTimetable());
        next.homebutton.performClick();
        assertEquals(View.VISIBLE, next.centermainline2.getVisibility());
    }

    @Test
    public void tappingABlockShowsItsDetails() throws Exception {
        write("kim.json", "[" + MONDAY + "]");
        // Monday's block in col1; both of its TextViews are tapped and must show the same dialog.
        ViewGroup block = (ViewGroup) signIn("kim", "pw1").col1.getChildAt(1);
        for (int i = 0; i < 2; i++) {
            block.getChildAt(i).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The times are the course's 0930 and 1045 with a colon inserted.
            assertEquals("과목 : 자료구조\n시간 : 09:30~10:45\n교수 : 박교수\n강의실 : 공학관 101",
                    shadowOf(dialog).getMessage().toString());
            // Dismissed so that the next tap's dialog is the latest one.
            dialog.dismiss();
        }
    }

    @Test
    public void savesTheListAsJpeg() throws Exception {
        write("kim.json", "[" + MONDAY + "]");
        timetable3 tt = signIn("kim", "pw1");
        // Gives the screen's delayed work time to write the file to the external storage root.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        // Decodes only the header, which is enough for the type and the size.
        jpeg.inJustDecodeBounds = true;
        byte[] file = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "xidtimetable.jpeg").toPath());
        BitmapFactory.decodeByteArray(file, 0, file.length, jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        // Matching centermainline3's measured size shows that the list container is the image
        // saved.
        assertEquals(tt.centermainline3.getMeasuredWidth(), jpeg.outWidth);
        assertEquals(tt.centermainline3.getMeasuredHeight(), jpeg.outHeight);
    }

    @Test
    public void backClosesTheScreen() {
        timetable3 tt = loaded(openTimetable());
        tt.backbutton.performClick();
        assertTrue(tt.isFinishing());
    }

    @Test
    public void optionsMenuInflates() {
        // A RoboMenu stands in for the activity's menu so inflating can be checked without a
        // window.
        assertTrue(loaded(openTimetable()).onCreateOptionsMenu(new RoboMenu(main)));
    }

    @Test
    public void errorsShowTheirToasts() throws Exception {
        // Counts the requests that reached this server.
        AtomicInteger asked = new AtomicInteger();
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            asked.incrementAndGet();
            // 200 with length -1 means an empty body. kisa turns it into "", which fails to parse
            // and leads to all_message1 while the screen stays open.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        try {
            serverUrl("http://127.0.0.1:" + empty.getAddress().getPort() + "/");
            timetable3 tt = openTimetable();
            waitFor(() -> text(R.string.all_message1).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(tt.isFinishing());

            // The port was bound and then released, so a connection to it is refused, which leads
            // to onFailure, all_message2 and a finished screen.
            try (ServerSocket closed = new ServerSocket(0)) {
                serverUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
            }
            timetable3 unreachable = openTimetable();
            waitFor(unreachable::isFinishing);
            assertEquals(text(R.string.all_message2), ShadowToast.getTextOfLatestToast());

            serverUrl("http://127.0.0.1:" + empty.getAddress().getPort() + "/");
            ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Types 0 and 1 are mobile and Wi-Fi, so both are reported as disconnected.
            for (int type = 0; type < 2; type++) {
                shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, true, NetworkInfo.State.DISCONNECTED));
            }
            openTimetable();
            // Asserted without waiting: the offline toast is shown at once.
            assertEquals(text(R.string.chmsg_str4), ShadowToast.getTextOfLatestToast());
            Thread.sleep(200);
            // Still one request after 200 ms, so the offline screen sent none.
            assertEquals(1, asked.get());
        } finally {
            empty.stop(0);
        }
    }

    /**
     * Built once; the static block wraps course's checked exceptions, which a field initializer
     * cannot throw.
     */
    private static final String MONDAY;
    static {
        try {
            MONDAY = course("K-CS101-01-1", "자료구조", "박교수", "공학관 101", "0930", "1045", day(1) + " 00000000 0000 0000");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** MMdd of weekday d (1 = Monday) of this week, as the app counts it. */
    private static String day(int d) {
        // Uses the app's own week calculation, so the expected dates follow whatever week the
        // tests run in.
        return timetable3.getCurWeek(d);
    }

    /** A rollbook course; each session is "date modify_date modify_stime modify_etime [modify_room]". */
    private static String course(String code, String name, String professor, String room, String start, String end,
                                 String... sessions) throws Exception {
        JSONObject c = new JSONObject().put("sugang_code", code).put("sugang_name", name).put("professor_name", professor)
                .put("class_room", room).put("sugang_string_time", "").put("sugang_starttime", start).put("sugang_endtime", end);
        for (int n = 1; n <= sessions.length; n++) {
            // The added space makes a session without a room still split into five parts, the last
            // being empty. The limit of 5 keeps a room such as "과학관 305 " whole, and trim then
            // removes the space.
            String[] s = (sessions[n - 1] + " ").split(" ", 5);
            String[] keys = {"date", "modify_date", "modify_stime", "modify_etime", "modify_room"};
            // Session numbers in the keys start at 1.
            for (int k = 0; k < 5; k++) c.put("sugang_order_" + n + "_" + keys[k], s[k].trim());
        }
        return c.toString();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(data, name).toPath(), text.getBytes(UTF_8));
    }

    private static void serverUrl(String url) {
        // commit writes synchronously, so the next request already reads the new URL.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("server_url", url).commit();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void waitFor(BooleanSupplier done) {
        // Waits at most 1000 × 20 ms, about 20 s. The main looper is idled between polls so the
        // handlers' posted callbacks run, and the final assert fails if the condition never came
        // true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the main screen's button and brings up, focused, the timetable screen that it starts. */
    private timetable3 openTimetable() {
        // The click only records the intent; the test then builds the activity from it.
        main.findViewById(R.id.timetablebutton).performClick();
        ActivityController<timetable3> screen =
                Robolectric.buildActivity(timetable3.class, shadowOf(main).getNextStartedActivity()).setup();
        screen.windowFocusChanged(true);
        return screen.get();
    }

    /** Waits for the reply; every parsed reply gives the list its adapter. */
    private static timetable3 loaded(timetable3 tt) {
        waitFor(() -> tt.mylistview.getAdapter() != null);
        return tt;
    }

    /** Opens the login screen that a NoLogin reply starts and signs in there. */
    private static loginActivity loginScreen(timetable3 tt, String id, String pw) {
        loaded(tt);
        // Takes the intent that timetable3 started on NoLogin; getNextStartedActivity consumes it.
        loginActivity login = Robolectric.buildActivity(loginActivity.class, shadowOf(tt).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.loginid)).setText(id);
        ((EditText) login.findViewById(R.id.loginpw)).setText(pw);
        login.findViewById(R.id.loginbutton).performClick();
        return login;
    }

    private timetable3 signIn(String id, String pw) {
        loginActivity login = loginScreen(openTimetable(), id, pw);
        // The login finishes only on Ok. A fresh timetable screen is then opened so its request
        // carries the new session cookie.
        waitFor(login::isFinishing);
        return loaded(openTimetable());
    }

    private static String texts(View row, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) row.findViewById(id)).getText().toString());
        return String.join("|", texts);
    }

    /** "name room" of each class block of a grid column (the spacers between them hold no text). */
    private static List<String> blocks(ViewGroup column) {
        List<String> blocks = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            ViewGroup child = (ViewGroup) column.getChildAt(i);
            // Only class blocks have exactly two children, the name and the room.
            if (child.getChildCount() == 2) {
                blocks.add(((TextView) child.getChildAt(0)).getText() + " " + ((TextView) child.getChildAt(1)).getText());
            }
        }
        return blocks;
    }
}
