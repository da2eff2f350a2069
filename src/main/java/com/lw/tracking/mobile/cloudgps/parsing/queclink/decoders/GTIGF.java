/*
 * Decodes a fixed-layout GTIGF report into a GTIGNResult with ignition state IGNITIONOFF. The
 * sentence is cut after its first '$' and must then split into exactly 21 fields, each read from a
 * fixed position, since there is a single position block and no count field. Buffered reports are
 * recognised by a "+BUFF" marker, and gpsStatus uses the default Settings accuracy limit.
 */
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

public class GTIGF implements ISentenceParser {
    @Override
    public ParsedMessage parse(String sentence) throws Exception {

        GTIGNResult res;
        // Drops anything after the first '$', such as line endings or a following sentence; with
        // no '$', indexOf gives -1 and the sentence becomes empty, which splits into one field and
        // fails the length check.
        int idx = sentence.indexOf('$');
        sentence = sentence.substring(0,idx + 1);
        ParsedMessage baseMessage = new ParsedMessage(sentence);

        String[] parts = sentence.split(",");

        // Counted after truncation, so text past the '$' never adds fields.
        if (parts.length != 21)
            throw new Exception("GTIGF sentence with wrong tokens length.");

        // Set on the base message so the result receives it through the copy.
        baseMessage.messageType = MessageTypes.IGNITIONOFF;
        baseMessage.imei = parts[2];
        // An empty accuracy throws NumberFormatException; the optional fields below fall back to
        // 0.
        baseMessage.gpsAccuracy = Byte.parseByte(parts[5]);
        baseMessage.speed = !parts[6].isEmpty() ? Double.parseDouble(parts[6]) : 0;
        baseMessage.heading =  !parts[7].isEmpty() ? Integer.parseInt(parts[7]) : 0;
        baseMessage.altitude = !parts[8].isEmpty() ? Double.parseDouble(parts[8]) : 0;
        // Longitude precedes latitude here too.
        baseMessage.longitude = !parts[9].isEmpty() ? Double.parseDouble(parts[9]) : 0;
        baseMessage.latitude = !parts[10].isEmpty() ? Double.parseDouble(parts[10]) : 0;
        baseMessage.messageTime = convertToDate(parts[11]);
        baseMessage.mobileCountryCode = parts[12];
        baseMessage.mobileNetworkCode = parts[13];
        baseMessage.locationArea = parts[14];
        baseMessage.cellId = parts[15];
        // Fields 16 and 17 are skipped; unlike the position-block decoders, an empty mileage gives
        // 0.
        baseMessage.mileage = !parts[18].isEmpty() ? Double.parseDouble(parts[18]) : 0;
        // With 21 fields these read fields 19 and 20.
        baseMessage.generatedMessageTime = convertToDate(parts[parts.length - 2]);
        baseMessage.countNumber = parts[parts.length - 1].replace("$","");

        // Searches the whole truncated sentence, not one field.
        baseMessage.isOld = sentence.contains("+BUFF");

        // A fresh instance gives the default limit of 5, so accuracy 1 to 5 with non-zero
        // coordinates sets gpsStatus to 1.
        Settings settings = new Settings();

        if ((baseMessage.latitude != 0 || baseMessage.longitude != 0) && (baseMessage.gpsAccuracy >= 1 && baseMessage.gpsAccuracy <=  settings.gpsMinAccuracy)) {
            baseMessage.gpsStatus = 1;
        }

        res = new GTIGNResult(baseMessage);
        res.isIgnitionOnWarning = true;

        // Set on the result only, after the copy from the base message.
        res.ignitionState = IgnitionState.IGNITIONOFF;

        return res;
    }

    /**
     * Parses yyyyMMddHHmmss in UTC, as the unit sends it, with a zero-based month; fewer than 14
     * characters throws StringIndexOutOfBoundsException.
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
