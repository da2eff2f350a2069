package com.lw.tracking.mobile.cloudgps.parsing.queclink.decoders;

import com.lw.tracking.mobile.cloudgps.parsing.core.ISentenceParser;
import com.lw.tracking.mobile.cloudgps.parsing.core.MessageTypes;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.Settings;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.IgnitionState;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.results.GTIGNResult;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class in charge of parsing queclink ignition on GTIGN sentences.
 */
public class GTIGN implements ISentenceParser {
    /**
     * Parses provided sentence using entity logic.
     *
     * @param raw raw sentence to parse.
     * @return parsed message object.
     */
    @Override
    public ParsedMessage parse(String raw) throws Exception {
        // Only text up to and including the first '$' is parsed. With no '$', idx is -1, data
        // becomes empty, and the length check below throws.
        int idx = raw.indexOf('$');
        String data = raw.substring(0, idx + 1);

        ParsedMessage parsed = new ParsedMessage(data);
        String[] cols = data.split(",");
        // The fixed column indexes below rely on exactly 21 comma-separated tokens.
        if (cols.length != 21)
            throw new Exception("GTIGN sentence with wrong tokens length.");

        //parse object values
        parsed.messageType = (MessageTypes.IGNITIONON);
        parsed.imei = cols[2];

        //Decoding GPS basic info: accuracy, speed, heading, altitude, location, messageTime
        parsed.gpsAccuracy = Byte.parseByte(cols[5]);
        // An empty field, as a unit without a fix sends, reads as 0.
        parsed.speed = !cols[6].isEmpty() ? Double.parseDouble(cols[6]) : 0;
        parsed.heading = !cols[7].isEmpty() ? Integer.parseInt(cols[7]) : 0;
        parsed.altitude = !cols[8].isEmpty() ? Double.parseDouble(cols[8]) : 0;
        parsed.longitude = !cols[9].isEmpty() ? Double.parseDouble(cols[9]) : 0;
        parsed.latitude = !cols[10].isEmpty() ? Double.parseDouble(cols[10]) : 0;
        parsed.messageTime = convertToDate(cols[11]);

        parsed.mobileCountryCode = cols[12];
        parsed.mobileNetworkCode = cols[13];
        parsed.locationArea = cols[14];
        parsed.cellId = cols[15];

        parsed.mileage = !cols[18].isEmpty() ? Double.parseDouble(cols[18]) : 0;

        // The last token still carries the '$' kept in data, and the token before it is the send
        // time.
        parsed.generatedMessageTime = convertToDate(cols[cols.length - 2]);
        parsed.countNumber = cols[cols.length - 1].replace("$", "");

        //validate buffered status
        parsed.isOld = (data.contains("+BUFF"));

        //validate GPS Status bit
        if (!(parsed.latitude == 0 && parsed.longitude == 0) && (parsed.gpsAccuracy >= 1 && parsed.gpsAccuracy <= (new Settings().gpsMinAccuracy))) {
            // Set only for a non-zero position with accuracy between 1 and the configured
            // gpsMinAccuracy; otherwise gpsStatus keeps its prior value.
            parsed.gpsStatus = 1;
        }

        GTIGNResult result = new GTIGNResult(parsed);
        result.isIgnitionOnWarning = true;
        result.ignitionState = IgnitionState.IGNITIONON;

        //Creating result object and returning
        return result;
    }

    /**
     * Expects at least 14 digits as yyyyMMddHHmmss, read in UTC as the unit sends it, so month "01"
     * becomes Calendar month 0. Milliseconds keep the current clock value because set() does not
     * clear them.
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
