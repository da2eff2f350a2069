/*
 * Three distinct integer status codes exposed as static fields on a final class.
 */
package com.lw.plsapidal.model.entities;

public final class RequestStatus {

    public static int Ok = 1;
    public static int Unauthorized = 2;
    public static int Expired = 3;
}
