/*
 * Static helpers that turn loosely formatted text into numbers and times, and turn small integer
 * codes into display strings. Each parser catches every exception, including the
 * NullPointerException a null argument raises, and falls back to zero or an empty string, so
 * callers always get a value and never an error. The methods keep no shared state and do not call
 * one another, so they can be used in any order. Formatters are created inside each call, so
 * concurrent calls never share formatter state.
 */
package com.pelvitec.monitorwestjetfares;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * All members are static and package-private, so only classes in this package can call them, and
 * the class holds no fields.
 */
public class FareUtils {

    /**
     * Parses with Double.valueOf, so the text must be a whole Java floating-point literal: "12.5"
     * gives 12.5, "1e3" gives 1000.0, but "1,234" throws and becomes 0.0.
     */
    static Double parseDoubleOrZero(String s) {
        double d = 0;
        try {
            // Empty text skips parsing and keeps 0. A null argument fails here with a
            // NullPointerException, which the catch below also turns into 0.
            if (!s.isEmpty()) {
                // Double.valueOf trims leading and trailing whitespace, so " 12.5 " still parses.
                // The boxed result is unboxed into the primitive here and boxed again on return.
                d = Double.valueOf(s);
            }
        } catch (Exception ee) {
            // Any parse failure leaves zero, so a caller cannot tell "0" from bad or missing
            // input.
            d = 0D;
        }
        return d;
    }

    /**
     * Pads single digits with a leading zero for fixed-width date and time pieces. For example, 7
     * gives "07", 12 gives "12", and 123 stays "123" because nothing is ever truncated.
     */
    static String toTwoDigits(int i) {
        if (i < 10) {
            return "0" + Integer.toString(i);
        }
        return Integer.toString(i);
    }

    /**
     * Unlike parseDoubleOrZero, this parses with DecimalFormat, which reads the longest leading
     * number it can and ignores the rest. So "12abc" gives 12, while "abc" throws a ParseException
     * and gives 0.
     */
    static int parseIntOrZero(String s) {
        int i = 0;
        try {
            // A no-argument DecimalFormat uses the default locale's grouping and decimal symbols,
            // so "1,234" gives 1234 in a locale with a comma for grouping, but parses differently
            // elsewhere.
            DecimalFormat f = new DecimalFormat();
            if (!s.isEmpty()) {
                // intValue truncates toward zero, so "3.9" gives 3 and "-3.9" gives -3.
                i = f.parse(s).intValue();
            }
        } catch (Exception ee) {
            // Null input, empty-string parse errors and unparseable text all end here, or at the
            // initial zero.
            i = 0;
        }
        return i;
    }

    /**
     * Maps a 1-based month number to its three-letter English abbreviation, so 1 gives "Jan" and
     * 12 gives "Dec".
     */
    static String monthAbbreviation(int i) {
        switch (i) {
            case 1:
                return "Jan";
            case 2:
                return "Feb";
            case 3:
                return "Mar";
            case 4:
                return "Apr";
            case 5:
                return "May";
            case 6:
                return "Jun";
            case 7:
                return "Jul";
            case 8:
                return "Aug";
            case 9:
                return "Sep";
            case 10:
                return "Oct";
            case 11:
                return "Nov";
            case 12:
                return "Dec";
            // Any number outside 1 to 12, including 0 and 13, returns "Jan" rather than failing,
            // so bad input is hidden as January.
            default:
                return "Jan";
        }
    }

    /**
     * Same leading-number DecimalFormat parsing as parseIntOrZero, but the fraction is kept. "3.9"
     * gives 3.9f, and "1,234.5" gives 1234.5f under a comma-grouping locale. Values beyond float
     * precision are rounded by floatValue.
     */
    static Float parseFloatOrZero(String s) {
        float f = 0;
        try {
            DecimalFormat fm = new DecimalFormat();
            if (!s.isEmpty()) {
                // DecimalFormat.parse returns a Long or a Double depending on the text, and
                // floatValue narrows either one to float.
                f = fm.parse(s).floatValue();
            }
        } catch (Exception ee) {
            // Null, unparseable or otherwise failing input returns 0, the same value as a real
            // zero.
            f = 0F;
        }
        return f;
    }

    /**
     * Looks up a currency display name by integer index from 0 to 152. Most indexes give the US
     * dollar name, some give the Canadian name, 33 gives the euro name and 42 gives the pound
     * name.
     */
    static String currencyName(int i) {
        // This initial value is the result for any index with no case, including negatives and
        // anything above 152, so out-of-range codes quietly read as Canadian dollars.
        String c = "Canadian Dollar (CAD)";
        // Every case assigns and breaks, so exactly one name is picked, and a new index needs only
        // a new case with its own break.
        switch (i) {
            case 0:
                c = "Canadian Dollar (CAD)";
                break;
            case 1:
                c = "US Dollar (USD)";
                break;
            case 2:
                c = "US Dollar (USD)";
                break;
            case 3:
                c = "US Dollar (USD)";
                break;
            case 4:
                c = "US Dollar (USD)";
                break;
            case 5:
                c = "US Dollar (USD)";
                break;
            case 6:
                c = "US Dollar (USD)";
                break;
            case 7:
                c = "US Dollar (USD)";
                break;
            case 8:
                c = "US Dollar (USD)";
                break;
            case 9:
                c = "US Dollar (USD)";
                break;
            case 10:
                c = "Canadian Dollar (CAD)";
                break;
            case 11:
                c = "US Dollar (USD)";
                break;
            case 12:
                c = "US Dollar (USD)";
                break;
            case 13:
                c = "US Dollar (USD)";
                break;
            case 14:
                c = "Canadian Dollar (CAD)";
                break;
            case 15:
                c = "US Dollar (USD)";
                break;
            case 16:
                c = "US Dollar (USD)";
                break;
            case 17:
                c = "US Dollar (USD)";
                break;
            case 18:
                c = "US Dollar (USD)";
                break;
            case 19:
                c = "US Dollar (USD)";
                break;
            case 20:
                c = "Canadian Dollar (CAD)";
                break;
            case 21:
                c = "US Dollar (USD)";
                break;
            case 22:
                c = "US Dollar (USD)";
                break;
            case 23:
                c = "US Dollar (USD)";
                break;
            case 24:
                c = "US Dollar (USD)";
                break;
            case 25:
                c = "US Dollar (USD)";
                break;
            case 26:
                c = "Canadian Dollar (CAD)";
                break;
            case 27:
                c = "US Dollar (USD)";
                break;
            case 28:
                c = "US Dollar (USD)";
                break;
            case 29:
                c = "US Dollar (USD)";
                break;
            case 30:
                c = "Canadian Dollar (CAD)";
                break;
            case 31:
                c = "US Dollar (USD)";
                break;
            case 32:
                c = "US Dollar (USD)";
                break;
            case 33:
                // Of the indexes 0 to 152, this is the one entry giving the euro name.
                c = "Euro (EUR)";
                break;
            case 34:
                c = "Canadian Dollar (CAD)";
                break;
            case 35:
                c = "US Dollar (USD)";
                break;
            case 36:
                c = "US Dollar (USD)";
                break;
            case 37:
                c = "Canadian Dollar (CAD)";
                break;
            case 38:
                c = "US Dollar (USD)";
                break;
            case 39:
                c = "Canadian Dollar (CAD)";
                break;
            case 40:
                c = "Canadian Dollar (CAD)";
                break;
            case 41:
                c = "US Dollar (USD)";
                break;
            case 42:
                // Of the indexes 0 to 152, this is the one entry giving the pound sterling name.
                c = "British Pound (GBP)";
                break;
            case 43:
                c = "US Dollar (USD)";
                break;
            case 44:
                c = "Canadian Dollar (CAD)";
                break;
            case 45:
                c = "US Dollar (USD)";
                break;
            case 46:
                c = "US Dollar (USD)";
                break;
            case 47:
                c = "Canadian Dollar (CAD)";
                break;
            case 48:
                c = "Canadian Dollar (CAD)";
                break;
            case 49:
                c = "US Dollar (USD)";
                break;
            case 50:
                c = "US Dollar (USD)";
                break;
            case 51:
                c = "US Dollar (USD)";
                break;
            case 52:
                c = "US Dollar (USD)";
                break;
            case 53:
                c = "US Dollar (USD)";
                break;
            case 54:
                c = "US Dollar (USD)";
                break;
            case 55:
                c = "US Dollar (USD)";
                break;
            case 56:
                c = "US Dollar (USD)";
                break;
            case 57:
                c = "Canadian Dollar (CAD)";
                break;
            case 58:
                c = "US Dollar (USD)";
                break;
            case 59:
                c = "Canadian Dollar (CAD)";
                break;
            case 60:
                c = "US Dollar (USD)";
                break;
            case 61:
                c = "US Dollar (USD)";
                break;
            case 62:
                c = "Canadian Dollar (CAD)";
                break;
            case 63:
                c = "US Dollar (USD)";
                break;
            case 64:
                c = "US Dollar (USD)";
                break;
            case 65:
                c = "US Dollar (USD)";
                break;
            case 66:
                c = "US Dollar (USD)";
                break;
            case 67:
                c = "US Dollar (USD)";
                break;
            case 68:
                c = "US Dollar (USD)";
                break;
            case 69:
                c = "Canadian Dollar (CAD)";
                break;
            case 70:
                c = "US Dollar (USD)";
                break;
            case 71:
                c = "US Dollar (USD)";
                break;
            case 72:
                c = "US Dollar (USD)";
                break;
            case 73:
                c = "US Dollar (USD)";
                break;
            case 74:
                c = "US Dollar (USD)";
                break;
            case 75:
                c = "US Dollar (USD)";
                break;
            case 76:
                c = "US Dollar (USD)";
                break;
            case 77:
                c = "US Dollar (USD)";
                break;
            case 78:
                c = "US Dollar (USD)";
                break;
            case 79:
                c = "US Dollar (USD)";
                break;
            case 80:
                c = "US Dollar (USD)";
                break;
            case 81:
                c = "Canadian Dollar (CAD)";
                break;
            case 82:
                c = "US Dollar (USD)";
                break;
            case 83:
                c = "US Dollar (USD)";
                break;
            case 84:
                c = "Canadian Dollar (CAD)";
                break;
            case 85:
                c = "US Dollar (USD)";
                break;
            case 86:
                c = "Canadian Dollar (CAD)";
                break;
            case 87:
                c = "US Dollar (USD)";
                break;
            case 88:
                c = "US Dollar (USD)";
                break;
            case 89:
                c = "US Dollar (USD)";
                break;
            case 90:
                c = "US Dollar (USD)";
                break;
            case 91:
                c = "US Dollar (USD)";
                break;
            case 92:
                c = "US Dollar (USD)";
                break;
            case 93:
                c = "US Dollar (USD)";
                break;
            case 94:
                c = "US Dollar (USD)";
                break;
            case 95:
                c = "US Dollar (USD)";
                break;
            case 96:
                c = "US Dollar (USD)";
                break;
            case 97:
                c = "Canadian Dollar (CAD)";
                break;
            case 98:
                c = "US Dollar (USD)";
                break;
            case 99:
                c = "US Dollar (USD)";
                break;
            case 100:
                c = "Canadian Dollar (CAD)";
                break;
            case 101:
                c = "US Dollar (USD)";
                break;
            case 102:
                c = "US Dollar (USD)";
                break;
            case 103:
                c = "US Dollar (USD)";
                break;
            case 104:
                c = "US Dollar (USD)";
                break;
            case 105:
                c = "US Dollar (USD)";
                break;
            case 106:
                c = "US Dollar (USD)";
                break;
            case 107:
                c = "Canadian Dollar (CAD)";
                break;
            case 108:
                c = "US Dollar (USD)";
                break;
            case 109:
                c = "US Dollar (USD)";
                break;
            case 110:
                c = "US Dollar (USD)";
                break;
            case 111:
                c = "Canadian Dollar (CAD)";
                break;
            case 112:
                c = "US Dollar (USD)";
                break;
            case 113:
                c = "Canadian Dollar (CAD)";
                break;
            case 114:
                c = "US Dollar (USD)";
                break;
            case 115:
                c = "US Dollar (USD)";
                break;
            case 116:
                c = "US Dollar (USD)";
                break;
            case 117:
                c = "US Dollar (USD)";
                break;
            case 118:
                c = "US Dollar (USD)";
                break;
            case 119:
                c = "US Dollar (USD)";
                break;
            case 120:
                c = "US Dollar (USD)";
                break;
            case 121:
                c = "US Dollar (USD)";
                break;
            case 122:
                c = "US Dollar (USD)";
                break;
            case 123:
                c = "US Dollar (USD)";
                break;
            case 124:
                c = "US Dollar (USD)";
                break;
            case 125:
                c = "Canadian Dollar (CAD)";
                break;
            case 126:
                c = "US Dollar (USD)";
                break;
            case 127:
                c = "US Dollar (USD)";
                break;
            case 128:
                c = "US Dollar (USD)";
                break;
            case 129:
                c = "Canadian Dollar (CAD)";
                break;
            case 130:
                c = "US Dollar (USD)";
                break;
            case 131:
                c = "US Dollar (USD)";
                break;
            case 132:
                c = "US Dollar (USD)";
                break;
            case 133:
                c = "US Dollar (USD)";
                break;
            case 134:
                c = "Canadian Dollar (CAD)";
                break;
            case 135:
                c = "US Dollar (USD)";
                break;
            case 136:
                c = "Canadian Dollar (CAD)";
                break;
            case 137:
                c = "Canadian Dollar (CAD)";
                break;
            case 138:
                c = "Canadian Dollar (CAD)";
                break;
            case 139:
                c = "US Dollar (USD)";
                break;
            case 140:
                c = "US Dollar (USD)";
                break;
            case 141:
                c = "US Dollar (USD)";
                break;
            case 142:
                c = "Canadian Dollar (CAD)";
                break;
            case 143:
                c = "US Dollar (USD)";
                break;
            case 144:
                c = "Canadian Dollar (CAD)";
                break;
            case 145:
                c = "US Dollar (USD)";
                break;
            case 146:
                c = "US Dollar (USD)";
                break;
            case 147:
                c = "US Dollar (USD)";
                break;
            case 148:
                c = "Canadian Dollar (CAD)";
                break;
            case 149:
                c = "US Dollar (USD)";
                break;
            case 150:
                c = "Canadian Dollar (CAD)";
                break;
            case 151:
                c = "Canadian Dollar (CAD)";
                break;
            case 152:
                c = "Canadian Dollar (CAD)";
                break;
        }
        // The result is never null, since each path assigns one of the literal names.
        return c;
    }

    /**
     * Converts a 24-hour "HH:mm" time, which may carry a trailing word, into 12-hour "hh:mm a"
     * form. For example, "14:05 EST" gives "02:05 PM", and "09:30" gives "09:30 AM". The AM/PM
     * marker text comes from the default locale.
     */
    static String toTwelveHourTime(String s) {
        // The SimpleDateFormat here is lenient by default, so out-of-range values roll over:
        // "25:00" parses as 01:00 of the next day and formats as "01:00 AM".
        SimpleDateFormat h24 = new SimpleDateFormat("HH:mm");
        // The "hh" pattern zero-pads the hour, and midnight prints as 12, so "00:15" gives "12:15
        // AM".
        SimpleDateFormat h12 = new SimpleDateFormat("hh:mm a");
        // The empty string is returned when the parse or format step throws. Callers should treat
        // "" as "no time".
        String time = "";
        // The regex matches anywhere, not just after the time. So a leading space removes the time
        // itself: " 14:05" becomes "", and the parse then fails and returns "". Text without
        // whitespace passes through unchanged.
        try {
            // Drops the first whitespace and the word following it before parsing
            time = h12.format(h24.parse(s.replaceFirst("\\s\\S+", "")));
        } catch (Exception ee) {
        }
        // The exception is swallowed without logging. Null input, which fails on replaceFirst,
        // also yields "".
        return time;
    }
}
