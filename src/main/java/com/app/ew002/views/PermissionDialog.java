/*
 * Shows a non-cancelable bottom dialog with a title, confirm and cancel buttons, and a tappable
 * agreement link. Callers run setupView to inflate the layout and cache its views, set a listener,
 * then call show. show sizes the window and bolds every occurrence of a resource phrase in the
 * title. On the first show only, it also appends the link that opens UserAgreementActivity. Both
 * buttons call the listener, if any, and then dismiss.
 */
package com.app.ew002.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.app.ew002.activity.UserAgreementActivity;
import app.util.StrUtils;

import com.bitaxon.app.ew002.wizard.freebuds.R;

public class PermissionDialog extends Dialog {
    /**
     * Cached by setupView. show reads titleView and userAgreementView, so setupView must run
     * before show.
     */
    private TextView titleView, confirmButton;
    private TextView userAgreementView;
    private PermissionListener listener;

    private int yPosition = 0;

    /**
     * Set on the first show, so the link is added once for the life of this dialog object.
     */
    private boolean linkAppended = false;

    public PermissionDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private PermissionDialog(Context context, int themeResId) {
        this(context, themeResId, Gravity.BOTTOM, 0);
    }

    private PermissionDialog(Context context, int themeResId, int gravity, int yPosition) {
        super(context, themeResId);
        setCancelable(false);
        this.yPosition = yPosition;
        getWindow().setGravity(gravity);
    }

    /**
     * Adds the text after the view's current text, with the span covering all of it; null or empty
     * text adds nothing.
     */
    private void appendLink(TextView view, String text, ClickableSpan clickableSpan) {
        if (StrUtils.isEmpty(text)) {
            return;
        }
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(clickableSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The transparent highlight removes the press highlight. LinkMovementMethod is what lets
        // taps reach the span.
        view.setHighlightColor(Color.TRANSPARENT);
        view.append(spannableString);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // Shows text with every occurrence of textToHighlight in bold.
    private static void setHighlightedText(TextView tv, String textToHighlight, String text) {
        // Null or empty text leaves the view unchanged.
        if (StrUtils.isEmpty(text)) {
            return;
        }

        if (!StrUtils.isEmpty(textToHighlight)) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            // Each match is bolded and the search resumes just past it. For text "ab ab" and
            // highlight "ab": the first span covers 0 to 2, indexOf from 2 then finds 3 and spans
            // 3 to 5, and indexOf from 5 gives -1, which ends the loop.
            int i = text.indexOf(textToHighlight);
            if (i >= 0) {
                for (; i < text.length() && i >= 0; i = text.indexOf(textToHighlight, i + textToHighlight.length())) {
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), i, i + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(ssb);
                }
                // Returns after any match; the view already holds the builder, since it is set
                // again on each pass.
                return;
            }
        }

        // Reached when the highlight is null, empty or not found, so the text is shown plain.
        tv.setText(text);
    }

    /**
     * Must run before show, which uses the views cached here.
     */
    public void setupView() {
        setContentView(R.layout.dialog_permission_confirm);
        titleView = findViewById(R.id.title);
        confirmButton = findViewById(R.id.confirm_btn);
        userAgreementView = findViewById(R.id.user_agreement);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        if (getWindow() != null) {
            WindowManager.LayoutParams wmParams = getWindow().getAttributes();
            if (wmParams != null) {
                wmParams.y = yPosition;
                wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(wmParams);
            }
        }
        // The title's current text is read and set again on each show, so the bold phrase is
        // reapplied every time.
        setHighlightedText(titleView, getContext().getResources().getString(R.string.privacy_notice),
                titleView.getText().toString());

        // The link is appended on the first show only, so a dialog shown again does not repeat it.
        if (linkAppended) {
            return;
        }
        linkAppended = true;
        appendLink(userAgreementView, getContext().getResources().getString(R.string.user_agreement_key),
                new ClickableSpan() {
                    @Override
                    public void onClick(final View widget) {
                        getContext().startActivity(new Intent(getContext(), UserAgreementActivity.class));
                    }

                    @Override
                    public void updateDrawState(final TextPaint textPaint) {
                        super.updateDrawState(textPaint);
                        // The link is drawn in the hyperlink color with no underline.
                        textPaint.setColor(getContext().getResources().getColor(R.color.emui_hyperlink));
                        textPaint.setUnderlineText(false);
                    }
                });


    }


    public interface PermissionListener {
        void onConfirm();

        void cancel();
    }
}
