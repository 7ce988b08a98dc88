/*
 * Shows a draggable caller-ID overlay window for a call number, above other apps and the lock
 * screen, built from two JSON arrays. Each header object becomes a collapsible record row with up
 * to five fields, a last-update line and a comment list. Each module object becomes a " + label"
 * button in a horizontally scrolling strip. The constructor prepares the window parameters, show()
 * inflates and wires every view and then adds the window, and dismiss() removes it and saves its
 * last x/y. Taps on links, buttons and the close icon first call the listener set in show() with
 * an empty action, and only one header row is kept open at a time through
 * expandedRow/expandedIcon.
 */
package com.zalsavel.salezrobot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.CommentAdapter;

class CallerIdPopup {

    private WindowManager windowManager;
    private View popupView;
    /**
     * Shared by the constructor, the drag handler and dismiss(): dragging rewrites x/y here and
     * dismiss() persists them.
     */
    private WindowManager.LayoutParams layoutParams;
    private PopupListener listener;


    /**
     * Track the one header section currently open and its arrow icon, so opening another row can
     * collapse it; both are null when every row is closed.
     */
    View expandedRow = null;
    ImageView expandedIcon = null;

    boolean expanded=true;

    /**
     * The window spans the full width and wraps its content height. TYPE_APPLICATION_OVERLAY needs
     * the draw-over-other-apps permission, and FLAG_NOT_FOCUSABLE leaves key input with whatever
     * is behind the popup. The given x/y become the starting offset that dragging later moves.
     */
    public CallerIdPopup(Context context, int x, int y) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN ,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.x = x; // Screen X
        layoutParams.y = y; // Screen Y
    }

    public interface PopupListener {
        void onAction(String action);
    }

    /**
     * listener is stored before any handler is wired, because every click path calls it.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public void show(Context context,PopupListener listener, JSONArray header, JSONArray modules, String caller_no) {

        this.listener = listener;


        popupView = LayoutInflater.from(context)
                .inflate(R.layout.callerid_popup_window, null);
        LinearLayout linearLayout=popupView.findViewById(R.id.ll);
        LinearLayout createRecordLayout=popupView.findViewById(R.id.ll_create_record);
        ConstraintLayout newCallerLayout=popupView.findViewById(R.id.new_caller_container);
        ScrollView scrollView=popupView.findViewById(R.id.sv);


        TextView tvCurrentCallNo=popupView.findViewById(R.id.tv_current_call);
        ImageView iv_close=popupView.findViewById(R.id.iv_close);


        tvCurrentCallNo.setText("Caller  "+caller_no);
        TextView tv=popupView.findViewById(R.id.tv1);
        View divider=popupView.findViewById(R.id.divider);
        ImageView iv_robot=popupView.findViewById(R.id.iv_robot);
        ImageView iv_left=popupView.findViewById(R.id.iv_left);
        ImageView iv_right=popupView.findViewById(R.id.iv_right);


        // Visibility depends on what the lookup returned: no headers hides the record list;
        // headers but no modules hides the new-caller container; with both, only the tv1 text,
        // divider and robot image are hidden.
        if(header.length()==0){
            linearLayout.setVisibility(View.GONE);
        }else if(modules.length() == 0 ) {
            newCallerLayout.setVisibility(View.GONE);

        }else{
            tv.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            iv_robot.setVisibility(View.GONE);
        }
        // Scroll arrows appear only with three or more module buttons; with two or fewer they stay
        // hidden.
        if(modules.length()<3){
            iv_left.setVisibility(View.GONE);
            iv_right.setVisibility(View.GONE);
        }

        for(int i=0;i<modules.length();i++){

            // moduleObj stays null if getJSONObject fails, and the optString call below then runs
            // on that null.
            JSONObject moduleObj=null;
            try{
                moduleObj=modules.getJSONObject(i);

            }catch (Exception ex){
                System.out.println(ex);
            }
            // The button text is truncated, but the full label is still passed on below. " + "
            // adds 3 characters; a 25-character label gives 28, which is cut to 20 characters plus
            // "..." for 23 in total.
            String moduleButtonName=" + "+moduleObj.optString("modulelabelname");
            if(moduleButtonName.length()>23){
                moduleButtonName=moduleButtonName.substring(0,20)+"...";
            }
            int moduleId=moduleObj.optInt("moduleid");
            String moduleTitle=moduleObj.optString("modulelabelname");
            String modulename=moduleObj.optString("modulename");
            String moduleType=moduleObj.optString("moduletype");

            TextView customerBtn=new TextView(context);
            customerBtn.setText(moduleButtonName);
            // Set padding manually (left, top, right, bottom in pixels)
            customerBtn.setPadding(
                    18, // left
                    8,  // top
                    18, // right
                    8   // bottom
            );
            // Padding above and the 16 margin below are raw pixels, so the spacing changes with
            // screen density.
            customerBtn.setGravity(Gravity.CENTER);
            customerBtn.setBackgroundResource(R.drawable.rounded_white);
            customerBtn.setTextColor(context.getResources().getColor(R.color.blue));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 16, 0); // margin between buttons

            customerBtn.setLayoutParams(params);
            createRecordLayout.addView(customerBtn);
            // Each button gets its own listener, holding this popup and that module's id, title,
            // type and name.
            customerBtn.setOnClickListener(new ModuleClickListener(this,context,caller_no,moduleId,moduleTitle,moduleType,modulename));
        }

        // With more than four header rows the scroll view height is fixed at 800 px so the popup
        // stays bounded; with four or fewer it keeps its layout height.
        if(header.length()>4){
            ViewGroup.LayoutParams lp=scrollView.getLayoutParams();
            int preferredHeightPx=800;
            lp.height=preferredHeightPx;
        }

        // On extra-large screens the full-width window is narrowed to 1000 px.
        if (AutoDialerPopup.isXLargeScreen(context)){
            layoutParams.width=1000;
        }


        for (int i=0;i<header.length();i++){

            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            params.setMargins(24,10,24,24);

            JSONObject obj=null;
            try{
                obj=header.getJSONObject(i);

            }catch (Exception ex){
                System.out.println(ex);
            }


            // A fresh row layout is inflated for each header, so the ids looked up below are
            // unique within each row.
            View headerView = LayoutInflater.from(context).inflate(R.layout.callerid_header_row, null);
            headerView.setLayoutParams(params);

            ConstraintLayout cl_open_close=headerView.findViewById(R.id.cl_open_close);
            ConstraintLayout cl_headers=headerView.findViewById(R.id.cl_headers);
            ListView lv_comments=headerView.findViewById(R.id.lv_comments);
            TextView tv_more_details=headerView.findViewById(R.id.tv_more_details);
            ImageView iv_arrow=headerView.findViewById(R.id.iv_arrow);

            TextView tv5=headerView.findViewById(R.id.tv5);
            tv5.setText(" "+obj.optString("lastupdate"));
            TextView tvheader=headerView.findViewById(R.id.tv_header);




            // Five field slots: tv1 to tv4 and tv6. tv5 is reserved for the last-update text set
            // above.
            TextView[] textViews = new TextView[]{
                    headerView.findViewById(R.id.tv1),
                    headerView.findViewById(R.id.tv2),
                    headerView.findViewById(R.id.tv3),
                    headerView.findViewById(R.id.tv4),
                    headerView.findViewById(R.id.tv6)
            };
            JSONArray jsonArray = obj.optJSONArray("header_fields");

            // Only the first five header_fields entries are shown; extra entries are ignored, and
            // slots without an entry keep the layout's text. A malformed entry is rethrown as
            // RuntimeException, whereas the module loop only prints its error.
            for(int j=0;j<5;j++){
                if(j<jsonArray.length()){

                    JSONObject jsonObj= null;
                    try {
                        jsonObj = jsonArray.getJSONObject(j);
                        textViews[j].setText(jsonObj.optString("header_field"));

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }



                }
            }
            tvheader.setText(obj.optString("module_name")+" - "+obj.optString("viewcloum"));
            // The first row starts expanded and is recorded as the open row, so opening any other
            // row collapses it.
            if(i==0){
                cl_headers.setVisibility(View.VISIBLE);
                expandedRow = cl_headers;
                expandedIcon = iv_arrow;
                expandedIcon.setImageResource(R.drawable.down_icon);
            }

            // The lambda needs an effectively final reference because obj is reassigned inside the
            // loop.
            JSONObject finalObj = obj;
            tv_more_details.setOnClickListener(v -> openRecordDetails(context,finalObj,v));

            cl_open_close.setOnClickListener(v->{
                toggleSection(cl_headers,iv_arrow,v);
            });




              //adding comments
            List<JSONObject> commentList = new ArrayList<>();
            // comment_list is copied into a List because CommentAdapter takes a List of
            // JSONObject.
            for(int z=0;z<obj.optJSONArray("comment_list").length();z++){
                commentList.add(obj.optJSONArray("comment_list").optJSONObject(z));
            }

            // With more than two comments the list is capped at 220 px and scrolls inside the row.
            if(commentList.size()>2){
                ViewGroup.LayoutParams lp=lv_comments.getLayoutParams();
                int preferredHeightPx=220;
                lp.height=preferredHeightPx;
            }


            CommentAdapter commentAdapter=new CommentAdapter(context,commentList);
            lv_comments.setAdapter(commentAdapter);

            linearLayout.addView(headerView);
        }

        // Closing only notifies the listener; the window stays until dismiss(context) is called.
        iv_close.setOnClickListener(v -> onCloseClicked(v));

        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each arrow tap scrolls the module strip 100 px left or right.
                HorizontalScrollView hsv=popupView.findViewById(R.id.hsv);
                hsv.scrollBy(-100,0);
            }
        });

        iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HorizontalScrollView hsv=popupView.findViewById(R.id.hsv);
                hsv.scrollBy(100,0);
            }
        });

        // Drag support
        popupView.setOnTouchListener(new View.OnTouchListener() {
            // The window position and the raw touch point captured on ACTION_DOWN; each move is
            // measured from these.
            private int startX, startY;
            private float touchX, touchY;
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 // Returning true on ACTION_DOWN is what makes the later ACTION_MOVE events
                 // arrive. Example: a window at (0,100) touched at raw (500,300) and moved to
                 // (540,280) gives dx=40, dy=-20, so the window moves to (40,80).
                 switch (event.getAction()) {
                     case MotionEvent.ACTION_DOWN:
                         startX = layoutParams.x;
                         startY = layoutParams.y;
                         touchX = event.getRawX();
                         touchY = event.getRawY();
                         return true;

                     case MotionEvent.ACTION_MOVE:
                         int dx = (int) (event.getRawX() - touchX);
                         int dy = (int) (event.getRawY() - touchY);
                         layoutParams.x = startX + dx;
                         layoutParams.y = startY + dy;
                         windowManager.updateViewLayout(popupView, layoutParams);
                         return true;
                     }
             return false;
             }
        });



        // The window is added only after every view and handler is set up.
        windowManager.addView(popupView, layoutParams);
    }

    /**
     * Notifies the listener first, then starts the app's launch activity. NEW_TASK is needed when
     * starting from a non-activity context, and CLEAR_TASK replaces any existing task. The extras
     * tag the request as "caller_id_create" and carry the caller number and module details.
     */
    private void openCreateRecord(Context context, String caller_no, int moduleid,String moduletitle,String module_type,String modulename, View v) {

        listener.onAction("");
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());

        if (intent != null) {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
        }
        intent.putExtra("from", "caller_id_create");
        intent.putExtra("caller_number", caller_no);
        intent.putExtra("module_id", moduleid);
        intent.putExtra("module_title", moduletitle);
        intent.putExtra("module_type", module_type);
        intent.putExtra("modulename", modulename);

        context.startActivity(intent);
    }
    /**
     * Static bridge that lets code outside this class reach the private openCreateRecord of a
     * given popup.
     */
    public static void startCreateRecord(CallerIdPopup popup, Context context,String caller_no, int moduleid,String moduletitle,String module_type, String modulename,View v) {
        popup.openCreateRecord(context,caller_no, moduleid,moduletitle,module_type,modulename, v);
    }

    /**
     * Same relaunch as openCreateRecord, tagged "caller_id". The record id, module id and module
     * name come from the header object, and module_id is sent as a String here but as an int on
     * the create path.
     */
    private void openRecordDetails(Context context,JSONObject obj, View v) {

        listener.onAction("");
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());

        if (intent != null) {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
        }
        intent.putExtra("from", "caller_id");
        intent.putExtra("record_id", obj.optString("id"));
        intent.putExtra("module_id", obj.optString("module_id"));
        intent.putExtra("module_title", obj.optString("module_name"));

        context.startActivity(intent);
    }

    /**
     * Opening a closed row hides the previously open row, flips its arrow to up and records this
     * row as open. Tapping the open row closes it and clears the tracker. Example: row 0 is open
     * and row 2 is tapped; row 0 hides with an up arrow, and row 2 shows with a down arrow and
     * becomes expandedRow.
     */
    private void toggleSection(ConstraintLayout cl_headers, ImageView iv_arrow, View v){

        if (cl_headers.getVisibility() == View.GONE) {

            // Close previous opened row
            if (expandedRow != null && expandedRow !=cl_headers){
                expandedRow.setVisibility(View.GONE);
                expandedIcon.setImageResource(R.drawable.up_icon);
            }

            iv_arrow.setImageResource(R.drawable.down_icon);
            cl_headers.setVisibility(View.VISIBLE);
            expandedRow = cl_headers;
            expandedIcon = iv_arrow;

        } else {

            iv_arrow.setImageResource(R.drawable.up_icon);
            cl_headers.setVisibility(View.GONE);
            expandedRow = null;
            expandedIcon = null;

        }
    }
    private void onCloseClicked(View v){
        listener.onAction("");

    }


       /**
        * Saves the position even if the view was already removed, using the form "x#y", for
        * example "40#80", under callerid_popup_position in the FlutterSharedPreferences file.
        * apply() writes asynchronously.
        */
       public void dismiss(Context context){
        if (popupView != null) {
            windowManager.removeView(popupView);
            popupView = null;
        }
        // Save window position
           String position = layoutParams.x + "#" + layoutParams.y;

           SharedPreferences prefs = context.getSharedPreferences(
                   "FlutterSharedPreferences",
                   Context.MODE_PRIVATE
           );

           SharedPreferences.Editor editor = prefs.edit();
           editor.putString("callerid_popup_position", position);

           editor.apply();
       }


}
