package com.lw.tracking.mobile.cloudgps.parsing.queclink.decoders;

import com.lw.tracking.mobile.cloudgps.parsing.core.ISentenceParser;
import com.lw.tracking.mobile.cloudgps.parsing.core.MessageTypes;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.Settings;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.MotionState;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.results.GTSPDResult;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class in charge of parsing queclink speeding GTSPD sentences.
 */
public class GTSPD implements ISentenceParser {
    /**
     * Parses provided sentence using entity logic.
     *
     * @param raw raw sentence to parse.
     * @return parsed message object.
     */
    @Override
    public ParsedMessage parse(String raw) throws Exception {
        // The whole raw text is split, so the last token may end with '$'. Exactly 22 tokens are
        // required.
        ParsedMessage parsed = new ParsedMessage(raw);
        String[] cols = raw.split(",");
        if (cols.length != 22)
            throw new Exception("GTSPD sentence with wrong tokens length.");

        //parse object values
        parsed.number = (Byte.parseByte(cols[6]));
        // Each extra position group shifts the start by 12 columns: number 1 starts at column 7,
        // number 2 at 19.
        int i = 7 + ((parsed.number - 1) * 12); //sumar 12 por cada grupo de datos agregado
        parsed.imei = (cols[2]);
        parsed.sentenceType = "GTSPD";

        // Drops the first character of the report type, so "01" gives 1. A value of one character
        // or fewer gives 0.
        parsed.gpsReportType = (cols[5].length() > 1) ? Integer.parseInt(cols[5].substring(1)) : 0;

        //Decoding GPS basic info: accuracy, speed, heading, altitude, location, messageTime
        parsed.gpsAccuracy = (Byte.parseByte(cols[i++]));
        parsed.speed = (!cols[i++].isEmpty() ? Double.parseDouble(cols[i - 1]) : 0);
        parsed.heading = (!cols[i++].isEmpty() ? Integer.parseInt(cols[i - 1]) : 0);
        parsed.altitude = (!cols[i++].isEmpty() ? Double.parseDouble(cols[i - 1]) : 0);
        parsed.longitude = (!cols[i++].isEmpty() ? Double.parseDouble(cols[i - 1]) : 0);
        parsed.latitude = (!cols[i++].isEmpty() ? Double.parseDouble(cols[i - 1]) : 0);
        // Kept so the freshness check below can reparse the message time.
        int timeIndex = i;
        parsed.messageTime = (convertToDate(cols[i++]));

        parsed.mobileCountryCode = (cols[i++]);
        parsed.mobileNetworkCode = (cols[i++]);
        parsed.locationArea = (cols[i++]);
        parsed.cellId = (cols[i++]);

        // Skips the column between cellId and mileage.
        i++;
        parsed.mileage = (Double.parseDouble(cols[i++]));
        parsed.countNumber = cols[cols.length - 1].replace("$", "");

        parsed.generatedMessageTime = (convertToDate(cols[cols.length - 2]));

        // The 22 columns hold no motion state (counted back from the end, the sixth is the location
        // area).
        parsed.motionState = MotionState.None;

        if (!(parsed.latitude == 0 && parsed.longitude == 0) && (parsed.gpsAccuracy >= 1 && parsed.gpsAccuracy <= (new Settings().gpsMinAccuracy)))
            parsed.gpsStatus = 1;

        //messages within two minutes of now are not old
        Date generatedDate = convertToDate(cols[timeIndex]);
        // Date normalizes overflow, so minute 59 plus 2 rolls into the next hour. A message time
        // within two minutes of now, or in the future, clears isOld; older ones leave it
        // unchanged.
        generatedDate.setMinutes(generatedDate.getMinutes() + 2);
        if (generatedDate.getTime() >= new Date().getTime())
            parsed.isOld = false;

        if (cols[5].equals("01"))
            parsed.isSpeedWarning = false;

        //Creating result object and returning
        GTSPDResult result = new GTSPDResult(parsed);
        result.messageType = MessageTypes.SPEEDING;
        // Report type "01" ends the speeding; any other report type is a warning.
        result.isSpeedWarning = !cols[5].equals("01");

        return result;
    }

    /**
     * Only the first two characters count and codes are case-sensitive. Shorter or unknown codes
     * give None.
     */
    private static MotionState getMotionState(String source) {
        MotionState motionState = MotionState.None;
        if (source.length() < 2) return motionState;
        switch (source.substring(0, 2)) {
            case "11":
                motionState = MotionState.IgnitionOffRest;
                break;
            case "12":
                motionState = MotionState.IgnitionOffMotion;
                break;
            case "21":
                motionState = MotionState.IgnitionOnRest;
                break;
            case "22":
                motionState = MotionState.IgnitionOnMotion;
                break;
            case "41":
                motionState = MotionState.SensorRest;
                break;
            case "42":
                motionState = MotionState.SensorMotion;
                break;
            case "16":
                motionState = MotionState.Tow;
                break;
            case "1A":
                motionState = MotionState.FakeTow;
                break;
        }
        return motionState;
    }

    /**
     * Same yyyyMMddHHmmss rule as in GTIGN: UTC, month made 0-based, current
     * milliseconds kept.
     */
    private static Date convertToDate(String source) {
        //yyyyMMddHHmmss
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Integer.parseInt(source.substring(0, 4)),
                Integer.parseInt(source.substring(4, 6)) - 1,
                Integer.parseInt(source.substring(6, 8)),
                Integer.parseInt(source.substring(8, 10)),
                Integer.parseInt(source.substring(10, 12)),
                Integer.parseInt(source.substring(12, 14)));
        return calendar.getTime();
    }
}
