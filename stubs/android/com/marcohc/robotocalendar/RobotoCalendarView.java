// Stand-in for RobotoCalendarView (com.marcohc.robotocalendar.RobotoCalendarView): a month grid built
// in code. The arrows have the tags "leftButton"/"rightButton", the title "dateTitle"; each day cell
// is a TextView with the day number as text and its Date as tag (the time of day is that of the
// calendar given to initializeCalendar).
package com.marcohc.robotocalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the month on each initializeCalendar call: it copies the given calendar, clears the grid
 * and the selected and current marks, adds a week-day header row, then blank spacers so day 1 sits
 * under its weekday (a month starting on Wednesday with Sunday as first day gets (4 - 1 + 7) % 7 =
 * 3 blanks), then rows of seven padded at the end. Day cells are kept in arrays indexed by day of
 * month. The mark methods reach them through dayOf and do nothing for dates outside the shown
 * month or before the first initializeCalendar call. When the selection moves, the old cell gets
 * orange text back if it is the current day, else black. Arrow and day clicks call the listener
 * only when one is set.
 */
public class RobotoCalendarView extends LinearLayout {

    public interface RobotoCalendarListener {
        void onDateSelected(Date date);

        void onRightButtonClick();

        void onLeftButtonClick();
    }

    private RobotoCalendarListener listener;
    private Calendar calendar;
    private final TextView title;
    private final LinearLayout grid;
    private final TextView[] dayTexts = new TextView[32];
    private final View[] underlines = new View[32];
    private TextView selected;
    private TextView current;
    private static final int CURRENT_DAY_COLOR = Color.rgb(255, 152, 0);

    public RobotoCalendarView(Context context) {
        this(context, null);
    }

    public RobotoCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(arrow(android.R.drawable.ic_media_previous, "leftButton", true));
        title = new TextView(context);
        title.setTag("dateTitle");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(arrow(android.R.drawable.ic_media_next, "rightButton", false));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private ImageView arrow(int drawable, String tag, final boolean left) {
        ImageView arrow = new ImageView(getContext());
        arrow.setImageResource(drawable);
        arrow.setTag(tag);
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                if (left) listener.onLeftButtonClick();
                else listener.onRightButtonClick();
            }
        });
        return arrow;
    }

    public void setRobotoCalendarListener(RobotoCalendarListener listener) {
        this.listener = listener;
    }

    /** Draws the month of the given calendar: title, week days and day cells. */
    public void initializeCalendar(Calendar currentCalendar) {
        calendar = (Calendar) currentCalendar.clone();
        Locale locale = Locale.getDefault();
        String month = new SimpleDateFormat("MMMM yyyy", locale).format(calendar.getTime());
        title.setText(month.substring(0, 1).toUpperCase(locale) + month.substring(1));
        grid.removeAllViews();
        selected = null;
        current = null;

        Calendar day = (Calendar) calendar.clone();
        LinearLayout row = newRow();
        SimpleDateFormat weekDay = new SimpleDateFormat("EEE", locale);
        day.set(Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek());
        for (int i = 0; i < 7; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            TextView text = cellText(weekDay.format(day.getTime()));
            text.setTextColor(Color.GRAY);
            row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        day = (Calendar) calendar.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        int blanks = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        row = newRow();
        for (int i = 0; i < blanks; i++) row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
        for (int d = 1; d <= last; d++) {
            if (row.getChildCount() == 7) row = newRow();
            day.set(Calendar.DAY_OF_MONTH, d);
            row.addView(dayCell(d, day.getTime()), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        while (row.getChildCount() < 7) row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        grid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView cellText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(0, pad, 0, pad);
        return view;
    }

    private View dayCell(int dayOfMonth, final Date date) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView text = cellText(String.valueOf(dayOfMonth));
        text.setTextColor(Color.BLACK);
        text.setTag(date);
        text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onDateSelected(date);
            }
        });
        View underline = new View(getContext());
        underline.setVisibility(INVISIBLE);
        float density = getResources().getDisplayMetrics().density;
        cell.addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        cell.addView(underline, new LayoutParams((int) (20 * density), (int) (2 * density)));
        dayTexts[dayOfMonth] = text;
        underlines[dayOfMonth] = underline;
        return cell;
    }

    /** The day cell's index for a date of the shown month, or 0. */
    private int dayOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        boolean shown = calendar != null && cal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && cal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH);
        return shown ? cal.get(Calendar.DAY_OF_MONTH) : 0;
    }

    public void markDayAsSelectedDay(Date date) {
        int d = dayOf(date);
        if (d == 0) return;
        if (selected != null) {
            selected.setBackground(null);
            selected.setTextColor(selected == current ? CURRENT_DAY_COLOR : Color.BLACK);
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.GRAY);
        selected = dayTexts[d];
        selected.setBackground(circle);
        selected.setTextColor(Color.WHITE);
    }

    public void markDayAsCurrentDay(Date date) {
        int d = dayOf(date);
        if (d == 0) return;
        current = dayTexts[d];
        current.setTypeface(null, Typeface.BOLD);
        if (current != selected) current.setTextColor(CURRENT_DAY_COLOR);
    }

    public void markFirstUnderlineWithStyle(int colorRes, Date date) {
        int d = dayOf(date);
        if (d == 0) return;
        underlines[d].setBackgroundResource(colorRes);
        underlines[d].setVisibility(VISIBLE);
    }
}
