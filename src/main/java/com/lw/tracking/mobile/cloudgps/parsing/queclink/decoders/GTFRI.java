/*
 * Decodes a comma-separated GTFRI report into a GTFRIResult tagged GPS. Field 5 yields a report
 * type, and the count in field 6 picks the last of a run of 12-field position blocks that starts
 * at field 7; that block supplies accuracy, speed, heading, altitude, coordinates, fix time and
 * cell data. Mileage comes from the field just past the blocks, while motion state, send time and
 * count are read counting back from the sentence end. A default Settings limit decides gpsStatus,
 * and the fix time plus two minutes is checked against the clock.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.decoders;

import com.lw.tracking.mobile.cloudgps.parsing.core.ISentenceParser;
import com.lw.tracking.mobile.cloudgps.parsing.core.MessageTypes;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.Settings;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.MotionState;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.results.GTFRIResult;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GTFRI implements ISentenceParser {
    public GTFRI() {
    }

    @Override
    public ParsedMessage parse(String sentence) throws Exception {
        GTFRIResult res;
        ParsedMessage baseMessage = new ParsedMessage(sentence);

        String[] parts = sentence.split(",");
        // Non-numeric or above 127 throws NumberFormatException; a count of 0 gives firstIdx -5
        // and the reads below throw ArrayIndexOutOfBoundsException.
        baseMessage.number = Byte.parseByte(parts[6]);
        // With number 2, (2-1)*12+7 = 19, so the block at 7 is skipped.
        int firstIdx = (baseMessage.number - 1) * 12 + 7;//lower bound

        baseMessage.imei = parts[2];
        baseMessage.sentenceType = "GTFRI";

        // Drops the first character of field 5 and parses the rest: "12" gives 2, a single
        // character gives 0, and a non-numeric remainder throws.
        baseMessage.gpsReportType = parts[5].length() > 1 ? Integer.parseInt(parts[5].substring(1)) : 0;
        // An empty accuracy throws, while the optional fields below fall back to 0.
        baseMessage.gpsAccuracy = Byte.parseByte(parts[firstIdx]);
        baseMessage.speed = !parts[firstIdx + 1].isEmpty() ? Double.parseDouble(parts[firstIdx + 1]) : 0;
        baseMessage.heading = !parts[firstIdx + 2].isEmpty() ? Integer.parseInt(parts[firstIdx + 2]) : 0;
        baseMessage.altitude = !parts[firstIdx + 3].isEmpty() ? Double.parseDouble(parts[firstIdx + 3]) : 0;
        // Longitude comes before latitude within the block.
        baseMessage.longitude = !parts[firstIdx + 4].isEmpty() ? Double.parseDouble(parts[firstIdx + 4]) : 0;
        baseMessage.latitude = !parts[firstIdx + 5].isEmpty() ? Double.parseDouble(parts[firstIdx + 5]) : 0;
        baseMessage.messageTime = convertToDate(parts[firstIdx + 6]);
        baseMessage.mobileCountryCode = parts[firstIdx + 7];
        baseMessage.mobileNetworkCode = parts[firstIdx + 8];
        baseMessage.locationArea = parts[firstIdx + 9];
        baseMessage.cellId = parts[firstIdx + 10];
        // Jump past the last block; with number 2 mileage is read from field 31.
        firstIdx += 12;
        // No empty check, so an empty mileage field throws NumberFormatException.
        baseMessage.mileage = Double.parseDouble(parts[firstIdx]);
        // Strips the '$' terminator from the last field to leave the count.
        baseMessage.countNumber = parts[parts.length - 1].replace("$","");
        baseMessage.generatedMessageTime = convertToDate(parts[parts.length - 2]);
        // Counted from the end, so the position holds whatever the block count; codes shorter than
        // two characters give None.
        baseMessage.motionState = getMotionState(parts[parts.length - 6]);
        // Default limit 5: accuracy 1 to 5 with any non-zero coordinate sets gpsStatus to 1.
        Settings settings = new Settings();
        if ((baseMessage.latitude != 0 || baseMessage.longitude != 0) && (baseMessage.gpsAccuracy >= 1 && baseMessage.gpsAccuracy <=  settings.gpsMinAccuracy)) {
            baseMessage.gpsStatus = 1;
        }
        // firstIdx - 6 is the block's fix time again; parsing it afresh keeps messageTime
        // unchanged when minutes are added.
        Date d = convertToDate(parts[firstIdx - 6]);
        // Two-minute grace window; minute overflow rolls into the hour.
        d.setMinutes(d.getMinutes() + 2);
        // Fix at 10:00:00 checked at 10:01:30 passes because 10:02:00 is not before now; future
        // timestamps pass too.
        if(d.getTime() >= new Date().getTime())
        {
            baseMessage.isOld = false;
        }


        // messageType is set on the result after the copy, leaving baseMessage's null.
        res = new GTFRIResult(baseMessage);
        res.messageType = MessageTypes.GPS;
        return  res;
    }

    /**
     * Matches only the first two characters; unknown pairs, including lower-case "1a", stay None.
     */
    private static MotionState getMotionState(String state) {

        MotionState motionState = MotionState.None;
        int len = state.length();
        if (len < 2)
            return motionState;

        String justPart = state.substring(0,2);
        switch (justPart)
        {
            case "16": {
                motionState = MotionState.Tow;
                break;
            }
            case "1A": {
                motionState = MotionState.FakeTow;
                break;
            }
            case "11": {
                motionState = MotionState.IgnitionOffRest;
                break;
            }
            case "12": {
                motionState = MotionState.IgnitionOffMotion;
                break;
            }
            case "21": {
                motionState = MotionState.IgnitionOnRest;
                break;
            }
            case "22": {
                motionState = MotionState.IgnitionOnMotion;
                break;
            }
            case "41": {
                motionState = MotionState.SensorRest;
                break;
            }
            case "42": {
                motionState = MotionState.SensorMotion;
                break;
            }

        }
        return motionState;
    }

    /**
     * Parses yyyyMMddHHmmss in UTC, as the unit sends it; the month is shifted to Calendar's
     * zero-based scale. Milliseconds keep the current value.
     */
    private static Date convertToDate(String str) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        //noinspection MagicConstant,ResourceType
        cal.set(Integer.parseInt(str.substring(0, 4)),

                Integer.parseInt(str.substring(4, 6)) - 1,
                Integer.parseInt(str.substring(6, 8)),
                Integer.parseInt(str.substring(8, 10)),
                Integer.parseInt(str.substring(10, 12)),
                Integer.parseInt(str.substring(12, 14)));
        return cal.getTime();
    }
}
