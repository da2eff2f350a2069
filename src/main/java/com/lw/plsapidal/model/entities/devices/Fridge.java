/*
 * Adds no fields to Device; getDeviceTypeReference selects it for "Fridge".
 */
package com.lw.plsapidal.model.entities.devices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Fridge extends Device
{
}
