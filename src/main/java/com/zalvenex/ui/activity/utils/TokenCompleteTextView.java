package com.zalvenex.ui.activity.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A text field that holds objects as tokens. Typing the separator, completing (a pick from the
 * drop-down, or performCompletion) or leaving the field turns the text being typed into an
 * object: the picked suggestion, else the first suggestion when best guess is on, else
 * defaultObject(text). Each token shows as the view getViewForObject gives for it, drawn in place
 * of its text (the object's text plus the separator); deleting any part of that text removes the
 * whole token.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public enum TokenClickStyle {
        /** A tap on a token does nothing more than on text. */
        None,
        /** A tap on a token removes it. */
        Delete
    }

    private char m_Separator = ',';
    private boolean m_AllowDuplicates = true;
    private boolean m_PerformBestGuess = true;
    private TokenClickStyle m_ClickStyle = TokenClickStyle.None;
    private SeparatorTokenizer m_Tokenizer;
    /** The suggestion being completed, caught on its way to replaceText. */
    private Object m_Selected;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        m_Tokenizer = new SeparatorTokenizer();
        setTokenizer(m_Tokenizer);
        addTextChangedListener(new TokenWatcher());
    }

    /** The object for typed text that matches no picked suggestion. */
    protected abstract T defaultObject(String completionText);

    /** The view a token of this object shows. */
    protected abstract View getViewForObject(T object);

    public void allowDuplicates(boolean allow) {
        m_AllowDuplicates = allow;
    }

    public void setTokenClickStyle(TokenClickStyle style) {
        m_ClickStyle = style;
    }

    public void performBestGuess(boolean guess) {
        m_PerformBestGuess = guess;
    }

    public void setTokenSeparator(char separator) {
        m_Separator = separator;
    }

    /** The token objects in the order they are shown; a new list each call. */
    public List<T> getObjects() {
        final Editable text = getText();
        TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
        Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        List<T> objects = new ArrayList<T>();
        for (TokenSpan span : spans) {
            objects.add(span.m_Object);
        }
        return objects;
    }

    /** Adds a token after the last one, before any text being typed. */
    public void addObject(T object) {
        Editable text = getText();
        int at = m_Tokenizer.findTokenStart(text, text.length());
        insertToken(object, String.valueOf(object), at, at);
    }

    public void removeObject(T object) {
        Editable text = getText();
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            if (span.m_Object.equals(object)) {
                removeToken(text, span);
            }
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        m_Selected = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    /** Called with the picked suggestion, which convertSelectionToString has caught. */
    @Override
    protected void replaceText(CharSequence text) {
        Object selected = m_Selected;
        m_Selected = null;
        int end = getSelectionEnd();
        makeToken(m_Tokenizer.findTokenStart(getText(), end), end, text.toString(), selected);
    }

    /** Completes the highlighted suggestion if there is one, else the text being typed. */
    @Override
    public void performCompletion() {
        if (getListSelection() != ListView.INVALID_POSITION) {
            super.performCompletion();
            return;
        }
        Editable text = getText();
        int cursor = getSelectionEnd() < 0 ? text.length() : getSelectionEnd();
        int start = m_Tokenizer.findTokenStart(text, cursor);
        int end = m_Tokenizer.findTokenEnd(text, cursor);
        // The typed text ends where a token begins: a cursor before a token leaves that token alone.
        for (TokenSpan span : text.getSpans(cursor, end, TokenSpan.class)) {
            if (text.getSpanStart(span) >= cursor) {
                end = Math.min(end, text.getSpanStart(span));
            }
        }
        makeToken(start, end, text.subSequence(start, end).toString(), null);
        dismissDropDown();
    }

    /**
     * Replaces [start, end) with a token of the suggestion, or of the best guess, or of
     * defaultObject(typed). Blank typed text is only removed.
     */
    @SuppressWarnings("unchecked")
    private void makeToken(int start, int end, String typed, Object suggestion) {
        clearComposingText();
        typed = typed.trim();
        ListAdapter adapter = getAdapter();
        if (suggestion == null && m_PerformBestGuess && typed.length() > 0 && isPopupShowing()
                && adapter != null && adapter.getCount() > 0) {
            suggestion = adapter.getItem(0);
        }
        if (suggestion != null) {
            insertToken((T) suggestion, super.convertSelectionToString(suggestion).toString(), start, end);
        } else if (typed.length() > 0) {
            insertToken(defaultObject(typed), typed, start, end);
        } else {
            getText().delete(start, end);
        }
    }

    private void insertToken(T object, String label, int start, int end) {
        Editable text = getText();
        if (!m_AllowDuplicates && getObjects().contains(object)) {
            text.delete(start, end);
            return;
        }
        SpannableString token = new SpannableString(label + m_Separator);
        token.setSpan(new TokenSpan(object, token.length()), 0, token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.replace(start, end, token);
    }

    private void removeToken(Editable text, TokenSpan span) {
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        text.removeSpan(span);
        text.delete(start, end);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getUnicodeChar() == m_Separator) {
            performCompletion();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** A separator sent by the keyboard ends the token instead of going into the text. */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (text.length() == 1 && text.charAt(0) == m_Separator) {
                    performCompletion();
                    return true;
                }
                return super.commitText(text, newCursorPosition);
            }
        };
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            performCompletion();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (m_ClickStyle == TokenClickStyle.Delete && event.getActionMasked() == MotionEvent.ACTION_UP) {
            TokenSpan span = tokenAt(event.getX(), event.getY());
            if (span != null) {
                removeToken(getText(), span);
            }
        }
        return handled;
    }

    private TokenSpan tokenAt(float x, float y) {
        Layout layout = getLayout();
        if (layout == null) {
            return null;
        }
        int line = layout.getLineForVertical((int) y - getTotalPaddingTop() + getScrollY());
        float left = x - getTotalPaddingLeft() + getScrollX();
        Editable text = getText();
        for (TokenSpan span : text.getSpans(layout.getLineStart(line), layout.getLineEnd(line), TokenSpan.class)) {
            int start = text.getSpanStart(span);
            float spanLeft = layout.getPrimaryHorizontal(start);
            if (layout.getLineForOffset(start) == line && left >= spanLeft && left < spanLeft + span.m_View.getWidth()) {
                return span;
            }
        }
        return null;
    }

    /** The text being typed runs from after the last separator (a token's text ends with one). */
    private class SeparatorTokenizer implements Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int start = cursor;
            while (start > 0 && text.charAt(start - 1) != m_Separator) {
                start--;
            }
            while (start < cursor && text.charAt(start) == ' ') {
                start++;
            }
            return start;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int end = cursor;
            while (end < text.length() && text.charAt(end) != m_Separator) {
                end++;
            }
            return end;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text;
        }
    }

    /**
     * Removes a token that lost part of its text, and turns text before a separator that came in
     * with pasted or set text into a token. Each change runs this again, which handles the rest.
     */
    private class TokenWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
                if (text.getSpanEnd(span) - text.getSpanStart(span) != span.m_Length) {
                    removeToken(text, span);
                    return;
                }
            }
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == m_Separator && text.getSpans(i, i + 1, TokenSpan.class).length == 0) {
                    int start = m_Tokenizer.findTokenStart(text, i);
                    makeToken(start, i + 1, text.subSequence(start, i).toString(), null);
                    return;
                }
            }
        }
    }

    /** Draws the object's view in place of the token's text. */
    private class TokenSpan extends ReplacementSpan {
        private final T m_Object;
        private final View m_View;
        /** The length of the token's text; less means part of it was deleted. */
        private final int m_Length;

        TokenSpan(T object, int length) {
            m_Object = object;
            m_View = getViewForObject(object);
            m_Length = length;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            int maxWidth = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
            m_View.measure(maxWidth > 0 ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
                    : MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            m_View.layout(0, 0, m_View.getMeasuredWidth(), m_View.getMeasuredHeight());
            if (fm != null) {
                // Makes the line tall enough for the view.
                paint.getFontMetricsInt(fm);
                int extra = m_View.getMeasuredHeight() - (fm.descent - fm.ascent);
                if (extra > 0) {
                    fm.ascent -= extra / 2;
                    fm.descent += extra - extra / 2;
                    fm.top = Math.min(fm.top, fm.ascent);
                    fm.bottom = Math.max(fm.bottom, fm.descent);
                }
            }
            return m_View.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas.save();
            canvas.translate(x, top + (bottom - top - m_View.getMeasuredHeight()) / 2f);
            m_View.draw(canvas);
            canvas.restore();
        }
    }
}
