/*
 * Tests the details screen. details() writes result0 in the line layout the fare check leaves,
 * then opens kind 0's screen without a widget id, as a widget tap would. It then taps the result
 * button and starts the ResultActivity named by the intent that tap sent. The tests read each
 * pager page's date, route and direction and the rows of result_layout. They check that "RT
 * "-prefixed lines go to a second page with the prefix dropped, and that the " NF" and "NE"
 * markers and a missing file each give a fixed message.
 */
package com.pelvitec.monitorwestjetfares;

import static com.pelvitec.monitorwestjetfares.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The details screen, opened from a configuration screen's result button. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /** Writes result0 as the fare check leaves it (none: no file), taps the result button and returns the pager. */
    static ViewPager details(String... resultLines) throws Exception {
        File file = new File(app().getFilesDir(), "result0");
        // Deletes result0 first, so a call with no lines tests a missing file, and repeated calls
        // within one test never see an earlier file.
        file.delete();
        if (resultLines.length > 0) {
            // The lines are joined with "\n" and there is no trailing newline.
            Files.write(file.toPath(), String.join("\n", resultLines).getBytes());
        }
        Activity screen = open(0, null).get();
        click(screen, R.id.st_result);
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), tap.getComponent().getClassName());
        Activity result = start(tap).get();
        // The result screen must set ResViewActive in the "control" preferences once it is
        // started.
        assertTrue(prefs("control").getBoolean("ResViewActive", false));
        // Idling the main looper lets the pager lay out its pages, so getChildAt returns them.
        idle();
        return (ViewPager) result.findViewById(R.id.pager);
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static String body(View page) {
        LinearLayout rows = (LinearLayout) page.findViewById(R.id.result_layout);
        StringBuilder text = new StringBuilder();
        // Appends each row's text plus '\n', so a one-row body ends in exactly one newline, as the
        // expected strings do.
        for (int i = 0; i < rows.getChildCount(); i++) {
            text.append(((TextView) rows.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void aRoundTripShowsOutboundAndReturnPages() throws Exception {
        saved(0, "0");
        ViewPager pager = details("Flight Date: 15 Dec 2026", "Calgary to Toronto ", "RT Flight Date: 16 Dec 2026",
                "RT Toronto to Calgary ", " ", "Flight No.     : 1", "Economy Fare   : 245.50 CAD",
                "RT  ", "RT Flight No.     : 1", "RT Economy Fare   : 268.40 CAD");
        // The outbound and "RT "-prefixed return lines must give exactly two pages.
        assertEquals(2, pager.getAdapter().getCount());
        View outbound = pager.getChildAt(0);
        View inbound = pager.getChildAt(1);
        assertEquals("Flight Date: 15 Dec 2026", text(outbound, R.id.dateField));
        assertEquals("Outbounds:", text(outbound, R.id.direction));
        assertTrue(body(outbound).contains("Economy Fare   : 245.50 CAD"));
        assertEquals("Flight Date: 16 Dec 2026", text(inbound, R.id.dateField));
        // The return page's route drops the "RT " prefix.
        assertEquals("Toronto to Calgary ", text(inbound, R.id.routeField));
        assertEquals("Returns:", text(inbound, R.id.direction));
        assertTrue(body(inbound).contains("Economy Fare   : 268.40 CAD"));
        // The outbound fare must not leak onto the return page.
        assertFalse(body(inbound).contains("245.50"));
    }

    @Test
    public void noFlightAConnectionErrorAndNoCheckYetAreSaid() throws Exception {
        saved(0, "0");
        ViewPager pager = details("Flight Date: 15 Dec 2026", "Calgary to Toronto ", " NF");
        assertEquals("No flight is matching your search criteria.\n", body(pager.getChildAt(0)));
        // "NE" alone, with no date or route lines, must still give one page carrying the
        // connection message.
        pager = details("NE");
        assertEquals("Connection Error\n", body(pager.getChildAt(0)));
        pager = details();
        assertEquals("No fare checking has been done so far. Please check back later...\n",
                body(pager.getChildAt(0)));
    }
}
