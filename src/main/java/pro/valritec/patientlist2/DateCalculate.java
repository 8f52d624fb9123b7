/*
 * Turns "dd.MM.yyyy" dates into elapsed-time figures. gatDays gives whole days to now, and getDate
 * formats the date n days before today. genDate uses gatDays to choose a unit, days up to 31 and
 * months up to 365, otherwise years. It then re-parses the date to count calendar months or years
 * and adds the matching grammatical form from string resources.
 */
package pro.valritec.patientlist2;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static java.util.Calendar.DATE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

public class DateCalculate {
    /**
     * Whole days from a "dd.MM.yyyy" date to now, counting from midnight of that date and rounding
     * down. A date that cannot be parsed counts as now (0 days), as a missing date counts as today.
     */
    public int gatDays(String string) {
        // SimpleDateFormat is lenient by default, so an out-of-range day such as "32.01.2020"
        // rolls over into the next month instead of failing.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        Date date = new Date();
        try {date = format.parse(string);}
        catch (ParseException e) {e.printStackTrace();}
        Calendar a = Calendar.getInstance();
        a.setTime(date);
        Calendar b = Calendar.getInstance();
        // Both times are taken as local wall-clock time (zone and daylight-saving offsets added),
        // so a 23- or 25-hour day between them still counts as one day of 86,400,000 ms.
        long milis1 = a.getTimeInMillis() + a.get(Calendar.ZONE_OFFSET) + a.get(Calendar.DST_OFFSET);
        long milis2 = b.getTimeInMillis() + b.get(Calendar.ZONE_OFFSET) + b.get(Calendar.DST_OFFSET);
        long diff = milis2-milis1;
        // Integer division truncates toward zero. For example, 3 days and 15 hours gives 3, and a
        // date less than a day in the future gives 0.
        long diffDays = diff / (24 * 60 * 60 * 1000);
        return (int)diffDays;
    }
    public String getDate (int n){
        Calendar c = Calendar.getInstance();
        int date = c.get(Calendar.DATE);
        // Calendar is lenient, so a day below 1 rolls back into the previous month. On day 3 with
        // n = 5 the day becomes -2, two days before the last day of the previous month. A negative
        // n gives a future date.
        c.set(Calendar.DATE,date-n);
        DateFormat d = new SimpleDateFormat("dd.MM.yyyy");
        return d.format(c.getTime());
    }
    // Picks the grammatical form of "days" / "months" / "years" that fits the number
    public String genDate (String datee, Context context) {
        String s = " ";
        // Negative counts from future dates also take the first branch and get the days5 form,
        // e.g. "-2 " plus that word.
        int n = gatDays(datee);
        if (n<=31){
            s = context.getString(R.string.days5);
            // Counts 11 to 14, and every count not listed below, keep the days5 form set just
            // above.
            switch (n){
                case 1: s = context.getString(R.string.days1); break;
                case 2: s = context.getString(R.string.days2); break;
                case 3: s = context.getString(R.string.days2); break;
                case 4: s = context.getString(R.string.days2); break;
                case 21: s = context.getString(R.string.days1); break;
                case 22: s = context.getString(R.string.days2); break;
                case 23: s = context.getString(R.string.days2); break;
                case 24: s = context.getString(R.string.days2); break;
                case 31: s = context.getString(R.string.days1); break;
                default: s = context.getString(R.string.days5);
            }
            return n+" "+s;
        }
        else if (n>31 && n<=365) {
            Calendar today= Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            // An unparsable date never reaches this branch, because gatDays returns 0 for it and
            // the first branch is taken, so d is set here.
            Date d = null;
            try {d = format.parse(datee);}
            catch (ParseException e) {e.printStackTrace();}
            Calendar pat = Calendar.getInstance();
            pat.setTime(d);
            // Counts full months: the count is lowered when this month's day has not yet come, so
            // from 20.01 to 05.03 gives 1.
            int month = (today.get(YEAR) - pat.get(YEAR)) * 12 + today.get(MONTH) - pat.get(MONTH);
            if (pat.get(DATE) > today.get(DATE))
                month--;
            s = context.getString(R.string.month5);
            // Only 1 to 4 have their own forms; 0 and 5 or more use month5.
            switch (month){
                case 1: s = context.getString(R.string.month1); break;
                case 2: s = context.getString(R.string.month2); break;
                case 3: s = context.getString(R.string.month2); break;
                case 4: s = context.getString(R.string.month2); break;
                default: s = context.getString(R.string.month5);
            }
            return month+" "+s;
        } else {
            Calendar today= Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            Date d = null;
            try {d = format.parse(datee);}
            catch (ParseException e) {e.printStackTrace();}
            Calendar pat = Calendar.getInstance();
            pat.setTime(d);
            // Counts full years and lowers the count when this year's anniversary has not yet
            // come. For example, 15.06.2000 seen on 10.06.2030 gives 29.
            int year = today.get(YEAR) - pat.get(YEAR);
            if (pat.get(MONTH) > today.get(MONTH))
                year--;
            else if (pat.get(MONTH) == today.get(MONTH) && pat.get(DATE) > today.get(DATE))
                year--;
            s = context.getString(R.string.year5);
            // 1, 21, 31 ... 91 take the year1 form and 2-4, 22-24 ... 92-94 the year2 form; the
            // rest, 11-14 among them, fall through to year5.
            switch (year){
                case 1: s = context.getString(R.string.year1); break;
                case 21: s = context.getString(R.string.year1); break;
                case 31: s = context.getString(R.string.year1); break;
                case 41: s = context.getString(R.string.year1); break;
                case 51: s = context.getString(R.string.year1); break;
                case 61: s = context.getString(R.string.year1); break;
                case 71: s = context.getString(R.string.year1); break;
                case 81: s = context.getString(R.string.year1); break;
                case 91: s = context.getString(R.string.year1); break;
                case 2: s = context.getString(R.string.year2); break;
                case 3: s = context.getString(R.string.year2); break;
                case 4: s = context.getString(R.string.year2); break;
                case 22: s = context.getString(R.string.year2); break;
                case 23: s = context.getString(R.string.year2); break;
                case 24: s = context.getString(R.string.year2); break;
                case 32: s = context.getString(R.string.year2); break;
                case 33: s = context.getString(R.string.year2); break;
                case 34: s = context.getString(R.string.year2); break;
                case 42: s = context.getString(R.string.year2); break;
                case 43: s = context.getString(R.string.year2); break;
                case 44: s = context.getString(R.string.year2); break;
                case 52: s = context.getString(R.string.year2); break;
                case 53: s = context.getString(R.string.year2); break;
                case 54: s = context.getString(R.string.year2); break;
                case 62: s = context.getString(R.string.year2); break;
                case 63: s = context.getString(R.string.year2); break;
                case 64: s = context.getString(R.string.year2); break;
                case 72: s = context.getString(R.string.year2); break;
                case 73: s = context.getString(R.string.year2); break;
                case 74: s = context.getString(R.string.year2); break;
                case 82: s = context.getString(R.string.year2); break;
                case 83: s = context.getString(R.string.year2); break;
                case 84: s = context.getString(R.string.year2); break;
                case 92: s = context.getString(R.string.year2); break;
                case 93: s = context.getString(R.string.year2); break;
                case 94: s = context.getString(R.string.year2); break;
                default: s = context.getString(R.string.year5);
            }
            return year+" "+s; }}
}
