/*
 * Feeds hand-built report sentences through the gv300wins Evaluator and Parser and checks the
 * ParsedMessage fields each report type yields. Sentences are assembled from shared pieces. T
 * holds the GPS time plus four more fields and an empty one, and SENT holds the send time. Every
 * template ends with a count number before '$'. accept requires the evaluator to pass a sentence
 * before parsing it, so a refused header fails the test before any parsing happens. Templates
 * carry '@' where the motion-state code goes, and each test replaces it with the code it needs;
 * the gv300 classes are checked on the version the wins classes reject.
 */
package com.lw.tracking.mobile.cloudgps.parsing;

import com.lw.tracking.mobile.cloudgps.parsing.core.MessageTypes;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.IgnitionState;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.MotionState;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300wins.Evaluator;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300wins.Parser;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.results.*;

import org.junit.After;
import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.*;

/**
 * Sentences built from the decoders' field positions; "@" marks the motion state field.
 */
public class QueclinkParsingTest {
    /**
     * The first value of T is the GPS time that NOON_UTC encodes; SENT is five seconds later and
     * is never compared, so a parsed time equal to NOON_UTC shows the GPS time was the one read.
     */
    private static final String T = ",20240101120000,0334,0020,1A2B,3C4D,", SENT = ",20240101120005,";
    /**
     * FRI and ERI carry one position block: the field before the accuracy is the block count, here
     * 1, then accuracy, speed, heading, altitude, longitude, latitude and T; mileage follows, and
     * '@' sits sixth from the end.
     */
    private static final String FRI = "+RESP:GTFRI,278601,861001,GV,0,10,1,1,45.5,90,100.0,-99.1,19.4" + T + ",123.4,0:10,,,,@,,," + SENT + "0A$";
    private static final String ERI = "+RESP:GTERI,278601,861001,GV,0,,10,1,2,30.0,180,50.0,-99.2,19.5" + T + ",200.5,0:10,,,,@,,," + SENT + "0B$";
    /**
     * UDT has extra fields before the IMEI; the fields after its mileage feed the
     * externalPowerVcc, geoFenceStatus and charging checks in the first test.
     */
    private static final String UDT = "+RESP:GTUDT,278601,a,b,c,861001,GV,10,x,1,1,20.0,270,30.0,-99.5,19.8" + T
            + ",500.0,,,,1,9,1,1200,1300,3,,,12500,85.5,1,@,,," + SENT + "0E$";

    /** 2024-01-01 12:00:00 UTC, the units' GPS time in T. */
    private static final long NOON_UTC = 1704110400L;
    /**
     * Saved so restoreZone can undo the default zone that parsesEachSentenceType changes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Evaluator evaluator = new Evaluator();
    private final Parser parser = new Parser();

    /** GTHBM and GTSPD layout: report type at field 5, 22 fields. */
    private static String basic(String head, String version, String reportType) {
        return head + "," + version + ",861001,GV,," + reportType + ",1,1,60.0,45,10.0,-99.3,19.6" + T + ",300.0" + SENT + "0C$";
    }

    /**
     * GTIGN and GTIGF layout: no block count, accuracy 1 then speed 0.0, and an empty field after
     * T pushes the mileage one place further than in basic.
     */
    private static String ignition(String head) {
        return head + ",278601,861001,GV,100,1,0.0,0,10.0,-99.4,19.7" + T + ",,400.0" + SENT + "0D$";
    }

    /**
     * Passing the sentence as the assertion message shows which sentence the evaluator refused;
     * the parser's result, a typed ParsedMessage or null for an unknown type, is returned
     * unchanged.
     */
    private ParsedMessage accept(String sentence) throws Exception {
        assertTrue(sentence, evaluator.evaluate(sentence));
        return parser.tryParse(sentence);
    }

    /**
     * TimeZone.setDefault is JVM-wide, so without this every later test would run in Bogotá's
     * zone.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Read on a phone in Bogotá: the units' times are UTC all the same. */
    @Test
    public void parsesEachSentenceType() throws Exception {
        // Bogotá is five hours behind UTC, so a parser that read 12:00 in the default zone would
        // give 17:00 UTC and fail the NOON_UTC check.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
        // Each row holds the sentence, result class, message type, latitude and mileage; GTIGN and
        // GTIGF share GTIGNResult and differ only in messageType, and GTUDT sets none.
        Object[][] cases = {
                {FRI, GTFRIResult.class, MessageTypes.GPS, 19.4, 123.4},
                {ERI, GTERIResult.class, MessageTypes.GPS, 19.5, 200.5},
                {basic("+RESP:GTHBM", "278601", "21"), GTHBMResult.class, MessageTypes.HarshBehavior, 19.6, 300.0},
                {basic("+RESP:GTSPD", "278601", "10"), GTSPDResult.class, MessageTypes.SPEEDING, 19.6, 300.0},
                {ignition("+RESP:GTIGN"), GTIGNResult.class, MessageTypes.IGNITIONON, 19.7, 400.0},
                {ignition("+RESP:GTIGF"), GTIGNResult.class, MessageTypes.IGNITIONOFF, 19.7, 400.0},
                {UDT, GTUDTResult.class, null, 19.8, 500.0}};
        ParsedMessage[] results = new ParsedMessage[cases.length];
        for (int i = 0; i < cases.length; i++) {
            Object[] c = cases[i];
            // The chained assignment keeps each result for the checks after the loop, which index
            // rows: 2 is GTHBM, 3 GTSPD, 6 GTUDT.
            ParsedMessage m = results[i] = accept(((String) c[0]).replace("@", "220100"));
            assertEquals(c[1], m.getClass());
            assertEquals(c[2], m.messageType);
            assertEquals("861001", m.imei);
            assertEquals((double) c[3], m.latitude, 0);
            assertEquals((double) c[4], m.mileage, 0);
            assertEquals(1, m.gpsStatus);
            // getTime() is in milliseconds; dividing by 1000 compares whole seconds with NOON_UTC.
            assertEquals(NOON_UTC, m.messageTime.getTime() / 1000);
        }
        // Report type 10 sets isSpeedWarning, 01 leaves it false.
        assertTrue(results[3].isSpeedWarning);
        assertFalse(accept(basic("+RESP:GTSPD", "278601", "01")).isSpeedWarning);
        // GTHBM and GTSPD carry no motion state: their sixth field from the end is the location area.
        assertEquals(MotionState.None, results[2].motionState);
        assertEquals(MotionState.None, results[3].motionState);
        assertEquals(12500, ((GTUDTResult) results[6]).externalPowerVcc);
        assertTrue(((GTUDTResult) results[6]).geoFenceStatus && ((GTUDTResult) results[6]).charging);
        // Renaming the type keeps the header valid, so evaluate still passes, but the parser
        // returns null for GTXYZ.
        assertNull(accept(FRI.replace("GTFRI", "GTXYZ")));

        // Version 060100 is refused by the wins evaluator (see evaluatorHeaderChecks); the gv300
        // classes accept it and read report type 21 as harsh acceleration too.
        String hbm = basic("+RESP:GTHBM", "060100", "21");
        assertTrue(new com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300.Evaluator().evaluate(hbm));
        com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300.Parser gv300 = new com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300.Parser();
        assertTrue(((GTHBMResult) gv300.tryParse(hbm)).isHarshAcceleration);
        // The gv300 parser returns null for a GTFRI sentence.
        assertNull(gv300.tryParse(FRI));
    }

    @Test
    public void ignitionOnAndOff() throws Exception {
        GTIGNResult on = (GTIGNResult) accept(ignition("+RESP:GTIGN"));
        assertEquals(IgnitionState.IGNITIONON, on.ignitionState);
        assertFalse(on.isOld);
        // A buffered report is old; bytes after the '$' are cut off.
        GTIGNResult off = (GTIGNResult) accept(ignition("+BUFF:GTIGF") + "\r\n+RESP");
        assertEquals(IgnitionState.IGNITIONOFF, off.ignitionState);
        assertTrue(off.isOld);
        // countNumber is the text of the field before '$', kept as written.
        assertEquals("0D", off.countNumber);
    }

    @Test
    public void harshBehaviourKindFromSecondDigitOfReportType() throws Exception {
        // Kinds 0 to 5 each set exactly the flag at their index; kind 6 matches no index, so all
        // six flags must stay false.
        for (int kind = 0; kind <= 6; kind++) {
            GTHBMResult r = (GTHBMResult) accept(basic("+RESP:GTHBM", "278601", "2" + kind));
            boolean[] flags = {r.isHarshBraking, r.isHarshAcceleration, r.isHarshTurn,
                    r.isHarshBrakingAndTurn, r.isHarshAccelerationAndTurn, r.isHarshUnknown};
            for (int i = 0; i < flags.length; i++)
                assertEquals("kind " + kind + " flag " + i, i == kind, flags[i]);
        }
        // Accuracy 0 (no fix): not a valid position.
        assertEquals(0, accept(basic("+RESP:GTHBM", "278601", "21").replace(",1,1,60.0,", ",1,0,60.0,")).gpsStatus);
    }

    /** A unit without a fix leaves speed, heading and altitude empty: they read as 0. */
    @Test
    public void emptyFixFieldsReadAsZero() throws Exception {
        // Each second value is the template's speed, heading and altitude text; swapping it for
        // ",," leaves three empty fields in its place.
        String[][] cases = {{FRI, "45.5,90,100.0"}, {ERI, "30.0,180,50.0"}, {basic("+RESP:GTSPD", "278601", "10"), "60.0,45,10.0"},
                {basic("+RESP:GTHBM", "278601", "21"), "60.0,45,10.0"}, {ignition("+RESP:GTIGN"), "0.0,0,10.0"}, {ignition("+RESP:GTIGF"), "0.0,0,10.0"}, {UDT, "20.0,270,30.0"}};
        for (String[] c : cases) {
            ParsedMessage m = accept(c[0].replace(c[1], ",,").replace("@", "220100"));
            // Empty fields reading as 0 make the sum 0; the message names the template that
            // failed.
            assertEquals(c[0], 0, m.speed + m.heading + m.altitude, 0);
        }
    }

    @Test
    public void motionStateCodeRoundTrips() throws Exception {
        // "1" maps to no state and must give None; only mapped states are checked to print back as
        // the same code.
        Object[][] codes = {{"16", MotionState.Tow}, {"1A", MotionState.FakeTow},
                {"21", MotionState.IgnitionOnRest}, {"1", MotionState.None}};
        for (String template : new String[]{FRI, ERI, UDT})
            for (Object[] c : codes) {
                ParsedMessage m = accept(template.replace("@", (String) c[0]));
                assertEquals(c[1], m.motionState);
                if (c[1] != MotionState.None)
                    assertEquals(c[0], m.motionState.toString());
            }
    }

    @Test
    public void readsLastPositionBlock() throws Exception {
        // Sets the block count to 2 and puts a block with accuracy 9 and latitude 1.0 before the
        // original; latitude 19.4 and accuracy 1 show the last block is read, and mileage still
        // follows it.
        ParsedMessage m = accept(FRI.replace(",10,1,", ",10,2,9,1.0,0,0.0,-1.0,1.0" + T + ",").replace("@", "220100"));
        assertEquals(19.4, m.latitude, 0);
        assertEquals(1, m.gpsAccuracy);
        assertEquals(123.4, m.mileage, 0);
    }

    @Test
    public void malformedSentencesThrow() {
        // In order: GTHBM and GTUDT without the count field, GTIGN without the closing '$', and
        // GTFRI with a block count of 0. tryParse is called directly, skipping the evaluator, and
        // must throw for each.
        String[] bad = {basic("+RESP:GTHBM", "278601", "21").replace(",0C$", "$"),
                ignition("+RESP:GTIGN").replace("$", ""),
                UDT.replace(",0E$", "$"),
                FRI.replace(",10,1,", ",10,0,")};
        for (String s : bad)
            assertThrows(s, Exception.class, () -> parser.tryParse(s));
    }

    @Test
    public void evaluatorHeaderChecks() throws Exception {
        // Only the header matters here: the +ACK prefix passes, +RSP fails, and the wins evaluator
        // refuses version 060100 and the five-digit 27860.
        assertTrue(evaluator.evaluate("+ACK:GTFRI,278601,x"));
        assertFalse(evaluator.evaluate("+RSP:GTFRI,278601,x"));
        assertFalse(evaluator.evaluate("+RESP:GTFRI,060100,x"));
        assertFalse(evaluator.evaluate("+RESP:GTFRI,27860,x"));
        // The gv300 evaluator refuses the version the wins evaluator accepts.
        assertFalse(new com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300.Evaluator().evaluate("+RESP:GTFRI,278601,x"));
        // With nothing after the type, evaluate throws instead of returning false.
        assertThrows(Exception.class, () -> evaluator.evaluate("+RESP:GTFRI"));
    }
}
