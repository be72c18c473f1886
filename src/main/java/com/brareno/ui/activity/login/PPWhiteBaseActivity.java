/*
 * Builds each screen's view tree in code. A padded vertical LinearLayout holds a title taken from
 * the activity title, the subclass's content layout and the optional bottom and footer layouts,
 * and then the subclass's init runs. Helpers adjust the padding, the content size and keyboard
 * resizing, and a non-cancelable loading dialog is provided.
 */
package com.brareno.ui.activity.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;

/**
 * A title above the content layout of getContentId(), then the bottom and footer layouts when
 * their ids are not 0. The content is laid out in onCreate, so subclasses find its views right
 * after super.onCreate.
 */
public abstract class PPWhiteBaseActivity extends PPBaseActivity {
    protected static final int DIALOG_LOADING = 914;

    protected TextView titleView;
    private LinearLayout rootLayout;
    private View contentView;

    protected abstract int getContentId();

    protected abstract int getBottomId();

    protected abstract int getFooterId();

    protected abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, truncating: density 1.5 gives 24 and density 2.0 gives 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        rootLayout.setPadding(padding, padding, padding, padding);
        titleView = new TextView(this);
        titleView.setText(getTitle());
        rootLayout.addView(titleView);
        // Inflated against rootLayout but not attached, so the XML's layout params are built for a
        // LinearLayout and contentView holds the content's own root; inflating with attach true
        // would return rootLayout instead.
        contentView = getLayoutInflater().inflate(getContentId(), rootLayout, false);
        rootLayout.addView(contentView);
        for (int id : new int[]{getBottomId(), getFooterId()}) {
            if (id != 0) {
                getLayoutInflater().inflate(id, rootLayout, true);
            }
        }
        setContentView(rootLayout);
        init();
    }

    /**
     * Valid only after onCreate, since rootLayout is created there; the same holds for contentView
     * in setContentLayoutFullParent.
     */
    protected void setNoPadding() {
        rootLayout.setPadding(0, 0, 0, 0);
    }

    protected void setContentLayoutFullParent() {
        contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Web pages with input fields resize the window instead of hiding behind the keyboard.
     */
    protected void setWebViewLayout() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Shown through the Activity's managed dialog ids; cancelable false keeps back presses
        // from dismissing it, so whoever shows it must also dismiss it.
        if (id == DIALOG_LOADING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.pp_loading));
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
