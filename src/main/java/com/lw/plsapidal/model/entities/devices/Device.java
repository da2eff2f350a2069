/*
 * Base JSON model for a device: an id, its group and unit, and a numeric type with its name, with
 * unknown properties skipped when Jackson reads it. The static factory maps a type name to a
 * Jackson TypeReference, so callers can deserialize into the matching subclass; the subclasses in
 * this package add no fields.
 */
package com.lw.plsapidal.model.entities.devices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.lw.plsapidal.model.entities.Automotor;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Device
{
    public long id;
    public DeviceGroup group;
    public Unit unit;
    public int type;
    public String typeName;

    public Device()
    {
        // Group and unit start as empty objects, so a device read from JSON that lacks those keys
        // still has a non-null group and unit.
        this.group = new DeviceGroup();
        this.unit = new Unit();
        this.type = 0;
        this.typeName = "";
    }

    /**
     * Matches typeName exactly and case-sensitively against each subclass's simple name. For
     * example, "Fridge" gives TypeReference<Fridge>, while "fridge" or "Truck" falls through to
     * Device. A null typeName throws NullPointerException.
     */
    public static TypeReference getDeviceTypeReference(String typeName){
        if (typeName.compareTo(Asset.class.getSimpleName()) == 0)
            return  new TypeReference<Asset>(){};
        if (typeName.compareTo(Automotor.class.getSimpleName()) == 0)
            return  new TypeReference<Automotor>(){};
        if (typeName.compareTo(Box.class.getSimpleName()) == 0)
            return  new TypeReference<Box>(){};
        if (typeName.compareTo(Bus.class.getSimpleName()) == 0)
            return  new TypeReference<Bus>(){};
        if (typeName.compareTo(Cargo.class.getSimpleName()) == 0)
            return  new TypeReference<Cargo>(){};
        if (typeName.compareTo(Fridge.class.getSimpleName()) == 0)
            return  new TypeReference<Fridge>(){};
        if (typeName.compareTo(Lock.class.getSimpleName()) == 0)
            return  new TypeReference<Lock>(){};
        if (typeName.compareTo(PersonalLocator.class.getSimpleName()) == 0)
            return  new TypeReference<PersonalLocator>(){};
        if (typeName.compareTo(SmartPhone.class.getSimpleName()) == 0)
            return  new TypeReference<SmartPhone>(){};
        if (typeName.compareTo(Tainer.class.getSimpleName()) == 0)
            return  new TypeReference<Tainer>(){};
        return new TypeReference<Device>(){};
    }
}
