package app.util;

import java.util.Calendar;

public final class DateUtil {
    public static final DateUtil INSTANCE = new DateUtil();

    private DateUtil() {}

    // Returns 1 for today, 2 for an earlier day, 4 for a later day.
    public static int relativeDayCategory(long startTimeMillis) {
        // Both calendars use the default time zone, so the category follows local calendar days.
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startTimeMillis);
        int startYear = startCal.get(Calendar.YEAR);
        int startMonth = startCal.get(Calendar.MONTH);
        int startDay = startCal.get(Calendar.DAY_OF_MONTH);

        Calendar nowCal = Calendar.getInstance();
        int currentYear = nowCal.get(Calendar.YEAR);
        int currentMonth = nowCal.get(Calendar.MONTH);
        int currentDay = nowCal.get(Calendar.DAY_OF_MONTH);

        // Compares year, then month, then day. Time of day is ignored, so any moment earlier today
        // still yields 1.
        if (startYear >= currentYear) {
            if (startYear > currentYear) {
                return 4;
            }
            if (startMonth >= currentMonth) {
                if (startMonth > currentMonth) {
                    return 4;
                }
                if (startDay >= currentDay) {
                    if (startDay > currentDay) {
                        return 4;
                    }
                    return 1;
                }
                return 2;
            }
            return 2;
        }
        return 2;
    }
}
