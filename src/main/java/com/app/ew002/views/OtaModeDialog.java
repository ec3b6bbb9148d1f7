/*
 * Shows a non-cancelable bottom dialog whose confirm button is gated by a check box, built
 * entirely in the constructor. The confirm button starts disabled and follows the check box state.
 * An animated GIF from a drawable resource plays in the image view. Both buttons report to the
 * listener, if set, before dismissing, and show stretches the window to full width.
 */
package com.app.ew002.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bitaxon.app.ew002.wizard.freebuds.R;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class OtaModeDialog extends Dialog {

    /**
     * Kept as a field so the check box listener can toggle it after setup.
     */
    private View confirmButton;

    private View cancelButton;

    private OtaListener listener;

    private int yPosition = 0;

    public OtaModeDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private OtaModeDialog(Context context, int themeResId) {
        this(context, themeResId, Gravity.BOTTOM, 0);
    }

    private OtaModeDialog(Context context, int themeResId, int gravity, int yPosition) {
        super(context, themeResId);
        setCancelable(false);
        this.yPosition = yPosition;
        getWindow().setGravity(gravity);
        // The layout is built here, so its views exist before any caller touches the dialog.
        setupView();
    }

    /**
     * Public, but the constructor already calls it. Calling it again re-inflates the layout and
     * rebuilds the listeners and the animation.
     */
    public void setupView() {
        setContentView(R.layout.dailog_enter_ota_mode);
        confirmButton = findViewById(R.id.confirm_btn);
        cancelButton = findViewById(R.id.cancel_btn);
        CheckBox checkBox = findViewById(R.id.checkBox);
        // Confirm stays disabled until the check box is ticked.
        confirmButton.setEnabled(false);
        // Ticking enables confirm and unticking disables it again; cancel stays enabled
        // throughout.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                confirmButton.setEnabled(isChecked);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read on click, so setListener can come after construction.
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.cancel();
                }
                dismiss();
            }
        });
        GifImageView imageButton = findViewById(R.id.img_click);
        GifDrawable drawable = null;
        // If the GIF fails to load, the error is printed and the drawable stays null. The image
        // view then keeps what the layout gave it, and no animation starts.
        try {
            drawable = new GifDrawable(getContext().getResources(), R.drawable.img_click);

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (drawable != null) {
            imageButton.setImageDrawable(drawable);
            drawable.a(1000);
        }
        // Starts the animation only when it is not already running.
        if (drawable != null && !drawable.isRunning()) {
            drawable.start();
        }
    }

    public void setListener(OtaListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        if (getWindow() != null) {
            // Applied after super.show: full width, content height and the yPosition offset, which
            // is 0 through the public constructor.
            WindowManager.LayoutParams wmParams = getWindow().getAttributes();
            if (wmParams != null) {
                wmParams.y = yPosition;
                wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(wmParams);
            }

        }
    }


    public interface OtaListener {
        void onConfirm();

        void cancel();
    }
}
