/*
 * Form reference that holds the JSON _id string and a name.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DynamicForm {

    public String _id;
    public String name;
}
