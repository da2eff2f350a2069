/*
 * Decodes one comma-separated position report into a ParsedMessage, reading fields from cols_str
 * while the message keeps raw. A counter walks the columns in order from an offset set by the
 * group count, so each read depends on the one before it. Afterwards it adds an optional humidity
 * reading, the GPS fix flag and the two-minute freshness check. Dates go through convertToDate,
 * which reads them in UTC.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.gv;

import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.SensorInfo;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.Settings;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.MotionState;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.SensorType;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Common {

    public static ParsedMessage DecodeBasicSentence(String cols_str, String raw) {
        ParsedMessage parsed = new ParsedMessage(raw);
        String[] cols = cols_str.split(",");

        parsed.imei = (cols[2]);
        // Must be at least 1: with 0 the offset below is -5 and the first indexed read throws.
        parsed.number = (Byte.parseByte(cols[6]));
        // Number 1 gives i = 7, so accuracy is column 7, time 13 and mileage 19; number 2 gives i
        // = 19 and moves every field 12 columns right.
        int i = 7 + ((parsed.number - 1) * 12); //sumar 12 por cada grupo de datos agregado

        //parse object values
        parsed.gpsReportType = (cols[5].length() > 1) ? Integer.parseInt(cols[5].substring(1)) : 0;

        //Decoding GPS basic info: accuracy, speed, heading, altitude, location, messageTime
        parsed.gpsAccuracy = (Byte.parseByte(cols[i++]));
        // Post-increment has already moved i, so i - 1 is the column just tested; an empty field
        // reads as 0.
        parsed.speed = (!cols[i++].isEmpty() ? Double.parseDouble(cols[i - 1]) : 0);
        parsed.heading = (!cols[i++].isEmpty() ? Integer.parseInt(cols[i - 1]) : 0);
        parsed.altitude = (!cols[i++].isEmpty() ? Double.parseDouble(cols[i - 1]) : 0);
        parsed.longitude = (!cols[i++].isEmpty() ? Double.parseDouble(cols[i - 1]) : 0);
        parsed.latitude = (!cols[i++].isEmpty() ? Double.parseDouble(cols[i - 1]) : 0);
        int timeIndex = i;
        parsed.messageTime = (convertToDate(cols[i++]));

        parsed.mobileCountryCode = (cols[i++]);
        parsed.mobileNetworkCode = (cols[i++]);
        parsed.locationArea = (cols[i++]);
        parsed.cellId = (cols[i++]);

        // Skips the column between cell id and mileage; mileage has no empty check and throws on
        // an empty field.
        i++;
        parsed.mileage = (Double.parseDouble(cols[i++]));
        // With number 1, i is now 22, the optional humidity column.
        i += 2;

        if((i < cols.length) && cols[i].length() > 0) {
            // Drops the first character and parses the rest; a one-character field leaves an empty
            // string and throws NumberFormatException.
            int data = Integer.parseInt(cols[i].substring(1));

            Date date = convertToDate(cols[timeIndex]);
            int sensorIndex = 1;
            SensorInfo sensorInfo = new SensorInfo();
            sensorInfo.sensorIndex = (sensorIndex);
            sensorInfo.sensorId = "HUMIDITY_" + sensorIndex;
            sensorInfo.sensorType = SensorType.Humidity;
            sensorInfo.sensorValue = (data);
            sensorInfo.sampleDate = (date);

            parsed.sensorInfoData = (sensorInfo);
            parsed.hasSensorInfoData = (true);
        }
        // The count and generation time are always taken from the end, not from i, so they do not
        // depend on the group count.
        parsed.countNumber = cols[cols.length - 1].replace("$", "");

        parsed.generatedMessageTime = (convertToDate(cols[cols.length - 2]));

        // The 22 columns of a GTHBM hold no motion state (counted back from the end, the sixth is
        // the location area).
        parsed.motionState = MotionState.None;

        // A fix counts only when the position is not 0,0 and accuracy is from 1 up to the
        // configured minimum.
        if (!(parsed.latitude == 0 && parsed.longitude == 0) && (parsed.gpsAccuracy >= 1 && parsed.gpsAccuracy <= (new Settings().gpsMinAccuracy)))
            parsed.gpsStatus = 1;

        //messages within two minutes of now are not old
        Date generatedDate = convertToDate(cols[timeIndex]);
        generatedDate.setMinutes(generatedDate.getMinutes() + 2);
        // Only clears isOld when the message time plus two minutes is not before now; older
        // messages keep whatever value ParsedMessage set.
        if (generatedDate.getTime() >= new Date().getTime())
            parsed.isOld = false;

        // Any report type other than "01" leaves isSpeedWarning as ParsedMessage set it.
        if (cols[5].equals("01"))
            parsed.isSpeedWarning = false;

        return parsed;
    }

    /**
     * Maps the first two characters to a state; input shorter than two characters or an unknown
     * pair gives None.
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

    private static Date convertToDate(String source) {
        //yyyyMMddHHmmss
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Characters 0-4 are the year, 4-6 the month made 0-based, then day, hour, minute and
        // second, two digits each; milliseconds keep the current clock value.
        calendar.set(Integer.parseInt(source.substring(0, 4)),
                Integer.parseInt(source.substring(4, 6)) - 1,
                Integer.parseInt(source.substring(6, 8)),
                Integer.parseInt(source.substring(8, 10)),
                Integer.parseInt(source.substring(10, 12)),
                Integer.parseInt(source.substring(12, 14)));
        return calendar.getTime();
    }
}
