/*
 * Shows one month as a grid of 42 day cells and lets the user tap days to toggle their selection,
 * marking each selected day with a circle. Every month change goes through initializeCalendar,
 * which recomputes the title, weekday labels and cell contents, and then re-applies the circles
 * for the stored dates that fall in that month. Cells are looked up by tag: the base name plus a
 * 1-based index, where a day's index is its day number plus the weekday offset of the month's
 * first day. The selectedDays list is the only selection state; in single-date mode each new
 * selection replaces the earliest stored date.
 */
package it.cnr.iit.smartmobility.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.cnr.iit.smartmobility.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * A simple material calendar view. It supports multiple dates selection.
 */
public class MultiDateCalendar extends LinearLayout {

    private static final String FIRST_UNDERLINE = "firstUnderlineView";
    private static final String SECOND_UNDERLINE = "secondUnderlineView";
    private static final String DAY_OF_WEEK = "dayOfWeek";
    private static final String DAY_OF_MONTH_CONTAINER = "dayOfMonthContainer";
    private static final String DAY_OF_MONTH_BACKGROUND = "dayOfMonthBackground";
    private static final String DAY_OF_MONTH_TEXT = "dayOfMonthText";
    /**
     * Colour resource ids meant as the color argument of markFirstUnderlineWithStyle and
     * markSecondUnderlineWithStyle.
     */
    public static final int BLUE_COLOR = R.color.blue;
    public static final int GREEN_COLOR = R.color.green;
    public static final int RED_COLOR = R.color.red;
    public static final int WHITE_COLOR = R.color.white;

    /**
     * These four fields hold colour resource ids, not colour values; each use resolves them with
     * getColor.
     */
    private int monthTitleColor;
    private int dayOfWeekColor;
    private int dayOfMonthColor;
    private int pastDayOfMonthColor;

    private Locale locale;
    private Context context;
    private View view;
    private ImageView rightButton;
    private ImageView leftButton;
    private TextView dateTitle;

    /**
     * The displayed month. addMonthOffset changes this instance in place.
     */
    private Calendar currentCalendar;

    private List<Date> selectedDays = new ArrayList<>();

    /**
     * When false, selectDay keeps at most one date by dropping the earliest stored one.
     */
    private boolean multipleDate = true;

    public MultiDateCalendar(Context context) {
        super(context);
        this.context = context;
        onCreateView();
    }

    public MultiDateCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // In the layout editor nothing is inflated and the view fields stay null.
        if (!isInEditMode()) {
            onCreateView();
        }
    }

    public MultiDateCalendar(Context context, boolean multipleDate, List<Date> selectedDays) {
        super(context);
        this.context = context;
        this.multipleDate = multipleDate;
        if (selectedDays != null) {
            // The caller's list is copied, so later changes to it do not change the selection.
            this.selectedDays = new ArrayList<>(selectedDays);
        }
        onCreateView();
    }

    public View onCreateView() {
        monthTitleColor = R.color.primary;
        dayOfWeekColor = R.color.dark_grey;
        dayOfMonthColor = android.R.color.black;
        pastDayOfMonthColor = R.color.light_grey;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this layout itself, so the tag lookups below
        // search the whole calendar.
        view = li.inflate(R.layout.roboto_calendar_picker_layout, this, true);

        findViewsById(view);
        initializeEventListeners();
        initializeComponentBehavior();


        // Replaces the Calligraphy library's default font configuration each time a calendar
        // builds its view.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-Regular.ttf").setFontAttrId(R.attr.fontPath).build());
        return view;
    }

    private void findViewsById(View view) {
        leftButton = (ImageView) view.findViewById(R.id.leftButton);
        rightButton = (ImageView) view.findViewById(R.id.rightButton);
        dateTitle = (TextView) view.findViewById(R.id.dateTitle);
    }

    private void initializeEventListeners() {
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addMonthOffset(-1);
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addMonthOffset(+1);
            }
        });
    }

    private void initializeComponentBehavior() {
        initializeCalendar(Calendar.getInstance(context.getResources()
                .getConfiguration().locale));
    }

    @SuppressLint("DefaultLocale")
    private void initializeTitleLayout() {
        int textColor = getResources().getColor(monthTitleColor);

        dateTitle.setTextColor(textColor);

        // set month name and the year
        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        String[] months = dfs.getMonths();

        // DateFormatSymbols months are indexed like Calendar.MONTH, 0 for January, so the value
        // indexes the array directly.
        String monthName = months[currentCalendar
                .get(Calendar.MONTH)];
        // set first letter in upper case
        monthName = monthName.substring(0, 1).toUpperCase()
                + monthName.subSequence(1, monthName.length());

        Calendar current = Calendar.getInstance();
        // The year is appended only when the shown year differs from today's year, e.g. "Gennaio
        // 2025" but just "Dicembre" in the current year.
        if (currentCalendar.get(Calendar.YEAR) == current.get(Calendar.YEAR)) {
            dateTitle.setText(monthName);
        } else {
            dateTitle.setText(monthName + " "
                    + currentCalendar.get(Calendar.YEAR));
        }
    }

    @SuppressLint("DefaultLocale")
    private void initializeWeekDaysLayout() {
        int textColor = getResources().getColor(dayOfWeekColor);

        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        // The array is indexed by the Calendar day constants SUNDAY=1 to SATURDAY=7, so the loop
        // starts at 1.
        String[] daysOfTheWeek = dfs.getShortWeekdays();

        for (int day = 1; day < daysOfTheWeek.length; day++) {
            // getWeekIndex turns the day constant into a label column; with Monday-first weeks
            // Monday goes to column 1 and Sunday to 7.
            TextView dayOfWeekView = (TextView) view.findViewWithTag(DAY_OF_WEEK + getWeekIndex(day, currentCalendar));
            String weekDay = checkSpecificLocales(daysOfTheWeek[day],day);
            dayOfWeekView.setText(weekDay);
            dayOfWeekView.setTextColor(textColor);
        }
    }

    @SuppressLint("DefaultLocale")
    private String checkSpecificLocales(String weekDay , int dayOfWeek){

        // In Spain Wednesday is shown as "X" so it is not confused with Tuesday's "M".
        if(dayOfWeek == Calendar.WEDNESDAY && locale.getCountry().equals("ES")){
            return "X";
        }
        else{
            // Outside the Spanish Wednesday case, each label is cut to its first letter in upper
            // case.
            weekDay = weekDay.substring(0, 1).toUpperCase();
            return weekDay;
        }
    }


    private void initializeDaysOfMonthLayout() {
        int textColor = getResources().getColor(dayOfMonthColor);

        // Resets all 42 cells, six rows of seven, so nothing from the previous month remains:
        // numbers and underlines are hidden, backgrounds are cleared and click listeners are
        // removed.
        for (int button = 1; button < 43; button++) {
            ViewGroup dayOfMonth = (ViewGroup) view.findViewWithTag(DAY_OF_MONTH_CONTAINER + button);
            ViewGroup background = (ViewGroup) view.findViewWithTag(DAY_OF_MONTH_BACKGROUND + button);

            TextView textView = (TextView) view.findViewWithTag(DAY_OF_MONTH_TEXT + button);

            View firstUnderline = view.findViewWithTag(FIRST_UNDERLINE + button);
            View secondUnderline = view.findViewWithTag(SECOND_UNDERLINE + button);

            textView.setVisibility(View.INVISIBLE);
            firstUnderline.setVisibility(View.INVISIBLE);
            secondUnderline.setVisibility(View.INVISIBLE);

            textView.setTextColor(textColor);
            textView.setBackgroundResource(android.R.color.transparent);
            dayOfMonth.setBackgroundResource(android.R.color.transparent);
            dayOfMonth.setOnClickListener(null);
            background.setBackgroundResource(android.R.color.transparent);
        }
    }

    @SuppressLint("DefaultLocale")
    private void initializeCalendar(Calendar calendar) {
        // The same Calendar instance is kept, so later month offsets mutate the caller's object.
        currentCalendar = calendar;
        locale = context.getResources().getConfiguration().locale;

        initializeTitleLayout();
        initializeWeekDaysLayout();
        // Order matters: cells are cleared before setDaysInCalendar fills them, markCurrentDay
        // runs afterwards so its colour wins, and circles are drawn last on the cleared
        // backgrounds.
        initializeDaysOfMonthLayout();
        setDaysInCalendar();
        markCurrentDay();

        Calendar tempCal = Calendar.getInstance();
        for (Date date : selectedDays) {
            tempCal.setTime(date);
            // Only stored dates in the shown month and year get a circle; the rest stay in the
            // list untouched.
            if (tempCal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                    && tempCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                markAsSelected(date);
            }
        }

        /** Show or hide the arrows */

        int diff = calendar.get(Calendar.MONTH) - Calendar.getInstance().get(Calendar.MONTH);

        // Only one arrow is visible at a time: in today's month number only the forward arrow,
        // otherwise only the back arrow.
        if (diff == 0) {
            rightButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.VISIBLE);
        }
    }

    private void setDaysInCalendar() {

        // Prepare calendar for iteration
        Calendar dayIterator = Calendar.getInstance(locale);
        dayIterator.setTime(currentCalendar.getTime());
        // Moving to day 1 gives the weekday that decides in which cell the month starts.
        dayIterator.set(Calendar.DAY_OF_MONTH, 1);

        // Obtain the day of the week for the 1th day
        int dayOfWeek = dayIterator.get(Calendar.DAY_OF_WEEK);

        // Obtain the cell index that corresponds to the first day of the month
        int dayButtonIndex = getWeekIndex(dayOfWeek, dayIterator);

        // Obtain Current Date
        Calendar todayCal = Calendar.getInstance();

        // set the days of the month
        for (int day = 1; day <= dayIterator.getActualMaximum(Calendar.DAY_OF_MONTH); day++, dayButtonIndex++) {

            // Example for a month starting on Wednesday with Sunday-first weeks: day 1 goes to
            // cell 4, day 2 to cell 5, and so on.
            ViewGroup dayOfMonth = (ViewGroup) view.findViewWithTag(DAY_OF_MONTH_CONTAINER + dayButtonIndex);
            TextView textView = (TextView) view.findViewWithTag(DAY_OF_MONTH_TEXT + dayButtonIndex);

            // Stop when there is no cell left for this index
            if (textView == null)
                break;

            // Days before today in today's month number are greyed out and get no click listener,
            // so they can't be selected; other days become tappable.
            if (todayCal.get(Calendar.MONTH) == dayIterator.get(Calendar.MONTH) && day < todayCal.get(Calendar.DAY_OF_MONTH)) {
                textView.setTextColor(getResources().getColor(pastDayOfMonthColor));
            } else {
                dayOfMonth.setOnClickListener(onDayOfMonthClickListener);
            }

            textView.setVisibility(View.VISIBLE);
            textView.setText(String.valueOf(day));
        }
        // Take the last row `ViewGroup` from the UI (the row that may contain the days 29,30,31).
        ViewGroup lastRow = (ViewGroup) view.findViewWithTag("weekRow6");
        // Take the first cell of the last row.
        TextView textViewOfFirstCellOnLastRow = (TextView) view.findViewWithTag(DAY_OF_MONTH_TEXT + 36);

        // If the 36 cell isn't visible that mean that the last row will hasn't cells in the current month,
        // so we gone this last row.
        if(textViewOfFirstCellOnLastRow.getVisibility() == View.INVISIBLE){
            // Example: a 30-day month starting on Monday with Monday-first weeks ends in cell 30,
            // so cell 36 stays hidden and the sixth row is removed from layout.
            lastRow.setVisibility(GONE);
        }
        else{
            lastRow.setVisibility(VISIBLE);
        }
    }

    /**
     * Removes the circle from the cell that the date's day number and month offset point to; a
     * null date does nothing.
     */
    private void clearDayOfTheMonthStyle(Date date) {
        if (date != null) {
            // This only provides a fresh Calendar in the configured locale; its time is replaced
            // at once by the given date.
            Calendar cal = getCurrentCalendar();
            cal.setTime(date);
            ViewGroup buttonLayout = getDayOfMonthBackground(cal);
            buttonLayout.setBackgroundResource(android.R.color.transparent);
        }
    }

    private void addMonthOffset(int monthOffset) {
        // Calendar.add rolls the year over, so December plus one becomes January of the next year,
        // before the whole grid is redrawn.
        currentCalendar.add(Calendar.MONTH, monthOffset);

        initializeCalendar(currentCalendar);
    }

    private boolean isDaySelected(Date date) {
        // List.indexOf uses Date.equals, which compares exact milliseconds, so only a date with
        // the same time of day matches.
        return selectedDays.indexOf(date) != -1;
    }

    public void selectDay(Date date) {
        // In single-date mode the earliest stored date is removed and its circle cleared before
        // the new one is added.
        if (!multipleDate && selectedDays.size() > 0) {
            Date dateRemoved = selectedDays.remove(0);
            clearDayOfTheMonthStyle(dateRemoved);
        }
        // The date is added even if already present; the click listener calls this only for dates
        // that are not selected.
        selectedDays.add(date);
        markAsSelected(date);
    }

    public void deselectDay(Date date) {
        // The date must be in the list; otherwise indexOf gives -1 and remove(-1) throws
        // IndexOutOfBoundsException.
        int index = selectedDays.indexOf(date);
        Date dateRemoved = selectedDays.remove(index);

        clearDayOfTheMonthStyle(dateRemoved);
    }

    private void markAsSelected(Date date) {
        Calendar cal = getCurrentCalendar();
        cal.setTime(date);

        ViewGroup bgView = getDayOfMonthBackground(cal);
        // The circle is drawn behind the number on the day's background cell.
        bgView.setBackgroundResource(R.drawable.circle);
    }

    private ViewGroup getDayOfMonthBackground(Calendar cal) {
        return (ViewGroup) getView(DAY_OF_MONTH_BACKGROUND, cal);
    }

    private TextView getDayOfMonthText(Calendar cal) {
        return (TextView) getView(DAY_OF_MONTH_TEXT, cal);
    }

    private View getFirstUnderline(Calendar cal) {
        return getView(FIRST_UNDERLINE, cal);
    }

    private View getSecondUnderline(Calendar cal) {
        return getView(SECOND_UNDERLINE, cal);
    }

    private OnClickListener onDayOfMonthClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewGroup background = (ViewGroup) view;
            // Obtain the index and tag of the clicked view
            String tag = (String) background.getTag();
            // Strips the base name from a tag like "dayOfMonthContainer17" to get the cell index
            // "17".
            String id = tag.substring(DAY_OF_MONTH_CONTAINER.length(), tag.length());

            // Obtain the TextView
            TextView textView = (TextView) view.findViewWithTag(DAY_OF_MONTH_TEXT + id);

            // Obtain the selected date
            Calendar calendar = Calendar.getInstance();
            // The month and year come from currentCalendar and the time is midnight, so repeated
            // clicks on a cell build equal Dates for the toggle below.
            calendar.setTime(currentCalendar.getTime());
            // The day comes from the cell's visible text, so the cell index itself is not used for
            // the date.
            calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(textView.getText().toString()));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Toggle the selection of the clicked day
            if (isDaySelected(calendar.getTime())) {
                deselectDay(calendar.getTime());
            } else {
                selectDay(calendar.getTime());
            }
        }
    };

    /**
     * Returns the 1-based cell index of the date, e.g. day 10 in a month whose offset is 3 maps to
     * cell 13.
     */
    private int getDayIndexByDate(Calendar cal) {
        int monthOffset = getMonthOffset(cal);
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        return currentDay + monthOffset;
    }

    /**
     * Returns how many cells precede day 1 in the first row: 0 to 6, counted from Sunday or from
     * Monday depending on the default Calendar's first day of week.
     */
    private int getMonthOffset(Calendar cal) {
        Calendar calendarAux = Calendar.getInstance();
        calendarAux.setTime(cal.getTime());
        calendarAux.set(Calendar.DAY_OF_MONTH, 1);

        int firstDayOfWeek = calendarAux.getFirstDayOfWeek();
        int dayOfTheWeek = calendarAux.get(Calendar.DAY_OF_WEEK);

        if (firstDayOfWeek == Calendar.SUNDAY) {
            // Sunday-first: SUNDAY=1 gives 0, WEDNESDAY=4 gives 3.
            dayOfTheWeek--;
        } else {
            if(dayOfTheWeek == Calendar.SUNDAY){
                // Monday-first: Sunday is the last column, 6 cells after Monday; other days give
                // their constant minus 2, so MONDAY=2 gives 0.
                dayOfTheWeek = 6;
            }
            else{
                dayOfTheWeek = dayOfTheWeek - 2;
            }
        }
        return dayOfTheWeek;
    }

    /**
     * Maps a Calendar day constant to a 1-based column: unchanged for Sunday-first weeks,
     * otherwise Monday becomes 1 and Sunday 7.
     */
    private int getWeekIndex(int index, Calendar cal) {

        int firstDayOfWeek = cal.getFirstDayOfWeek();
        if (firstDayOfWeek == Calendar.SUNDAY) {
            return index;
        }
        if (index == Calendar.SUNDAY) {
            index = 7;
        } else {
            index--;
        }
        return index;
    }

    private View getView(String baseTag, Calendar cal) {
        int index = getDayIndexByDate(cal);
        String tag = baseTag + index;
        // Returns null if no view carries the computed tag.
        return this.view.findViewWithTag(tag);
    }

    private Calendar getCurrentCalendar() {
        // Returns a new Calendar set to now in the configured locale, not the displayed month.
        return Calendar.getInstance(context.getResources().getConfiguration().locale);
    }

    public boolean isMultipleDate() {
        return multipleDate;
    }

    /**
     * Changing the mode does not trim a selection that already has several dates.
     */
    public MultiDateCalendar setMultipleDate(boolean multipleDate) {
        this.multipleDate = multipleDate;
        return this;
    }

    public List<Date> getSelectedDays() {
        // The returned list is the live selection, so changes to it alter the selection directly.
        return selectedDays;
    }

    public MultiDateCalendar setSelectedDays(List<Date> selectedDays) {
        // Stores the given list itself without copying it or redrawing; circles change only at the
        // next month render.
        this.selectedDays = selectedDays;
        return this;
    }

    public void markCurrentDay() {
        Calendar cal = Calendar.getInstance();

        // Only the month numbers are compared; the number of today's cell turns light orange.
        if (cal.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH)) {
            TextView textView = getDayOfMonthText(cal);
            textView.setTextColor(context.getResources().getColor(R.color.light_orange));
        }
    }

    /**
     * The color is a colour resource id such as BLUE_COLOR. The underline is hidden again by the
     * next month render, since every cell is reset then.
     */
    public void markFirstUnderlineWithStyle(int color, Date date) {
        Calendar calendar = Calendar.getInstance(context.getResources().getConfiguration().locale);
        calendar.setTime(date);
        View firstUnderline = getFirstUnderline(calendar);
        firstUnderline.setVisibility(View.VISIBLE);
        firstUnderline.setBackgroundResource(color);
    }

    /**
     * Works like the first-underline method, on the second underline view of the date's cell.
     */
    public void markSecondUnderlineWithStyle(int color, Date date) {
        Calendar calendar = Calendar.getInstance(context.getResources().getConfiguration().locale);
        calendar.setTime(date);
        View secondUnderline = getSecondUnderline(calendar);
        secondUnderline.setVisibility(View.VISIBLE);
        secondUnderline.setBackgroundResource(color);
    }
}
