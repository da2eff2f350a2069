/*
 * Decodes a GTUDT report by splitting it on commas and requiring exactly 43 fields. Position, cell
 * and time data are read into a ParsedMessage first, and the unit-specific inputs are then set on
 * a GTUDTResult built from it. Fields near the end are addressed from the last index, so the count
 * number, send time and state flag stay tied to the tail. Two private helpers turn the state flag
 * into a MotionState and a yyyyMMddHHmmss field into a UTC Date.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300wins.decoders;

import com.lw.tracking.mobile.cloudgps.parsing.core.ISentenceParser;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.Settings;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.MotionState;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.results.GTUDTResult;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GTUDT implements ISentenceParser {
    @Override
    public ParsedMessage parse(String message) throws Exception {
        ParsedMessage result = new ParsedMessage(message);

        // An empty field read with parseByte, parseInt or parseLong throws, whereas empty speed,
        // altitude and coordinate fields fall back to 0.
        String[] tokens = message.split(",");

        // With exactly 43 fields the tail reads below land on index 42 (the count number, with its
        // $ removed), 41 (the send time) and 37 (the state flag).
        if (tokens.length != 43) {
            throw new Exception("GTUDT sentence with wrong tokens length.");
        }

        /* Authentication Code */
        result.imei = tokens[5];

        /* Sentence type */
        result.sentenceType = "GTUDT";

        /* Number */
        result.number = Byte.parseByte(tokens[9]);

        /* GPS report mask */
        result.gpsReportType = tokens[7].length() > 1 ? Integer.parseInt(tokens[7].substring(1)) : 0;

        /* GPS accuracy */
        result.gpsAccuracy = Byte.parseByte(tokens[10]);

        /* Speed */
        result.speed = !tokens[11].isEmpty() ? Double.parseDouble(tokens[11]) : 0;

        /* Altitude */
        result.altitude = !tokens[13].isEmpty() ? Double.parseDouble(tokens[13]) : 0;

        /* Longtitude */
        result.longitude = !tokens[14].isEmpty() ? Double.parseDouble(tokens[14]) : 0;

        /* Latitude */
        result.latitude = !tokens[15].isEmpty() ? Double.parseDouble(tokens[15]) : 0;

        /* GPS utc time */
        result.messageTime = convertToDate(tokens[16]);

        /* MCC */
        result.mobileCountryCode = tokens[17];

        /* Mobile Network Code */
        result.mobileNetworkCode = tokens[18];

        /* LAC */
        result.locationArea = tokens[19];

        /* CellId */
        result.cellId = tokens[20];

        /* Mileage */
        result.mileage = Double.parseDouble(tokens[22]);

        /* Count Number */
        result.countNumber = tokens[tokens.length - 1].replace("$", "");

        /* System Time UTC */
        result.generatedMessageTime = convertToDate(tokens[tokens.length - 2]);

        /* State Flag */
        result.motionState = getMotionState(tokens[tokens.length - 6]);

        // GPS is marked valid only when at least one coordinate is non-zero and the accuracy lies
        // between 1 and the configured minimum; an accuracy of 0, or a position of 0,0, leaves
        // gpsStatus unchanged.
        if ((result.latitude != 0 || result.longitude != 0) &&
                result.gpsAccuracy >= 1 && result.gpsAccuracy <= new Settings().gpsMinAccuracy)
            result.gpsStatus = 1;       //0 - Invalid, 1 - valid


        //check time
        Date messageDate = convertToDate(tokens[16]);
        // The GPS time is moved two minutes forward before the comparison, so a fix at 12:00:00
        // counts as current until 12:02:00. Only a recent or future fix clears isOld; an older one
        // keeps its prior value.
        messageDate.setMinutes(messageDate.getMinutes() + 2);
        Date currentDate = new Date();
        if (messageDate.getTime() >= currentDate.getTime())
            result.isOld = false;

        String mask = tokens[7];

        /* Speed Warning */
        if (mask.equals("01")) {
            // Only an exact mask of 01 clears the speed-warning flag; any other mask leaves it
            // untouched.
            result.isSpeedWarning = false;
        }

        // The unit-specific fields below are set on a GTUDTResult constructed from the filled
        // message, and that object is what the caller receives.
        GTUDTResult udtResult = new GTUDTResult(result);

        /* Azimuth */
        udtResult.azimuth = !tokens[12].isEmpty() ? Integer.parseInt(tokens[12]) : 0;

        /* External GNSS Antenna Status */
        udtResult.externalGnssAntenna = Integer.parseInt(tokens[26]);

        /* Number of GNSS satellites */
        udtResult.gsvNumber = Integer.parseInt(tokens[27]);

        /* GEO Fence Status */
        udtResult.geoFenceStatus = tokens[28].equals("1");

        /* Analog Input VCC Value 1 (mV)*/
        udtResult.analogInputVcc1 = Integer.parseInt(tokens[29]);

        /* Analog Input VCC Value 2 (mV)*/
        udtResult.analogInputVcc2 = Integer.parseInt(tokens[30]);

        /* Digital Input */
        udtResult.digitalInput = Integer.parseInt(tokens[31]);

        /* External Power VCC Value (mV)*/
        udtResult.externalPowerVcc = Long.parseLong(tokens[34]);

        /* Backup Battery Level (0-100) */
        udtResult.backupBatteryLevel = Float.parseFloat(tokens[35]);

        /* Charging Status */
        udtResult.charging = tokens[36].equals("1");

        return udtResult;
    }

    /**
     * Maps the first two characters of the state flag to a motion state. For example 2200 gives
     * code 22, which is IgnitionOnMotion. Flags shorter than two characters and unlisted codes
     * give None. The match is case-sensitive, so 1a is not FakeTow.
     */
    private static MotionState getMotionState(String stateFlag) {
        MotionState result = MotionState.None;
        /* First two digits of State Flag */
        if (stateFlag.length() < 2)
            return result;

        String stateCode = stateFlag.substring(0, 2);
        switch (stateCode) {
            case "16":  //0001 0110
                result = MotionState.Tow;
                break;
            case "1A":  //0001 1010
                result = MotionState.FakeTow;
                break;
            case "41":  //0100 0001
                result = MotionState.SensorRest;
                break;
            case "42":  //0100 0010
                result = MotionState.SensorMotion;
                break;
            case "11":  //0001 0001
                result = MotionState.IgnitionOffRest;
                break;
            case "12":  //0001 0010
                result = MotionState.IgnitionOffMotion;
                break;
            case "21":  //0010 0001
                result = MotionState.IgnitionOnRest;
                break;
            case "22":  //0010 0010
                result = MotionState.IgnitionOnMotion;
                break;
        }

        return result;
    }

    /**
     * Expects at least 14 digits laid out as year (4), month, day, hour, minute, second; fields
     * are read in UTC, as the unit sends them, and milliseconds keep the current value.
     */
    private static Date convertToDate(String time) {
        // A string shorter than 14 characters makes substring throw, and a non-digit makes
        // parseInt throw.
        Calendar result = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months are zero-based
        result.set(Integer.parseInt(time.substring(0, 4)), Integer.parseInt(time.substring(4, 6)) - 1, Integer.parseInt(time.substring(6, 8)),
                Integer.parseInt(time.substring(8, 10)), Integer.parseInt(time.substring(10, 12)), Integer.parseInt(time.substring(12, 14)));

        return result.getTime();
    }
}
