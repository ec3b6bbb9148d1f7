/*
 * Builds a bottom-anchored dialog from a layout, sends each of its two buttons to an optional
 * listener and then closes it, and formats an integer version as dotted text. The constructors
 * load the view and wire the buttons. setListener may come later, because the clicks read the
 * field only when they happen. show applies the window size and offset after the dialog appears.
 */
package com.app.ew002.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.bitaxon.app.ew002.wizard.freebuds.R;

/**
 * A non-cancelable bottom dialog that tells the installed firmware version and offers the
 * upgrade. It closes only through its buttons.
 */
public class VersionDialog extends Dialog {

    /**
     * Read at click time, so it can be set or replaced after construction; when it is null, both
     * buttons still dismiss the dialog.
     */
    private VersionDialogListener listener;

    /**
     * Vertical offset from the gravity edge, written into the window attributes on each show; the
     * public constructor's chain sets it to 0.
     */
    private int yPosition = 0;

    public VersionDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private VersionDialog(Context context, int themeResId) {
        this(context, themeResId, Gravity.BOTTOM, 0);
    }

    private VersionDialog(Context context, int themeResId, int gravity, int yPosition) {
        super(context, themeResId);
        setCancelable(false);
        this.yPosition = yPosition;
        // getWindow is used here without the null check that show makes.
        getWindow().setGravity(gravity);
        setupView();
    }

    private void setupView() {
        setContentView(R.layout.dialog_version);
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                // Dismiss runs after the listener returns, so the listener's own work starts while
                // this dialog is still showing.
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

    /**
     * Shows the version as the scan screen writes it: 2134 gives "1.0.2.134".
     */
    public void setVersion(int version) {
        String text = "1.0." + (version / 1000) + "." + (version % 1000);
        ((TextView) findViewById(R.id.text)).setText(getContext().getString(R.string.version_dialog_content, text));
    }

    public void setListener(VersionDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        // The width is set to full width and the height to the content, after super.show() has
        // shown the window.
        if (getWindow() != null) {
            WindowManager.LayoutParams wmParams = getWindow().getAttributes();
            if (wmParams != null) {
                wmParams.y = yPosition;
                wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(wmParams);
            }
        }
    }

    public interface VersionDialogListener {
        void onConfirm();

        void cancel();
    }
}
