/*
 * Robolectric tests that launch MainActivity with caller-number, header and modules extras and
 * inspect the caller-ID popup window it attaches. Helpers start the activity, find popup roots
 * among the window manager's views, and read rows, texts and arrow icons. The tests cover layout
 * by records and modules, expanding and collapsing rows, the intents launched by row and module
 * buttons, scrolling, dragging and the saved position.
 */
package com.zalsavel.salezrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import adapters.CommentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallerIdPopupTest {

    /**
     * Two records: Leads (id 41) has six header fields, a date and one comment, while Tickets (id
     * 52) has an empty date and no fields or comments.
     */
    private static final String RECORDS = "[{\"id\":\"41\",\"module_id\":\"18\",\"module_name\":\"Leads\","
            + "\"viewcloum\":\"Acme\",\"lastupdate\":\"2026-12-01\",\"header_fields\":[{\"header_field\":\"f1\"},"
            + "{\"header_field\":\"f2\"},{\"header_field\":\"f3\"},{\"header_field\":\"f4\"},{\"header_field\":\"f5\"},"
            + "{\"header_field\":\"f6\"}],\"comment_list\":[{\"comment\":\"Called back\"}]},"
            + "{\"id\":\"52\",\"module_id\":\"28\",\"module_name\":\"Tickets\",\"viewcloum\":\"Printer\","
            + "\"lastupdate\":\"\",\"header_fields\":[],\"comment_list\":[]}]";
    /**
     * The Attendance module has only an id and label, and the 28-character Tickets label is long
     * enough to be shortened on its button.
     */
    private static final String MODULES = "[{\"moduleid\":18,\"modulelabelname\":\"Leads\",\"modulename\":\"leads\","
            + "\"moduletype\":\"1\"},{\"moduleid\":28,\"modulelabelname\":\"Tickets for the service desk\","
            + "\"modulename\":\"tickets\",\"moduletype\":\"2\"},{\"moduleid\":11,\"modulelabelname\":\"Attendance\"}]";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file MainActivity reads the popup position from, so tests can
     * seed and check it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    private MainActivity activity;

    /**
     * Runs create, start and resume, idles the main looper so posted work runs, and fails unless
     * exactly one popup is attached.
     */
    private View start(String header, String modules) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("caller_number", "+15550100")
                .putExtra("header", header).putExtra("modules", modules);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> popups = popups();
        assertEquals(1, popups.size());
        return popups.get(0);
    }

    /**
     * Popup roots are told apart from other windows by containing the current-call view; filtering
     * a copy leaves the window manager's list untouched.
     */
    private List<View> popups() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        List<View> views = new ArrayList<>(windowManager.getViews());
        views.removeIf(view -> view.findViewById(R.id.tv_current_call) == null);
        return views;
    }

    private View row(View popup, int index) {
        return ((ViewGroup) popup.findViewById(R.id.ll)).getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the arrow drawable was created from, which tells the down icon from
     * the up icon.
     */
    private int arrowImage(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.iv_arrow)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainActivityShowsThePopupForTheCaller() {
        View popup = start(RECORDS, MODULES);

        // The label and the number are joined by two spaces, and one row per record gives two
        // children.
        assertEquals("Caller  +15550100", text(popup, R.id.tv_current_call));
        assertEquals(2, ((ViewGroup) popup.findViewById(R.id.ll)).getChildCount());
    }

    @Test
    public void showListsRecordsAndModuleButtons() {
        View popup = start(RECORDS, MODULES);

        View first = row(popup, 0);
        assertEquals("Leads - Acme", text(first, R.id.tv_header));
        // Fields f1 to f5 land in tv1 to tv4 and tv6, while tv5 holds the last-update date with a
        // leading space.
        int[] fields = {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv6};
        for (int i = 0; i < fields.length; i++) {
            assertEquals("f" + (i + 1), text(first, fields[i]));
        }
        assertEquals(" 2026-12-01", text(first, R.id.tv5));
        ListView comments = first.findViewById(R.id.lv_comments);
        assertTrue(comments.getAdapter() instanceof CommentAdapter);
        assertEquals("Called back", ((TextView) comments.getAdapter().getView(0, null, comments)).getText().toString());
        // Only the first row starts expanded with the down icon; the second starts collapsed.
        assertEquals(View.VISIBLE, first.findViewById(R.id.cl_headers).getVisibility());
        assertEquals(R.drawable.down_icon, arrowImage(first));
        assertEquals(View.GONE, row(popup, 1).findViewById(R.id.cl_headers).getVisibility());

        ViewGroup buttons = popup.findViewById(R.id.ll_create_record);
        // There is one button per module, the Attendance one included. Labels get a " + " prefix,
        // and the 28-character Tickets label is cut to 17 characters plus "...".
        assertEquals(3, buttons.getChildCount());
        assertEquals(" + Leads", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals(" + Tickets for the s...", ((TextView) buttons.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.iv_left).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.iv_right).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.new_caller_container).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.iv_robot).getVisibility());
    }

    @Test
    public void showHidesPartsByRecordsAndModules() {
        // The regex drops the Attendance object, leaving two modules, and the records list is
        // empty.
        View newCaller = start("[]", MODULES.replaceFirst(",\\{\"moduleid\":11.*\\}", ""));
        assertEquals(View.GONE, newCaller.findViewById(R.id.ll).getVisibility());
        assertEquals(View.VISIBLE, newCaller.findViewById(R.id.iv_robot).getVisibility());
        assertEquals(View.GONE, newCaller.findViewById(R.id.iv_left).getVisibility());
        assertEquals(View.GONE, newCaller.findViewById(R.id.iv_right).getVisibility());
        // Closing this popup leaves the next start with only its own popup to find.
        newCaller.findViewById(R.id.iv_close).performClick();

        View noModules = start(RECORDS, "[]");
        // With no modules, the new-caller area hides even though records exist.
        assertEquals(View.GONE, noModules.findViewById(R.id.new_caller_container).getVisibility());
    }

    @Test
    public void openingARowClosesTheOpenOne() {
        View popup = start(RECORDS, MODULES);
        View first = row(popup, 0);
        View second = row(popup, 1);

        // Opening the second row collapses the first; the down icon marks an open row and the up
        // icon a closed one.
        second.findViewById(R.id.cl_open_close).performClick();
        assertEquals(View.VISIBLE, second.findViewById(R.id.cl_headers).getVisibility());
        assertEquals(R.drawable.down_icon, arrowImage(second));
        assertEquals(View.GONE, first.findViewById(R.id.cl_headers).getVisibility());
        assertEquals(R.drawable.up_icon, arrowImage(first));

        // A second click on the same toggle collapses that row again.
        second.findViewById(R.id.cl_open_close).performClick();
        assertEquals(View.GONE, second.findViewById(R.id.cl_headers).getVisibility());
        assertEquals(R.drawable.up_icon, arrowImage(second));
    }

    @Test
    public void moreDetailsOpensTheRecordAndClosesThePopup() {
        View popup = start(RECORDS, MODULES);

        // Starts MainActivity with the Tickets record's id, module id and module name as strings,
        // then removes the popup.
        row(popup, 1).findViewById(R.id.tv_more_details).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("caller_id", intent.getStringExtra("from"));
        assertEquals("52", intent.getStringExtra("record_id"));
        assertEquals("28", intent.getStringExtra("module_id"));
        assertEquals("Tickets", intent.getStringExtra("module_title"));
        assertTrue(popups().isEmpty());
    }

    @Test
    public void moduleButtonOpensRecordCreationAndClosesThePopup() {
        View popup = start(RECORDS, MODULES);

        ((ViewGroup) popup.findViewById(R.id.ll_create_record)).getChildAt(1).performClick();

        // Creation passes module_id as an int, unlike more details, and uses the full unshortened
        // label as the title.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("caller_id_create", intent.getStringExtra("from"));
        assertEquals("+15550100", intent.getStringExtra("caller_number"));
        assertEquals(28, intent.getIntExtra("module_id", 0));
        assertEquals("Tickets for the service desk", intent.getStringExtra("module_title"));
        assertEquals("2", intent.getStringExtra("module_type"));
        assertEquals("tickets", intent.getStringExtra("modulename"));
        assertTrue(popups().isEmpty());
    }

    @Test
    public void arrowsScrollTheModuleButtons() {
        StringBuilder modules = new StringBuilder("[");
        for (int i = 0; i < 20; i++) {
            modules.append(i == 0 ? "" : ",").append("{\"moduleid\":").append(i).append(",\"modulelabelname\":\"Module ").append(i).append("\"}");
        }
        View popup = start(RECORDS, modules.append("]").toString());
        HorizontalScrollView buttons = popup.findViewById(R.id.hsv);

        popup.findViewById(R.id.iv_right).performClick();
        // Each arrow click moves the strip by 100 pixels, so one left click from 100 returns it to
        // 0.
        assertEquals(100, buttons.getScrollX());
        popup.findViewById(R.id.iv_left).performClick();
        assertEquals(0, buttons.getScrollX());
    }

    @Test
    public void dragMovesThePopupByTheFingersDistance() {
        View popup = start(RECORDS, MODULES);
        long now = SystemClock.uptimeMillis();

        // A drag from (10,10) to (40,60) moves 30 by 50, so from the start position 0,0 the window
        // lands at x 30, y 50.
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 60, 0));

        WindowManager.LayoutParams params = ReflectionHelpers.getField(popup.getViewRootImpl(), "mWindowAttributes");
        assertEquals(30, params.x);
        assertEquals(50, params.y);
    }

    @Test
    public void closeSavesThePositionForTheNextShow() {
        prefs.edit().putString("callerid_popup_position", "12#34").commit();
        View popup = start(RECORDS, MODULES);
        // Clearing after the popup opens shows that the value found later was written by the
        // close, not left over from the seed.
        prefs.edit().clear().commit();

        popup.findViewById(R.id.iv_close).performClick();

        assertTrue(popups().isEmpty());
        assertEquals("12#34", prefs.getString("callerid_popup_position", null));
        // A fresh start places the popup at the saved 12,34.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) start(RECORDS, MODULES).getLayoutParams();
        assertEquals(12, params.x);
        assertEquals(34, params.y);
    }
}
