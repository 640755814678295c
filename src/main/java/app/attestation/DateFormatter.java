/*
 * Builds a fresh SimpleDateFormat on each call, since sharing one is not thread-safe. The US
 * locale keeps English day and month names, and GMT makes the hour match the literal suffix.
 */
package app.attestation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats the HTTP Date header, e.g. "Tue, 15 Nov 1994 08:12:31 GMT".
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
