/*
 * Groups integer code tables as static nested classes, each constant a public static int named for
 * its meaning. PushTypes supplies the values NotificationPayload matches when it picks a payload
 * type.
 */
package com.lw.plsapidal.model.enums;

public class PLSEnums
{
    /**
     * Values are not in declaration order: SignedOut is 2 and Ready is 3.
     */
    public static final class UserStates
    {
        public static int NoUser = 0;
        public static int Ready = 3;
        public static int SignedOut = 2;
    }

    /**
     * In decimal, 0xA is 10, 0xB is 11, 0xC is 12, 0xD is 13 and 0x14 is 20; no constant here uses
     * 8.
     */
    public static final class DeviceCommandType
    {
        public static int None = 0x0;
        public static int OpenDoors = 0x1;
        public static int Horn = 0x2;
        public static int Lock = 0x3;
        public static int Unlock = 0x4;
        public static int InmobilizeOn = 0x5;
        public static int InmobilizeOff = 0x6;
        public static int RequestLocation = 0x7;
        public static int Odometer = 0x9;
        public static int OverSpeed = 0xA;
        public static int Temperature = 0xB;
        public static int IdlingDetection = 0xC;
        public static int ElectronicKeysActivation = 0xD;
        public static int TXInterval = 0x14;
    }

    /**
     * After Pending, each value is a distinct power of two (1, 2, 4, 8, 16), so each status sets
     * its own bit.
     */
    public static final class DeviceCommandStatus {
        public static int Pending = 0;
        public static int Sent = 1;
        public static int Received = 2;
        public static int Success = 4;
        public static int Fail = 8;
        public static int NotSupported = 0x10;
    }

    /**
     * NotificationPayload.getNotificationTypeReference maps 1 through 4 to payload classes; 5 has
     * no case there and deserializes as Object.
     */
    public static final class PushTypes {
        public static int MaintenanceReminder = 1;
        public static int DeviceCommandResponse = 2;
        public static int DeviceAlert = 3;
        public static int BasicNotification = 4;
        public static int SmartNotification = 5;
    }

    /**
     * Same values 1 through 4 as PushTypes, but without SmartNotification.
     */
    public static final class PushMessageType {
        public static int MaintenanceReminder = 1;
        public static int DeviceCommandResponse = 2;
        public static int DeviceAlert = 3;
        public static int BasicNotification = 4;
    }

    /**
     * Shares its first six names and numbers with Alerts and adds turn and speed-limit variants.
     * Values are not sorted: HarshBrakingTurn is 109 and HarshAccelerationTurn is 110.
     */
    public static final class ReferenceAlert
    {
        public static int SpeedLimitExceeded = 17;
        public static int IgnitionOn = 35;
        public static int IgnitionOff = 36;
        public static int MainPowerSupplyDisconnected = 40;
        public static int HarshAcceleration = 69;
        public static int HarshBraking = 70;
        public static int HarshAccelerationTurn = 110;
        public static int HarshBrakingTurn = 109;
        public static int SpeedLimitInCurve = 89;
        public static int SpeedLimitInCurveWithSlope = 90;
        public static int SpeedLimitInSchool = 91;
        public static int SpeedLimitRoadSegment = 111;
    }

    public static final class Alerts
    {
        public static int SpeedLimitExceeded = 17;
        public static int IgnitionOn = 35;
        public static int IgnitionOff = 36;
        public static int MainPowerSupplyDisconnected = 40;
        public static int HarshAcceleration = 69;
        public static int HarshBraking = 70;
    }

    public static final class AlertModes
    {
        public static int Normal = 0;
        public static int Extended = 1;
    }

    public static final class TermsOfUseType
    {
        public static int RoadAssistance = 1;
        public static int SubstituteDriver = 2;
        public static int Web = 3;
        public static int GuardianSupport = 4;
        public static int ThieveSupport = 5;
    }

    /**
     * 0 means Unknown both here and in IgnitionStatus.
     */
    public static final class LockStates
    {
        public static int Unknown = 0;
        public static int Open = 1;
        public static int Closed = 2;
    }

    public static final class IgnitionStatus
    {
        public static int Unknown = 0;
        public static int On = 1;
        public static int Off = 2;
    }

    public static final class GpsReportStates
    {
        public static int NoGps = 0;
        public static int GpsOk = 1;
        public static int OldGps = 2;
    }

    public static final class GprsReportStates
    {
        public static int OfOrOutOffCoverage = 0;
        public static int Online = 1;
    }

    /**
     * Each value equals the count in its name.
     */
    public static final class TimesEvent
    {
        public static int SixEvent = 6;
        public static int TwelveEvent = 12;
        public static int TwentyFourEvent = 24;
    }
}
