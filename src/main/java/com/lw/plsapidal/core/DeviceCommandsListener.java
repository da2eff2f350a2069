/*
 * Callbacks for four device command types, each with a registered and a rejected outcome, plus a
 * hook for plain connection messages.
 */
package com.lw.plsapidal.core;

import com.lw.plsapidal.model.entities.DeviceCommand;

public interface DeviceCommandsListener {
    void onOpenDoorsCommandRegistered(DeviceCommand command);
    void onOpenDoorsCommandRejected();

    void onInmobilizeCommandRegistered(DeviceCommand command);
    void onInmobilizeCommandRejected();

    void onDeinmobilizeCommandRegistered(DeviceCommand command);
    void onDeinmobilizeCommandRejected();

    void onRequestLocationCommandRegistered(DeviceCommand command);
    void onRequestLocationCommandRejected();

    /**
     * Receives the connection identifier text from a CONNECTION_ESTABLISHED event.
     */
    void onCommandMessage(String message);
}
