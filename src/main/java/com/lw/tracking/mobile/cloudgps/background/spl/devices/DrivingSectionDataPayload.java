/*
 * Plain data holder for one driving section: user, client and device identifiers, phone details,
 * score, alert count, start and end times, distance, and the route points, which start as an empty
 * list.
 */
package com.lw.tracking.mobile.cloudgps.background.spl.devices;

import java.util.ArrayList;
import java.util.List;

public class DrivingSectionDataPayload {
    public long userId = 0;
    public long clientId = 0;
    public String imei = "";
    public int alertsCount = 0;
    public double drivingScore = 0;
    public long beginDate = 0;
    public long endDate = 0;
    public String phoneModel = "";
    public String phoneBrand = "";
    public String source = "";
    public int traveledDistance = 0;
    public List<DrivingSectionPoint> route = new ArrayList<>();
}
