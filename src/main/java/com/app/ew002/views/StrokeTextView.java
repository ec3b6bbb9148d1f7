/*
 * Draws outlined text by pairing this view with an unattached TextView whose paint strokes the
 * glyph outlines in a border color. Each measure and draw pass copies the current text into that
 * view, and layout gives it the same bounds. onDraw paints it first, so the normal fill lands on
 * top of the outline.
 */
package com.app.ew002.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import app.support.AppKeyProvider;

import com.bitaxon.app.ew002.wizard.freebuds.R;

public class StrokeTextView extends AppCompatTextView {

    // Draws an outlined copy of the text behind the normal text.
    private final TextView strokeView;

    public StrokeTextView(Context context) {
        super(context);
        strokeView = new TextView(context);
        setupStroke();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built from the same attributes, so text size and padding match the visible text.
        strokeView = new TextView(context, attrs);
        setupStroke();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeView = new TextView(context, attrs, defStyleAttr);
        setupStroke();
    }

    private void setupStroke() {
        TextPaint paint = strokeView.getPaint();
        // A 4 px stroke with STROKE style traces each glyph instead of filling it; the fill drawn
        // afterwards covers the inner half.
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        strokeView.setTextColor(AppKeyProvider.getColor(getContext(), R.color.border_text));
        // Gravity is copied once here, so later setGravity calls on this view do not reach the
        // stroke copy.
        strokeView.setGravity(getGravity());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setText runs no new measure pass when the size stays, so the text is synced here too.
        if (!getText().equals(strokeView.getText())) {
            strokeView.setText(getText());
        }
        // The stroke is drawn first and the normal text second, so the fill sits over the outline.
        strokeView.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The stroke view takes the same bounds so its text lines up with this view's text.
        strokeView.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Object o = strokeView.getText();
        // The text is synced before either view measures, so both measure the same text.
        if (o == null || (!o.equals(getText()))) {
            strokeView.setText(getText());
            // Requests a redraw so both views draw the new text.
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        strokeView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Both views share the same params object.
        strokeView.setLayoutParams(params);
    }
}
