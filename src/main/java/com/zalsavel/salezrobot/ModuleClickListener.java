/*
 * Click handler for one module button. It captures the popup, context, caller number and the
 * module's id, title, type and name at construction, and on click passes them with the clicked
 * view to CallerIdPopup.startCreateRecord.
 */
package com.zalsavel.salezrobot;

import android.content.Context;
import android.view.View;

class ModuleClickListener implements View.OnClickListener {

    private final CallerIdPopup popup;
    private final Context context;
    private final String caller_no;
    private final int moduleId;
    private final String moduleTitle;
    private final String moduleType;
    private final String modulename;

    ModuleClickListener(CallerIdPopup popup, Context context, String caller_no, int moduleId,
                        String moduleTitle, String moduleType, String modulename) {
        this.popup = popup;
        this.context = context;
        this.caller_no = caller_no;
        this.moduleId = moduleId;
        this.moduleTitle = moduleTitle;
        this.moduleType = moduleType;
        this.modulename = modulename;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is passed on so the creation step can work with the button that was
        // pressed.
        CallerIdPopup.startCreateRecord(popup, context, caller_no, moduleId, moduleTitle, moduleType, modulename, v);
    }
}
