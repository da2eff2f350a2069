/*
 * Mutable record of the values decoded from one device sentence, kept in public fields that
 * decoders write directly. A decoder builds one from the raw sentence, fills its fields, then
 * passes it to a result subclass through the copy constructor, so the result starts with the same
 * values. messageType may be set before or after that copy, depending on the decoder.
 */
package com.lw.tracking.mobile.cloudgps.parsing.core;

import com.lw.tracking.mobile.cloudgps.parsing.model.entities.SensorInfo;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.MotionState;

import java.util.Date;

public class ParsedMessage {
    /**
     * Stores the raw text in sentenceType; GTERI and GTFRI later overwrite it with the report
     * name, while GTIGF leaves the truncated sentence there.
     */
    public ParsedMessage(String sentence) {
        sentenceType = sentence;
    }

    /**
     * Shallow copy: messageTime, generatedMessageTime and sensorInfoData share the same objects
     * with the source, so mutating a Date through one message changes the other. A field added to
     * the class must also be copied here, or results built from a base message will lose it.
     */
    public ParsedMessage(ParsedMessage baseMessage){
        imei = baseMessage.imei;
        sentenceType = baseMessage.sentenceType;
        gpsStatus = baseMessage.gpsStatus;
        number = baseMessage.number;
        gpsReportType = baseMessage.gpsReportType;
        gpsAccuracy = baseMessage.gpsAccuracy;
        speed = baseMessage.speed;
        heading = baseMessage.heading;
        altitude = baseMessage.altitude;
        latitude = baseMessage.latitude;
        longitude = baseMessage.longitude;
        messageTime = baseMessage.messageTime;
        mobileCountryCode = baseMessage.mobileCountryCode;
        mobileNetworkCode = baseMessage.mobileNetworkCode;
        locationArea = baseMessage.locationArea;
        cellId = baseMessage.cellId;
        mileage = baseMessage.mileage;
        countNumber = baseMessage.countNumber;
        generatedMessageTime = baseMessage.generatedMessageTime;
        motionState = baseMessage.motionState;
        isOld = baseMessage.isOld;
        isSpeedWarning = baseMessage.isSpeedWarning;
        sensorInfoData = baseMessage.sensorInfoData;
        hasSensorInfoData = baseMessage.hasSensorInfoData;
        messageType = baseMessage.messageType;

    }
    public String imei;
    public String sentenceType;
    /**
     * Stays 0 unless a decoder finds non-zero coordinates and gpsAccuracy between 1 and
     * Settings.gpsMinAccuracy, in which case it is 1.
     */
    public int gpsStatus;
    public int number;
    public int gpsReportType;
    public int gpsAccuracy;
    public double speed;
    public int heading;
    public double altitude;
    public double latitude;
    public double longitude;
    public Date messageTime;
    public String mobileCountryCode;
    public String mobileNetworkCode;
    public String locationArea;
    public String cellId;
    public double mileage;
    public String countNumber;
    public Date generatedMessageTime;
    public MotionState motionState;
    /**
     * GTIGF sets this true when the sentence contains "+BUFF".
     */
    public boolean isOld;
    public boolean isSpeedWarning;
    public SensorInfo sensorInfoData;
    public boolean hasSensorInfoData;
    public MessageTypes messageType;
}
