// Stand-in for the fleet server's command WebSocket (channel "/DeviceCommand"), speaking the frames
// that plsapidal/core/DeviceCommandsManager sends and reads: {event, data: "<JSON text>", senderOrigin}.
'use strict';
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

function frame(ws, event, data) {
    ws.send(JSON.stringify({ event, data: JSON.stringify(data), senderOrigin: 'fleet-api' }));
}

/** Serves the socket on the https server's upgrades; returns send(connectionId, event, data). */
module.exports = function attach(server) {
    const wss = new WebSocketServer({ noServer: true });
    const connections = new Map();

    server.on('upgrade', (req, sock, head) => {
        if (!req.url.split('?')[0].replace(/\/+/g, '/').endsWith('/DeviceCommand')) return sock.destroy();
        wss.handleUpgrade(req, sock, head, ws => wss.emit('connection', ws, req));
    });

    wss.on('connection', ws => {
        ws.on('message', raw => {
            let msg, info = {};
            try { msg = JSON.parse(raw); } catch (e) { return; }
            if (msg.event !== 'NEW_CONNECTION') return;
            try { info = JSON.parse(msg.data); } catch (e) { /* data is optional */ }
            const connectionId = crypto.randomUUID();
            connections.set(connectionId, { ws, userId: info.user_id });
            ws.on('close', () => connections.delete(connectionId));
            // The app keeps this data text and reads "connectionId" out of it.
            frame(ws, 'CONNECTION_ESTABLISHED', { connectionId });
        });
    });

    return {
        send(connectionId, event, data) {
            const c = connections.get(connectionId);
            if (c && c.ws.readyState === c.ws.OPEN) frame(c.ws, event, data);
            return !!c;
        },
        close() { wss.clients.forEach(ws => ws.terminate()); }
    };
};
