package com.wellano.android.solomo.app.Activities;

import android.content.Context;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the server's date strings (and chat epoch seconds) into the Spanish texts that the lists
 * and detail screens show, and back.
 *
 * Server dates come as "yyyy-MM-dd'T'HH:mm:ss.SSS" with an optional trailing "Z" (created_at,
 * start, end, booking_date), without milliseconds (blog dates), as a plain "yyyy-MM-dd", or, in an
 * experience's schedule rule, in the compact "yyyyMMdd'T'HHmmss" form (the rule is split on ':',
 * so its dates carry no colon). As everywhere else in the app (ModelActivity,
 * ReviewDetailFragment, EventDetailFragment's calendar entry), a trailing zone is dropped and the
 * wall time is read in the device's time zone, so the same string gives the same time on every
 * screen. A string that fits none of the forms is shown as it came.
 */
public class SharedDateFormatter {

    /**
     * Month and weekday names are always Mexican Spanish, whatever the device's language. Digits
     * are parsed and written with Locale.US instead.
     */
    private static final Locale LOCALE = new Locale("es", "MX");

    /**
     * Forms tried in order; a form is taken only when it consumes the whole string.
     */
    private static final String[] SERVER_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "yyyyMMdd'T'HHmmss",
            "yyyyMMdd'T'HHmm",
            "yyyyMMdd",
            "dd/MM/yyyy HH:mm",
            "dd/MM/yyyy"
    };

    /**
     * The form sent as booking_date; formatDateAvailable reads it back to the same instant.
     */
    private static final String RESERVATION_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * Elapsed times are counted in fixed spans: a "day" is 24 hours (86,400,000 ms), not a
     * calendar day. So 23 h after 23:00 yesterday still reads "hace 23 h".
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * The texts are the app's Spanish ones whatever the device's language, so the context is not
     * kept.
     */
    public SharedDateFormatter(Context context) {
    }

    /**
     * Time since a past server date: "hace un momento", "hace 5 min", "hace 3 h", "ayer",
     * "hace 4 días"; a week or more ago, or in the future, the date ("20 ago 2016").
     */
    public String wrangleServerTime(String serverTime) {
        Date date = parseServerDate(serverTime);
        if (date == null) {
            return serverTime == null ? "" : serverTime;
        }
        long diff = System.currentTimeMillis() - date.getTime();
        // A date slightly in the future, for example from clock skew, shows as a date and not as
        // "hace un momento". The cut-off is 7 × 86,400,000 = 604,800,000 ms.
        if (diff < 0 || diff >= 7 * DAY) {
            return format("d MMM yyyy", date);
        }
        if (diff < MINUTE) {
            return "hace un momento";
        }
        if (diff < HOUR) {
            // Integer division rounds down: 119 s gives "hace 1 min" and 3,599 s gives "hace 59
            // min".
            return "hace " + (diff / MINUTE) + " min";
        }
        if (diff < DAY) {
            return "hace " + (diff / HOUR) + " h";
        }
        long days = diff / DAY;
        // Here days is 1 to 6. "ayer" means 24 to 47 hours ago, not the previous calendar day.
        return days == 1 ? "ayer" : "hace " + days + " d\u00edas";
    }

    /**
     * With absoluteFlag (deal ends, event starts: dates that are usually ahead) the date and time,
     * "20 ago 2016, 18:00", or only the date when the time is midnight; otherwise the same as
     * wrangleServerTime.
     */
    public String wrangleServerTimeOptions(String serverTime, boolean absoluteFlag) {
        if (!absoluteFlag) {
            return wrangleServerTime(serverTime);
        }
        Date date = parseServerDate(serverTime);
        if (date == null) {
            return serverTime == null ? "" : serverTime;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Checked in the device's time zone, where every parse happens. A date-only string parses
        // to midnight, so it shows without a time.
        if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) {
            return format("d MMM yyyy", date);
        }
        return format("d MMM yyyy, HH:mm", date);
    }

    /**
     * Chat message time from epoch seconds. Short form: "18:05" today, "ayer 18:05",
     * "20 ago, 18:05" this year, "20 ago 2015, 18:05" before. Long form:
     * "sábado 20 de agosto de 2016, 18:05".
     */
    public String getStringTimeStampFromSeconds(long seconds, boolean longDateFormat) {
        Date date = new Date(seconds * 1000L);
        if (longDateFormat) {
            return format("EEEE d 'de' MMMM 'de' yyyy, HH:mm", date);
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        if (sameDay(then, now)) {
            return format("HH:mm", date);
        }
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add carries into the year, so on 1 January this is 31 December of the year
        // before. sameDay also compares the year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(then, yesterday)) {
            return "ayer " + format("HH:mm", date);
        }
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return format("d MMM, HH:mm", date);
        }
        return format("d MMM yyyy, HH:mm", date);
    }

    /**
     * Review date: "20/08/2016".
     */
    public String formatDateReview(String serverTime) {
        return formatServer("dd/MM/yyyy", serverTime);
    }

    /**
     * Deal start/end and booking date: "20 de agosto de 2016".
     */
    public String formatDateDeal(String serverTime) {
        return formatServer("d 'de' MMMM 'de' yyyy", serverTime);
    }

    /**
     * Event start: "Sábado 20 de agosto, 18:00".
     */
    public String formatDateEvent(String serverTime) {
        Date date = parseServerDate(serverTime);
        if (date == null) {
            return serverTime == null ? "" : serverTime;
        }
        return capitalize(format("EEEE d 'de' MMMM, HH:mm", date));
    }

    /**
     * Month of a booking for its date tile: "AGO".
     */
    public String formatDateMonth(String serverTime) {
        Date date = parseServerDate(serverTime);
        if (date == null) {
            return serverTime == null ? "" : serverTime;
        }
        // Any dot that the abbreviated month carries is removed before the text is upper-cased,
        // giving "AGO".
        return format("MMM", date).replace(".", "").toUpperCase(LOCALE);
    }

    /**
     * Day of the month of a booking: "20".
     */
    public String formatDateDay(String serverTime) {
        return formatServer("d", serverTime);
    }

    /**
     * Time of day of a booking: "18:00".
     */
    public String formatDateHours(String serverTime) {
        return formatServer("HH:mm", serverTime);
    }

    /**
     * A bookable slot: "Sábado 20 de agosto, 18:00".
     */
    public String formatAvailable(Date date) {
        if (date == null) {
            return "";
        }
        return capitalize(format("EEEE d 'de' MMMM, HH:mm", date));
    }

    /**
     * The booking_date sent when booking a slot: "2016-08-20T18:00:00.000", the slot's wall time.
     */
    public String formatReservacion(Date date) {
        // The pattern has no zone, so the device's wall time is written. parseServerDate reads it
        // back in the same zone to the same instant. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(RESERVATION_PATTERN, Locale.US).format(date);
    }

    /**
     * A date of an experience's schedule rule (FROM, UNTIL, DATES); null when it does not parse.
     */
    public Date formatDate(String date) {
        return parseServerDate(date);
    }

    /**
     * A booked date of the booked/check reply; null when it does not parse. A date sent with
     * formatReservacion comes back as the same instant, so it matches its slot.
     */
    public Date formatDateAvailable(String date) {
        return parseServerDate(date);
    }

    /**
     * A booking_date as epoch milliseconds, for the calendar; 0 when it does not parse.
     */
    public long experienceDateInMillis(String date) {
        Date parsed = parseServerDate(date);
        return parsed == null ? 0L : parsed.getTime();
    }

    // --------------------------------------------------

    private String formatServer(String pattern, String serverTime) {
        Date date = parseServerDate(serverTime);
        if (date == null) {
            return serverTime == null ? "" : serverTime;
        }
        return format(pattern, date);
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, LOCALE).format(date);
    }

    /**
     * Only the first character is upper-cased; "sábado 20 de agosto" becomes "Sábado 20 de
     * agosto".
     */
    private static String capitalize(String text) {
        if (text.length() == 0) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(LOCALE) + text.substring(1);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Both calendars must be in the same time zone; here both use the device default.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Parses any of SERVER_PATTERNS in the device's time zone, after dropping a trailing zone
     * ("Z", " UTC", "+01:00", "-0600") and cutting fractional seconds to milliseconds. Null for
     * null, empty or unknown text.
     */
    static Date parseServerDate(String serverTime) {
        if (serverTime == null) {
            return null;
        }
        String text = serverTime.trim();
        if (text.length() == 0) {
            return null;
        }
        // A zone suffix is stripped only from text with a 'T' or ':' after its first character.
        // The offset is dropped, not applied: "2016-08-20T18:00:00-0600" is read as 18:00 local
        // time.
        if (text.indexOf('T') > 0 || text.indexOf(':') > 0) {
            text = text.replaceFirst("(\\s?UTC|Z|[+-]\\d{2}:?\\d{2})$", "");
        }
        // Any run of digits after the last dot becomes exactly three, so "SSS" reads it as
        // milliseconds. ".5" becomes ".500" and ".123456" becomes ".123". Text with no digits
        // after its last dot is left alone.
        int dot = text.lastIndexOf('.');
        if (dot > 0 && dot < text.length() - 1 && text.substring(dot + 1).matches("\\d+")) {
            String fraction = text.substring(dot + 1);
            fraction = fraction.length() > 3 ? fraction.substring(0, 3) : (fraction + "00").substring(0, 3);
            text = text.substring(0, dot + 1) + fraction;
        }
        for (String pattern : SERVER_PATTERNS) {
            // A new formatter is made for each try because SimpleDateFormat keeps state between
            // calls. Non-lenient parsing rejects dates such as "2016-02-30".
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            sdf.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = sdf.parse(text, position);
            // Parsing stops at the first character it cannot use. Without the full-length check,
            // "yyyy-MM-dd" would accept the front of "2016-08-20T18:00" and lose the time.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
