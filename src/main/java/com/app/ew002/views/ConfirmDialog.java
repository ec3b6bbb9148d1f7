/*
 * Shows a non-cancelable two-button confirm dialog pinned to the bottom of the screen and
 * stretched to full width. Callers set a listener and call setContent, which inflates the layout
 * and wires both buttons. They may then hide one button before calling show. Each button reports
 * to the listener, if one is set, and then dismisses the dialog.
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

public class ConfirmDialog extends Dialog {

    /**
     * Optional; with no listener, both buttons still dismiss the dialog.
     */
    private ConfirmListener listener;

    /**
     * Vertical window offset applied in show. The public constructor leaves it at 0, so the dialog
     * sits flush against the gravity edge.
     */
    private int yPosition = 0;

    private int gravity;

    public ConfirmDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private ConfirmDialog(Context context, int themeResId) {
        this(context, themeResId, Gravity.BOTTOM, 0);
    }

    private ConfirmDialog(Context context, int themeResId, int gravity, int yPosition) {
        super(context, themeResId);
        // The back key does not close the dialog, so the two buttons are the way to end it.
        setCancelable(false);
        this.yPosition = yPosition;
        this.gravity = gravity;
        getWindow().setGravity(gravity);
    }

    /**
     * Places the window at the gravity given to the constructor, the bottom of the screen through
     * the public one.
     */
    public void init() {
        if (getWindow() != null) {
            getWindow().setGravity(gravity);
        }
    }

    /**
     * Uses views that only exist once setContent has inflated the layout, so call it after
     * setContent. The divider line1 is hidden together with the button.
     */
    public void hideCancel() {
        findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        findViewById(R.id.line1).setVisibility(View.GONE);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }


    /**
     * Null or empty button texts keep the labels from the layout. Each call inflates the layout
     * again, which resets earlier label changes and hidden buttons and rewires the clicks.
     */
    public void setContent(String content, String confirmTxt, String cancelTxt) {
        setContentView(R.layout.dialog_confirm);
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
                // The listener field is read at click time, so setListener may come before or
                // after setContent.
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

    public void hideConfirm() {
        findViewById(R.id.confirm_btn).setVisibility(View.GONE);
        findViewById(R.id.line1).setVisibility(View.GONE);
    }

    @Override
    public void show() {
        super.show();
        if (getWindow() != null) {
            // Width and height are changed after super.show and written back with setAttributes.
            // This gives a full-width window as tall as its content, offset by yPosition from the
            // gravity edge.
            WindowManager.LayoutParams wmParams = getWindow().getAttributes();
            if (wmParams != null) {
                wmParams.y = yPosition;
                wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(wmParams);
            }

        }
    }


    public interface ConfirmListener {
        void onConfirm();

        void cancel();
    }
}
