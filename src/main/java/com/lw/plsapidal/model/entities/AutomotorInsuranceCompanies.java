/*
 * One name string read from JSON, the same shape as AutomotorBrand, with other keys ignored.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AutomotorInsuranceCompanies {

    public String name;
}
