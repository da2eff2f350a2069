/*
 * Serializable snapshot of a unit's live state: charger and battery levels, GPS and GPRS report
 * states, mileage, ignition, Bluetooth, lock, speed, position, epoch times, and lists of
 * temperature and humidity readings. Nothing is initialized, so both lists stay null when the JSON
 * omits them.
 */
package com.lw.plsapidal.model.entities.devices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OnlineInfo implements Serializable
{
    public boolean isChargerConnected;
    public int batteryLevel;
    public int gpsReportState;
    public int gprsReportState;
    public int externalBatteryLevel;
    public String webExternalBatteryColor;
    public double currentMileage;
    public int ignitionState;
    public String bluetoothName;
    public int bluetoothStatus;
    public int lockState;
    public ArrayList<TemperatureSensorOnlineInfo> temperatureSensorsOnlineInfo;
    public ArrayList<HumiditySensorsOnlineInfo> humiditySensorsOnlineInfo;
    public double speed;
    public boolean externalPowerSupply;
    public double lat;
    public double lng;
    public double epochLastGenerateTime;
    public double epochLastMessagetime;

}
