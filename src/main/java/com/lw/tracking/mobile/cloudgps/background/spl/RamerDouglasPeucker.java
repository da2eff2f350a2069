/*
 * Simplifies a track of GpsDataPayload points with the Ramer–Douglas–Peucker algorithm, treating
 * lat and lng as plane coordinates, so epsilon is in degrees. The public method starts a recursion
 * over the whole list. Each call finds the interior point farthest from the segment joining its
 * endpoints and splits there when that distance exceeds epsilon. Otherwise it appends its
 * endpoints to the shared output list, which fills from left to right.
 */
package com.lw.tracking.mobile.cloudgps.background.spl;

import com.lw.tracking.mobile.cloudgps.background.spl.devices.GpsDataPayload;

import java.util.ArrayList;

public class RamerDouglasPeucker {

    private double sqr(double x)
    {
        return Math.pow(x, 2);
    }

    private double squaredDistanceBetweenPoints(double v1x, double v1y, double v2x, double v2y)
    {
        return sqr(v1x - v2x) + sqr(v1y - v2y);
    }

    /**
     * Distance is to the segment, not the infinite line: t is the projection parameter, and it is
     * clamped by returning the distance to v when t < 0 and to w when t > 1; a zero-length segment
     * falls back to the distance to v.
     */
    private double distanceToSegmentSquared(double px, double py, double vx, double vy, double wx, double wy)
    {
        double l2 = squaredDistanceBetweenPoints(vx, vy, wx, wy);
        if(l2 == 0) {
            return squaredDistanceBetweenPoints(px, py, vx, vy);
        }
        double t = ((px - vx) * (wx - vx) + (py - vy) * (wy - vy)) / l2;
        if (t < 0) {
            return squaredDistanceBetweenPoints(px, py, vx, vy);
        }
        if (t > 1){
            return squaredDistanceBetweenPoints(px, py, wx, wy);
        }
        return squaredDistanceBetweenPoints(px, py, vx + t * (wx - vx), vy + t * (wy - vy));
    }

    private double perpendicularDistance(double px, double py, double vx, double vy, double wx, double wy)
    {
        return Math.sqrt(this.distanceToSegmentSquared(px,  py, vx, vy, wx, wy));
    }

    /**
     * e is exclusive, so the range runs from s to e - 1 and the loop covers only the points
     * strictly between them.
     */
    private void douglasPeucker(ArrayList<GpsDataPayload> pointList, int s, int e, double epsilon, ArrayList<GpsDataPayload> pointsToKeep) {
        double dmax = 0;
        int index = 0;
        for (int i = s + 1; i < e -1 ; i++)
        {
            double d = this.perpendicularDistance(pointList.get(i).lat, pointList.get(i).lng, pointList.get(s).lat, pointList.get(s).lng, pointList.get(e -1).lat, pointList.get(e -1).lng);
            if (d > dmax)
            {
                index = i;
                dmax = d;
            }
        }
        // Example: A(0,0), B(0.5,1), C(1,0) with epsilon 0.5; B projects to (0.5,0) at distance 1,
        // so the range splits at B, while B at (0.5,0.1) gives 0.1 and keeps only A and C.
        if (dmax > epsilon)
        {
            // The left half ends at index inclusive and the right half starts at index, so both
            // halves include the split point.
            douglasPeucker(pointList, s, index + 1, epsilon, pointsToKeep);
            douglasPeucker(pointList, index, e, epsilon, pointsToKeep);
        } else {
            if ((e -1 ) - s > 0) {
                pointsToKeep.add(pointList.get(s));
                pointsToKeep.add(pointList.get(e -1 ));
            } else {
                // A one-point range adds that point once.
                pointsToKeep.add(pointList.get(s));
            }
        }
    }

    public ArrayList<GpsDataPayload> douglasPeucker(ArrayList<GpsDataPayload> pointList, double epsilon) {
        ArrayList<GpsDataPayload> pointsToKeep = new ArrayList<GpsDataPayload>();
        // pointList needs at least one point, because even an empty range reaches get(s) in the
        // non-splitting branch.
        this.douglasPeucker(pointList, 0, pointList.size(), epsilon, pointsToKeep);
        return pointsToKeep;
    }
}
