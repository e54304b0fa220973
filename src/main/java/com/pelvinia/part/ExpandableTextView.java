package com.pelvinia.part;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that starts collapsed to a few lines (the layout's maxLines, else 3) and shows the
 * whole text when expanded.
 */
public class ExpandableTextView extends TextView {
    private static final int DEFAULT_COLLAPSED_LINES = 3;
    /**
     * This is fixed at construction, so collapse() always returns to it, even if setMaxLines was
     * called from outside.
     */
    private final int collapsedLines;
    /**
     * It starts false because the constructor applies the collapsed limit.
     */
    private boolean expanded = false;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getMaxLines() is -1 when the layout set no line limit.
        collapsedLines = getMaxLines() > 0 && getMaxLines() != Integer.MAX_VALUE ? getMaxLines() : DEFAULT_COLLAPSED_LINES;
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(collapsedLines);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        // Integer.MAX_VALUE lifts the limit. The constructor also treats this value as no limit.
        setMaxLines(Integer.MAX_VALUE);
    }

    public void collapse() {
        expanded = false;
        setMaxLines(collapsedLines);
    }
}
