/*
 * Draws a fading alphabetical index bar along the right edge of a ListView, with a large centered
 * preview of the touched letter, and jumps the list to the matching item while the bar is dragged.
 * The host view passes size changes to setSize, drawing to drawIndex and touch events to
 * handleTouch. setSize must run before drawing or touching, because it creates indexbarRect. A
 * four-state machine (hidden, showing, shown, hiding) is driven by a Handler that posts message 0
 * every 10 ms, easing alphaRate toward 1 or 0 and invalidating the list each step. Sections are
 * "#" followed by A to Z, matched to items by the first character of their text.
 */
package com.zalvivan.corelibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;

import java.util.Locale;

public class SectionIndexOverlay {
    private float density;
    private float scaledDensity;
    /**
     * Opacity factor from 0 to 1 for the bar and its letters; the fade handler changes it and
     * drawIndex reads it.
     */
    float alphaRate;
    /**
     * One of the STATE_ constants; change it through setState, which also starts or cancels the
     * fade messages for the new state.
     */
    int state = STATE_HIDDEN;
    /**
     * Bar bounds in view pixels; null until setSize runs.
     */
    private RectF indexbarRect;
    /**
     * Sizes in this group are pixels, set in the constructor as dp values times density.
     */
    private float indexbarWidth;
    private float indexbarMarginRight;
    private float indexbarMarginY;
    private float previewPadding;
    private float previewTextSize;
    private Adapter adapter = null;
    /**
     * Index into letters under the finger, or -1 when no drag is in progress; the preview is drawn
     * only when it is 0 or more.
     */
    private int sectionIndex = -1;
    /**
     * True from a DOWN inside the bar until the next UP; MOVE events are consumed only while it is
     * set.
     */
    private boolean dragging = false;
    ListView listView = null;
    /**
     * The 27 labels from getSections, cached once in the constructor for drawing and hit testing.
     */
    private String[] letters = null;

    private boolean autoHide = true;
    /**
     * Milliseconds the bar stays at full opacity after entering STATE_HIDING before the fade-out
     * steps begin.
     */
    private int autoHideDelay = 3000;

    /**
     * setState rejects values outside 0..3, so these constants must stay contiguous.
     */
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_SHOWING = 1;
    private static final int STATE_SHOWN = 2;
    private static final int STATE_HIDING = 3;
    private int viewWidth;
    private int viewHeight;

    /**
     * Takes the adapter the list holds at this moment; a later adapter must be passed through
     * setAdapter. Example: at density 2 the bar is 40 px wide with a 20 px right margin.
     */
    public SectionIndexOverlay(Context context, ListView lv) {
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        listView = lv;
        setAdapter(listView.getAdapter());
        indexbarWidth = 20 * density;
        indexbarMarginRight = 10 * density;
        indexbarMarginY = 10 * density;
        previewPadding = 5 * density;
        previewTextSize = 50 * scaledDensity;
        letters = getSections();
    }

    public void drawIndex(Canvas canvas) {
        if (state != STATE_HIDDEN) {
            Paint indexbarPaint = new Paint();
            // Draw the index bar
            indexbarPaint.setColor(Color.BLACK);
            // The bar background peaks at alpha 64 of 255 when alphaRate is 1, so it stays
            // translucent, while the letters reach 255.
            indexbarPaint.setAlpha((int) (64 * alphaRate));
            indexbarPaint.setAntiAlias(true);
            canvas.drawRoundRect(indexbarRect, 5 * density, 5 * density, indexbarPaint);

            if (letters != null && letters.length > 0) {

                if (sectionIndex >= 0) {
                    // Draw the preview background
                    Paint previewPaint = new Paint();
                    previewPaint.setColor(Color.BLACK);
                    previewPaint.setAlpha(96);
                    previewPaint.setAntiAlias(true);
                    previewPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

                    Paint previewTextPaint = new Paint();
                    previewTextPaint.setColor(Color.WHITE);
                    previewTextPaint.setAntiAlias(true);
                    previewTextPaint.setTextSize(previewTextSize);

                    String letter = letters[sectionIndex];
                    float previewTextWidth = previewTextPaint.measureText(letter);
                    // The preview box is square: its side is the text's line height plus padding
                    // on both sides, so any letter fits vertically.
                    float previewSize = 2 * previewPadding + previewTextPaint.descent() - previewTextPaint.ascent();
                    RectF previewRect = new RectF((viewWidth - previewSize) / 2, (viewHeight - previewSize) / 2,
                            (viewWidth - previewSize) / 2 + previewSize, (viewHeight - previewSize) / 2 + previewSize);

                    canvas.drawRoundRect(previewRect, 5 * density, 5 * density, previewPaint);
                    // The text is centered horizontally by its measured width; the baseline is top
                    // plus padding minus ascent (which is negative), so the glyph's top sits one
                    // padding below the box top, then nudged by one pixel.
                    canvas.drawText(letter, previewRect.left + (previewSize - previewTextWidth) / 2 - 1, previewRect.top + previewPadding - previewTextPaint.ascent() + 1,
                            previewTextPaint);
                }

                // Draw the text letters
                Paint letterPaint = new Paint();
                letterPaint.setColor(Color.WHITE);
                letterPaint.setAlpha((int) (255 * alphaRate));
                letterPaint.setAntiAlias(true);
                letterPaint.setTextSize(12 * scaledDensity);

                // Example: a 500 px bar with 20 px margins gives (500 - 40) / 27, about 17.04 px
                // per letter.
                float sectionHeight = (indexbarRect.height() - 2 * indexbarMarginY) / letters.length;
                // Vertical offset that centers one line of text inside its slot.
                float paddingTop = (sectionHeight - (letterPaint.descent() - letterPaint.ascent())) / 2;
                for (int j = 0; j < letters.length; j++) {
                    float paddingLeft = (indexbarWidth - letterPaint.measureText(letters[j])) / 2;
                    canvas.drawText(letters[j], indexbarRect.left + paddingLeft, indexbarRect.top + indexbarMarginY + j * sectionHeight + paddingTop - letterPaint.ascent(),
                            letterPaint);
                }
            }
        }

    }

    /**
     * Returns true when the overlay consumed the event, so the host skips its own touch handling.
     */
    public boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A DOWN counts only when the bar is not hidden and the point is inside it;
                // switching to STATE_SHOWN cancels any pending fade, so the bar stays while
                // dragging.
                if (state != STATE_HIDDEN && isInsideIndex(event.getX(), event.getY())) {
                    setState(STATE_SHOWN);
                    dragging = true;
                    sectionIndex = getSectionAt(event.getY());
                    listView.setSelection(getPositionForSection(sectionIndex));
                    return true;
                }
                break;
            // UP ends the drag, removes the preview and, from STATE_SHOWN, starts the auto-hide
            // countdown; UP is never consumed, so the list still receives it.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    sectionIndex = -1;
                }
                if (state == STATE_SHOWN) {
                    setState(STATE_HIDING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Moves outside the bar keep the last selection but are still consumed while
                    // dragging.
                    if (isInsideIndex(event.getX(), event.getY())) {
                        sectionIndex = getSectionAt(event.getY());
                        listView.setSelection(getPositionForSection(sectionIndex));
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Example: w 1080 at density 3 gives a bar from x 990 to 1050 and from 30 px below the top to
     * 30 px above the bottom.
     */
    public void setSize(int w, int h, int oldW, int oldH) {
        viewWidth = w;
        viewHeight = h;
        indexbarRect = new RectF(w - indexbarMarginRight - indexbarWidth, indexbarMarginY, w - indexbarMarginRight, h - indexbarMarginY);
    }

    /**
     * From hidden this starts the fade-in; from hiding, re-entering STATE_HIDING resets alphaRate
     * to 1 and restarts the autoHideDelay wait. Other states are left alone.
     */
    public void show() {
        if (state == STATE_HIDDEN) {
            setState(STATE_SHOWING);
        } else if (state == STATE_HIDING) {
            setState(STATE_HIDING);
        }
    }

    /**
     * Acts only from STATE_SHOWN, and waits autoHideDelay before fading rather than fading at
     * once.
     */
    public void hide() {
        if (state == STATE_SHOWN) {
            setState(STATE_HIDING);
        }
    }

    /**
     * getPositionForSection dereferences this adapter, so it must be non-null before a drag.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Out-of-range values are ignored. When autoHide is false, entering STATE_HIDING schedules
     * nothing.
     */
    final void setState(int newState) {
        if (newState < STATE_HIDDEN || newState > STATE_HIDING)
            return;
        state = newState;
        switch (state) {
            case STATE_HIDDEN:
                // Hidden and shown both cancel any pending fade message.
                handler.removeMessages(0);
                break;
            case STATE_SHOWING:
                // Fade-in starts from fully transparent, and its first step runs immediately.
                alphaRate = 0;
                scheduleFade(0);
                break;
            case STATE_SHOWN:
                handler.removeMessages(0);
                break;
            case STATE_HIDING:
                if (autoHide) {
                    alphaRate = 1;
                    scheduleFade(autoHideDelay);
                }
                break;
        }
    }

    /**
     * Only the left edge bounds x, so points right of the bar, including its right margin, count
     * as inside; y spans the bar's full height.
     */
    private boolean isInsideIndex(float x, float y) {
        return x >= indexbarRect.left && y >= indexbarRect.top && y <= indexbarRect.top + indexbarRect.height();
    }

    /**
     * Example: bar top 20, height 500, margin 20 gives slots of about 17.04 px; y 100 maps to (100
     * - 40) / 17.04 = 3.52, truncated to 3, "C". Points in the top or bottom margin clamp to the
     * first or last section.
     */
    private int getSectionAt(float y) {
        if (letters == null || letters.length == 0)
            return 0;
        if (y < indexbarRect.top + indexbarMarginY)
            return 0;
        if (y >= indexbarRect.top + indexbarRect.height() - indexbarMarginY)
            return letters.length - 1;
        return (int) ((y - indexbarRect.top - indexbarMarginY) / ((indexbarRect.height() - 2 * indexbarMarginY) / letters.length));
    }

    /**
     * Removing first keeps at most one fade message queued; the time is measured on the uptime
     * clock.
     */
    private void scheduleFade(long delay) {
        handler.removeMessages(0);
        handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Created with the no-argument constructor, so messages run on the Looper of the thread that
     * built the overlay. Each message advances the state machine by one step.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (state) {
                case STATE_SHOWING:
                    // Each 10 ms step closes 20% of the gap to 1: 0.2, 0.36, 0.488 and so on,
                    // passing 0.9 after 11 steps. The step that reaches STATE_SHOWN still posts
                    // one more message.
                    alphaRate += (1 - alphaRate) * .2;
                    if (alphaRate > .9) {
                        alphaRate = 1;
                        setState(STATE_SHOWN);
                    }

                    listView.invalidate();
                    scheduleFade(10);
                    break;
                case STATE_SHOWN:
                    // This message arrives 10 ms after the fade-in finishes and starts the
                    // auto-hide countdown.
                    setState(STATE_HIDING);
                    break;
                case STATE_HIDING:
                    // Each step multiplies alpha by 0.8, so from 1 it drops below 0.1 after 11
                    // steps. The message posted after STATE_HIDDEN matches no case, which ends the
                    // chain.
                    alphaRate -= alphaRate * .2;
                    if (alphaRate < .1) {
                        alphaRate = 0;
                        setState(STATE_HIDDEN);
                    }

                    listView.invalidate();
                    scheduleFade(10);
                    break;
            }
        }
    };

    /**
     * Finds the first adapter position of the given section, falling back to
     * the preceding sections when it has no items.
     */
    public int getPositionForSection(int section) {
        // Walks back from the requested section to 0 and returns the first adapter position whose
        // first character maps to that section. Section 0 ("#") matches a leading digit. Returns 0
        // if nothing matches. Items with an empty text have no first character and match no section.
        for (int i = section; i >= 0; i--) {
            // Each pass of i rescans the whole adapter, so an empty section costs a full scan
            // before falling back to the previous one.
            for (int j = 0; j < adapter.getCount(); j++) {
                if (adapter.getItem(j).toString().length() == 0) {
                    continue;
                }
                if (i == 0) {
                    for (int k = 0; k <= 9; k++) {
                        // Upper-casing with Locale.US lets lowercase initials match their letters;
                        // the character then passes through formatSection, which subclasses may
                        // override.
                        String string = String.valueOf(adapter.getItem(j).toString().toUpperCase(Locale.US).charAt(0));
                        String title = formatSection(string);
                        if (title.equals(String.valueOf(k)))
                            return j;
                    }
                } else {
                    String string = String.valueOf(adapter.getItem(j).toString().toUpperCase(Locale.US).charAt(0));
                    String title = formatSection(string);
                    if (title.equals(getSections()[i]))
                        return j;
                }
            }
        }
        return 0;
    }

    /**
     * Builds a new array on each call: index 0 is "#", and index i is 'A' + i - 1, so index 3 is
     * "C".
     */
    public String[] getSections() {
        String[] sections = new String[27];
        for (int i = 0; i < sections.length; i++) {
            if (i < 1)
                sections[i] = "#";
            else
                sections[i] = String.format("%c", ('A' + i - 1));
        }
        return sections;
    }

    /**
     * Format section string.
     * The default implementation simply returns the same value.
     * 
     * @param sectionTitle section name
     * @return The same value
     */
    protected String formatSection(String sectionTitle) {
        return sectionTitle;
    }
}
