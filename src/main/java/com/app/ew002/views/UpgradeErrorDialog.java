/*
 * Shows a non-cancelable two-button dialog built from the upgrade error layout. Callers call
 * setListener, then setContent to inflate the layout and wire the buttons, then show, which widens
 * the window at the bottom of the screen. Each button calls the listener, if set, and then
 * dismisses the dialog.
 */
package com.app.ew002.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.StrUtils;

import com.bitaxon.app.ew002.wizard.freebuds.R;

public class UpgradeErrorDialog extends Dialog {

    private UpgradeListener listener;

    private int yPosition = 0;

    public UpgradeErrorDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private UpgradeErrorDialog(Context context, int themeResId) {
        this(context, themeResId, Gravity.BOTTOM, 0);
    }

    private UpgradeErrorDialog(Context context, int themeResId, int gravity, int yPosition) {
        super(context, themeResId);
        // The back key cannot close it; only the buttons do.
        setCancelable(false);
        this.yPosition = yPosition;
        // Gravity is applied directly at construction, and it is bottom through the public
        // constructor.
        getWindow().setGravity(gravity);
    }


    public void setListener(UpgradeListener listener) {
        this.listener = listener;
    }


    /**
     * Null or empty texts keep the layout's default labels. It should run before show so the
     * dialog has content.
     */
    public void setContent(String content, String confirmTxt, String cancelTxt) {
        setContentView(R.layout.dialog_upgrade_error);
        ((TextView) findViewById(R.id.text)).setText(content);
        if (!StrUtils.isEmpty(confirmTxt)) {
            ((TextView) findViewById(R.id.confirm_btn)).setText(confirmTxt);
        }
        if (!StrUtils.isEmpty(cancelTxt)) {
            ((TextView) findViewById(R.id.cancel_btn)).setText(cancelTxt);
        }
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after setContent still receives
                // the click.
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.cancel();
                }
                dismiss();
            }
        });
    }


    @Override
    public void show() {
        super.show();
        if (getWindow() != null) {
            // After super.show, full width, content height and the yPosition offset (0 here) are
            // written back to the window.
            WindowManager.LayoutParams wmParams = getWindow().getAttributes();
            if (wmParams != null) {
                wmParams.y = yPosition;
                wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(wmParams);
            }

        }
    }


    public interface UpgradeListener {
        void onConfirm();

        void cancel();
    }
}
