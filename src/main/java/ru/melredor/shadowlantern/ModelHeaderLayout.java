/*
 * A horizontal header that lays out leading views, then the first visible child with a positive
 * layout weight as a stretching title, then commands aligned to the right; when they do not fit on
 * one row, the commands wrap onto extra rows below the title. onMeasure sorts the children into
 * leading, title and commands, decides whether to wrap, and records the rows and the first row's
 * height. onLayout only reads that state, so it depends on the measure pass that came before it.
 * Before sorting, compactCommands may blank the text of icon buttons on narrow widths and keep
 * their full label as the content description.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ModelHeaderLayout extends LinearLayout {
    /**
     * Holds each icon button's full label from the first time it is seen, so the text can be put
     * back after compacting; weak keys let removed children drop out.
     */
    private final Map<View, CharSequence> labels = new WeakHashMap<>();
    private final List<View> leading = new ArrayList<>();
    private final List<View> commands = new ArrayList<>();
    /**
     * Rows of commands built by onMeasure; they are only filled in and read when wrapped is true.
     */
    private final List<List<View>> lines = new ArrayList<>();
    private final int gap;
    private final int minTitle;
    /**
     * Also turns on compactCommands and measuring the title at its natural width.
     */
    private final boolean preserveTitle;
    private View title;
    private boolean wrapped;
    private int titleHeight;

    ModelHeaderLayout(Context context) {
        super(context);
        // Density times a factor that shrinks linearly below 960dp unless HandheldUi is enabled,
        // e.g. density 2 on a 480dp screen gives scale 1, so gap is 8px and minTitle 150px.
        float scale = context.getResources().getDisplayMetrics().density
                * (HandheldUi.enabled(context) ? 1f
                : Math.min(1f, context.getResources().getConfiguration().screenWidthDp / 960f));
        gap = Math.round(8f * scale);
        minTitle = Math.round(150f * scale);
        preserveTitle = HandheldUi.enabled(context);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    private void compactCommands(int width) {
        if (!preserveTitle) return;
        JSONObject profile = UiModel.object(UiModel.plan(getContext()), "device").optJSONObject("touch_profile");
        JSONArray icons = profile == null ? null : profile.optJSONArray("compact_icon_actions");
        // The compact threshold comes from the device setting compact_header_width, which defaults
        // to 760, and is converted with HandheldUi.dp before it is compared with the content
        // width.
        boolean compact = width < HandheldUi.dp(getContext(),
                UiModel.device(getContext(), "compact_header_width", 760));
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (!(child instanceof TextView) || child.getTag(R.id.ui_icon) == null) continue;
            TextView button = (TextView) child;
            CharSequence full = labels.get(child);
            // On first sight the label is taken from the text, or from the content description
            // when the text is empty; a button with neither is skipped.
            if (full == null) {
                CharSequence current = button.getText().length() > 0 ? button.getText()
                        : button.getContentDescription();
                if (current == null) continue;
                full = current;
                labels.put(child, full);
            }
            String icon = String.valueOf(child.getTag(R.id.ui_icon));
            boolean allowed = false;
            // A button is compacted only when its ui_icon tag equals an entry of
            // compact_icon_actions; with no such list in the profile, nothing changes.
            for (int action = 0; icons != null && action < icons.length(); action++) {
                allowed |= icon.equals(icons.optString(action));
            }
            if (!allowed) continue;
            CharSequence text = compact ? "" : full;
            // Setting the text only when it differs avoids a redundant setText, which would
            // request another layout during measure.
            if (!button.getText().toString().equals(text.toString())) button.setText(text);
            button.setContentDescription(full);
        }
    }

    private int left(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).leftMargin : 0;
    }

    private int right(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).rightMargin : 0;
    }

    private int width(View view) {
        // Widths include the left and right margins, so every sum below counts the space a view
        // really takes.
        return view.getMeasuredWidth() + left(view) + right(view);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The content width, which compactCommands and all fit checks use.
        int width = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        compactCommands(width);
        title = null;
        leading.clear();
        commands.clear();
        lines.clear();
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) continue;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            // Only the first weighted child becomes the title; later weighted children count as
            // commands, and when no child is weighted every child is leading.
            if (params.weight > 0f && title == null) {
                title = child;
            } else {
                // Non-title children may take up to the full content width with unbounded height.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                (title == null ? leading : commands).add(child);
            }
        }
        int fixed = 0;
        for (View view : leading) fixed += width(view);
        int commandWidth = 0;
        for (View view : commands) commandWidth += width(view);
        int requestedTitle = minTitle;
        // With preserveTitle the title's natural width counts toward the fit, so a long title
        // pushes the commands onto rows instead of being squeezed.
        if (preserveTitle && title != null) {
            title.measure(MeasureSpec.makeMeasureSpec(
                            Math.max(1, width - fixed), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            requestedTitle = Math.max(requestedTitle, title.getMeasuredWidth());
        }
        // Example: width 600, leading 100, commands 400, title minimum 150 gives 650 > 600, so the
        // commands wrap.
        wrapped = fixed + commandWidth + requestedTitle > width;
        if (title != null) {
            // When wrapped, the title shares its row only with the leading views; the floor of 1
            // keeps the spec valid when the leading views overflow.
            int titleWidth = Math.max(1, width - fixed - (wrapped ? 0 : commandWidth));
            title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // titleHeight is the height of the first row, the tallest of the title and the leading
        // views.
        titleHeight = title == null ? 0 : title.getMeasuredHeight();
        for (View view : leading) titleHeight = Math.max(titleHeight, view.getMeasuredHeight());
        int height = titleHeight;
        if (wrapped) {
            List<View> line = new ArrayList<>();
            int used = 0;
            for (View command : commands) {
                // Greedy breaking: a command starts a new row when it would overflow, but the
                // first command on a row is always placed, even when it is wider than the row.
                if (!line.isEmpty() && used + width(command) > width) {
                    lines.add(line);
                    line = new ArrayList<>();
                    used = 0;
                }
                line.add(command);
                used += width(command);
            }
            if (!line.isEmpty()) lines.add(line);
            for (List<View> row : lines) {
                int rowHeight = 0;
                for (View view : row) rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
                // Each command row adds gap above itself, which matches lineY += gap in onLayout.
                height += gap + rowHeight;
            }
        } else {
            for (View view : commands) height = Math.max(height, view.getMeasuredHeight());
        }
        // The width always takes the spec size; the height is resolved against the parent's spec.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int limit = right - left - getPaddingRight();
        for (View view : leading) {
            // The parameter left is reused as the child's x from here on; limit was computed from
            // it before this loop, so that line must stay above it.
            left = x + left(view);
            // Leading views are centred vertically within titleHeight.
            int centreY = y + (titleHeight - view.getMeasuredHeight()) / 2;
            view.layout(left, centreY, left + view.getMeasuredWidth(),
                    centreY + view.getMeasuredHeight());
            x = left + view.getMeasuredWidth() + right(view);
        }
        if (title != null) {
            title.layout(x, y, x + title.getMeasuredWidth(), y + title.getMeasuredHeight());
        }
        if (!wrapped) {
            int total = 0;
            for (View view : commands) total += width(view);
            // Unwrapped commands are right-aligned so the last one ends at the right padding, and
            // each is centred in the full content height.
            int commandX = limit - total;
            for (View view : commands) {
                commandX += left(view);
                int centreY = y + (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()
                        - view.getMeasuredHeight()) / 2;
                view.layout(commandX, centreY, commandX + view.getMeasuredWidth(),
                        centreY + view.getMeasuredHeight());
                commandX += view.getMeasuredWidth() + right(view);
            }
            return;
        }
        // Wrapped rows start below the first row; each is right-aligned, preceded by gap, and
        // centres its views within the row's height.
        int lineY = y + titleHeight;
        for (List<View> row : lines) {
            lineY += gap;
            int total = 0;
            int rowHeight = 0;
            for (View view : row) {
                total += width(view);
                rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
            }
            int commandX = limit - total;
            for (View view : row) {
                commandX += left(view);
                view.layout(commandX, lineY + (rowHeight - view.getMeasuredHeight()) / 2,
                        commandX + view.getMeasuredWidth(),
                        lineY + (rowHeight + view.getMeasuredHeight()) / 2);
                commandX += view.getMeasuredWidth() + right(view);
            }
            lineY += rowHeight;
        }
    }
}
