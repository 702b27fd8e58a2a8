package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;

import com.wellano.android.solomo.app.Activities.SharedDateFormatter;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Issue 4: the server's date forms, as the feed, reviews, bookings and availability read them. */
public class SharedDateFormatterTest {

    private final SharedDateFormatter mFormatter = new SharedDateFormatter(null);

    @Test
    public void serverDatesReadTheSameWithOrWithoutMillisecondsAndZone() {
        Date fiveMinutesAgo = new Date(System.currentTimeMillis() - 5 * 60 * 1000L - 1000L);
        String wall = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(fiveMinutesAgo);
        // a feed item's created_at
        for (String created : new String[]{wall + ".000Z", wall + ".000", wall + "Z", wall}) {
            assertEquals(created, "hace 5 min", mFormatter.wrangleServerTime(created));
        }
        // a review's created_at, a blog date, a booking_date
        for (String date : new String[]{"2016-08-20T18:05:00.000Z", "2016-08-20T18:05:00Z", "2016-08-20T18:05:00.123456",
                "2016-08-20 18:05:00"}) {
            assertEquals(date, "20/08/2016", mFormatter.formatDateReview(date));
            assertEquals(date, "18:05", mFormatter.formatDateHours(date));
        }
    }

    @Test
    public void aBookedSlotReadsBackAsTheSameSlot() {
        Calendar slot = Calendar.getInstance();
        slot.add(Calendar.DAY_OF_MONTH, 3);
        slot.set(Calendar.HOUR_OF_DAY, 11);
        slot.set(Calendar.MINUTE, 0);
        slot.set(Calendar.SECOND, 0);
        slot.set(Calendar.MILLISECOND, 0);
        // the booking_date sent, as booked/check answers it (echoed, or with a zone)
        String sent = mFormatter.formatReservacion(slot.getTime());
        assertEquals(slot.getTimeInMillis(), mFormatter.formatDateAvailable(sent).getTime());
        assertEquals(slot.getTimeInMillis(), mFormatter.formatDateAvailable(sent + "Z").getTime());
        // a schedule rule's FROM / UNTIL / DATES (no colons: the rule is split on them)
        String rule = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(slot.getTime());
        assertEquals(slot.getTimeInMillis(), mFormatter.formatDate(rule).getTime());
    }
}
