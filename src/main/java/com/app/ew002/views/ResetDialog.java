/*
 * Shows a non-cancelable dialog built in the constructor from the device reset layout. Its single
 * confirm button only dismisses it. show places it at the bottom at full width and content height.
 */
package com.app.ew002.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bitaxon.app.ew002.wizard.freebuds.R;

public class ResetDialog extends Dialog {


    private int yPosition = 0;

    public ResetDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private ResetDialog(Context context, int themeResId) {
        this(context, themeResId, Gravity.BOTTOM, 0);
    }

    private ResetDialog(Context context, int themeResId, int gravity, int yPosition) {
        super(context, themeResId);
        // The back key cannot close it, so the confirm button is the way out.
        setCancelable(false);
        this.yPosition = yPosition;
        getWindow().setGravity(gravity);
        setupView();
    }

    private void setupView() {
        setContentView(R.layout.dialog_device_reset);
        // No listener exists here; the button does nothing but dismiss.
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    @Override
    public void show() {
        super.show();
        if (getWindow() != null) {
            // After super.show, the window is widened to full width with content height and offset
            // by yPosition, which is 0 here.
            WindowManager.LayoutParams wmParams = getWindow().getAttributes();
            if (wmParams != null) {
                wmParams.y = yPosition;
                wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(wmParams);
            }
        }
    }
}
