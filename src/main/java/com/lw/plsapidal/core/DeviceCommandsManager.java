/*
 * Opens a WebSocket on the DeviceCommand channel, announces the connection, and turns incoming
 * JSON events into calls on the wrapped DeviceCommandsListener. initSocket must be called first to
 * create and connect the socket. An anonymous socket listener handles connecting, text messages
 * and errors, and it picks a callback from the event name and the command type. The class also
 * implements DeviceCommandsListener, and each override forwards straight to the wrapped listener.
 */
package com.lw.plsapidal.core;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lw.plsapidal.model.entities.DeviceCommand;
import com.lw.plsapidal.model.entities.DeviceCommandLegacy;
import com.lw.plsapidal.model.entities.WebSocketConnection;
import com.lw.plsapidal.model.entities.WebSocketMessage;
import com.lw.plsapidal.model.enums.PLSEnums;
import com.lw.plsapidal.webSocket.WebSocketClient;

import java.io.IOException;
import java.net.URI;

public class DeviceCommandsManager implements DeviceCommandsListener {

    private DeviceCommandsListener listener;
    /**
     * Set from the data of a CONNECTION_ESTABLISHED message, and null until one arrives.
     */
    private String currentConnectionId;
    private WebSocketClient socket;
    /**
     * The channel name is appended to the URL path, and the connect handler writes the same name
     * as a literal into its announcement.
     */
    private String channel = "DeviceCommand";
    private Context context;

    public DeviceCommandsManager(DeviceCommandsListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Builds the URI as webSocketUrl + "/" + channel, so a base of "X" gives "X/DeviceCommand".
     * Each call replaces the socket field, and the connect handler captures userId, source and
     * senderId.
     */
    public void initSocket(final long userId, final String webSocketUrl, final String source, final String senderId) {
        URI uri = URI.create(webSocketUrl + "/" + channel);
        socket = new WebSocketClient(uri, new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                WebSocketConnection currentConnection = new WebSocketConnection();
                currentConnection.host = webSocketUrl + "/" + channel;
                currentConnection.channel = "DeviceCommand";
                currentConnection.user_id = userId;
                currentConnection.is_alive = true;
                currentConnection.source = source;
                currentConnection.senderId = senderId;

                // The connection is serialized to JSON and stored as a string in data, and then
                // the whole message is serialized again, so data arrives as a nested JSON string.
                WebSocketMessage msg = new WebSocketMessage();
                msg.event = "NEW_CONNECTION";

                msg.senderOrigin = source;
                msg.data = Mapper.Serialize(currentConnection);
                String deviceMessage = Mapper.Serialize(msg);
                socket.send(deviceMessage);
            }
            @Override
            public void onMessage(String message) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    WebSocketMessage msg = mapper.readValue(message, new TypeReference<WebSocketMessage>() {});
                    // Data is read as a command before the event is checked. For every event,
                    // including CONNECTION_ESTABLISHED, data that Jackson cannot read as a
                    // DeviceCommandLegacy throws an IOException, and the catch below drops the
                    // message without a callback.
                    DeviceCommandLegacy command = mapper.readValue(msg.data, new TypeReference<DeviceCommandLegacy>() {});
                    if (msg.event.equals("CONNECTION_ESTABLISHED")) {
                        currentConnectionId = msg.data;
                        listener.onCommandMessage(msg.data);
                    }

                    // Registered, success and fail events all reach the same Registered callbacks,
                    // so only the command passed along can tell them apart.
                    if (msg.event.equals("COMMAND_REGISTERED") || msg.event.equals("COMMAND_SUCCESS") || msg.event.equals("COMMAND_FAIL")){
                        // These are separate ifs on a single enum value, so at most one callback
                        // fires. A type outside these four fires none.
                        if(command.type == PLSEnums.DeviceCommandType.OpenDoors) {
                            listener.onOpenDoorsCommandRegistered(command);
                        }
                        if(command.type == PLSEnums.DeviceCommandType.InmobilizeOn) {
                            listener.onInmobilizeCommandRegistered(command);
                        }
                        if(command.type == PLSEnums.DeviceCommandType.InmobilizeOff) {
                            listener.onDeinmobilizeCommandRegistered(command);
                        }
                        if(command.type == PLSEnums.DeviceCommandType.RequestLocation) {
                            listener.onRequestLocationCommandRegistered(command);
                        }
                    }
                    // A pending-command event is reported as a rejection, and no command object is
                    // passed on.
                    if(msg.event.equals("PENDING_COMMAND")) {
                        if(command.type == PLSEnums.DeviceCommandType.OpenDoors) {
                            listener.onOpenDoorsCommandRejected();
                        }
                        if(command.type == PLSEnums.DeviceCommandType.InmobilizeOn) {
                            listener.onInmobilizeCommandRejected();
                        }
                        if(command.type == PLSEnums.DeviceCommandType.InmobilizeOff) {
                            listener.onDeinmobilizeCommandRejected();
                        }
                        if(command.type == PLSEnums.DeviceCommandType.RequestLocation) {
                            listener.onRequestLocationCommandRejected();
                        }
                    }
                } catch (IOException e) {
                }
            }
            @Override
            public void onMessage(byte[] data) {
            }
            @Override
            public void onDisconnect(int code, String reason) {
            }
            @Override
            public void onError(Exception error) {
                // Every socket error is reported only as an open-doors rejection, whatever command
                // type was involved.
                listener.onOpenDoorsCommandRejected();
            }
        }, null);
        // Connecting starts only after the socket field is assigned, because the connect handler
        // sends through that field.
        socket.connect();
    }



    /**
     * These overrides only forward. The socket handler above calls the wrapped listener directly
     * and does not go through them.
     */
    @Override
    public void onOpenDoorsCommandRegistered(DeviceCommand command){
        listener.onOpenDoorsCommandRegistered(command);
    }
    @Override
    public void onOpenDoorsCommandRejected(){
        listener.onOpenDoorsCommandRejected();
    }
    @Override
    public void onInmobilizeCommandRegistered(DeviceCommand command){
        listener.onInmobilizeCommandRegistered(command);
    }

    @Override
    public void onInmobilizeCommandRejected(){
        listener.onInmobilizeCommandRejected();
    }

    @Override
    public void onDeinmobilizeCommandRegistered(DeviceCommand command){
        listener.onDeinmobilizeCommandRegistered(command);
    }

    @Override
    public void onDeinmobilizeCommandRejected(){
        listener.onDeinmobilizeCommandRejected();
    }


    @Override
    public void onRequestLocationCommandRegistered(DeviceCommand command){
        listener.onRequestLocationCommandRegistered(command);
    }

    @Override
    public void onRequestLocationCommandRejected(){
        listener.onRequestLocationCommandRejected();
    }

    @Override
    public void onCommandMessage(String messageCommand){
        listener.onCommandMessage(messageCommand);
    }
}
