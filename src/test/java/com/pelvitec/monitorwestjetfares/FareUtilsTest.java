/*
 * Unit tests for FareUtils' parsers and formatters, run on the plain JVM. Tests that depend on
 * number formats first set the default locale to US, and it stays set for later tests in the same
 * JVM.
 */
package com.pelvitec.monitorwestjetfares;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

/** The parsing and formatting rules that the screens and the fare check rest on. */
public class FareUtilsTest {

    @Test
    public void parsersGiveZeroForEmptyNullAndMalformedInput() {
        // Each of the three parsers must give zero, never throw, for empty, null and non-numeric
        // text.
        for (String bad : new String[] {"", null, "abc"}) {
            assertEquals(0, FareUtils.parseIntOrZero(bad));
            assertEquals(0f, FareUtils.parseFloatOrZero(bad), 0);
            assertEquals(0d, FareUtils.parseDoubleOrZero(bad), 0);
        }
    }

    @Test
    public void groupedInputIsReadByTheIntAndFloatParsersOnly() {
        Locale.setDefault(Locale.US);
        // The int parser reads "1,234" as 1234 through grouping and cuts "7.9" to 7. The double
        // parser gives 0 for grouped "1,234" but reads a plain negative decimal.
        assertEquals(1234, FareUtils.parseIntOrZero("1,234"));
        assertEquals(7, FareUtils.parseIntOrZero("7.9"));
        assertEquals(1234.5f, FareUtils.parseFloatOrZero("1,234.5"), 0);
        assertEquals(0d, FareUtils.parseDoubleOrZero("1,234"), 0);
        assertEquals(-114.07d, FareUtils.parseDoubleOrZero("-114.07"), 0);
    }

    @Test
    public void currencyFollowsTheAirportIndexAndDefaultsToCanadian() {
        assertEquals("Canadian Dollar (CAD)", FareUtils.currencyName(0));
        assertEquals("US Dollar (USD)", FareUtils.currencyName(1));
        assertEquals("Euro (EUR)", FareUtils.currencyName(33));
        assertEquals("British Pound (GBP)", FareUtils.currencyName(42));
        // Index 152, index 153 (one past the 153 airports, counted 0 to 152) and -1 all fall back
        // to the Canadian dollar.
        assertEquals("Canadian Dollar (CAD)", FareUtils.currencyName(152));
        assertEquals("Canadian Dollar (CAD)", FareUtils.currencyName(153));
        assertEquals("Canadian Dollar (CAD)", FareUtils.currencyName(-1));
    }

    @Test
    public void datesAndTimesAreFormattedForTheScreens() {
        Locale.setDefault(Locale.US);
        // Only the leading "HH:MM" is used, so "14:05 Depart" gives "02:05 PM". Text without a
        // time, and null, give an empty string.
        assertEquals("02:05 PM", FareUtils.toTwelveHourTime("14:05 Depart"));
        assertEquals("", FareUtils.toTwelveHourTime("noon"));
        assertEquals("", FareUtils.toTwelveHourTime(null));
        assertEquals("Dec", FareUtils.monthAbbreviation(12));
        // Months outside 1 to 12 (such as 0 and 13) fall back to "Jan".
        assertEquals("Jan", FareUtils.monthAbbreviation(0));
        assertEquals("Jan", FareUtils.monthAbbreviation(13));
        assertEquals("05", FareUtils.toTwoDigits(5));
        assertEquals("12", FareUtils.toTwoDigits(12));
    }
}
