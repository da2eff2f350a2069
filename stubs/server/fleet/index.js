// Stand-in for the fleet servers the app calls over HTTPS: the skinned REST API (Url.API,
// "/api/{skin}"), the history API ("/history/"), the unskinned API with the token endpoint
// ("/unskinned"), the command WebSocket ("/DeviceCommand", see socket.js) and the map tile server
// ("/tiles/{z}/{x}/{y}.png"). Replies are computed from data.json, the request and in-memory state.
// Env: FLEET_TOKEN_TTL_SECONDS (access token lifetime, default 300), FLEET_COMMAND_DELAY_MS (time from
// COMMAND_REGISTERED to the command's result, default 1500). For tests, POST /admin/expire-tokens
// expires every access token issued so far, and GET /admin/received lists the driving sections and
// log batches the app has uploaded.
'use strict';
const https = require('https');
const crypto = require('crypto');
const attachSocket = require('./socket');

const MODULES = new Set(['devices', 'users', 'location', 'clients', 'trips', 'leads', 'driverassistance',
    'dynamicforms', 'lists', 'secretquestions']);
const PUBLIC = new Set(['POST unskinned/authentication/token', 'POST unskinned/users/business-channels',
    'POST users/session', 'GET users/secretquestion', 'GET users/secretanswerverificationsuccess']);
// PLSEnums.DeviceCommandType and DeviceCommandStatus
const CMD = { OpenDoors: 1, InmobilizeOn: 5, InmobilizeOff: 6, RequestLocation: 7 };
const STATUS = { Sent: 1, Success: 4, Fail: 8, NotSupported: 16 };
const TILE = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==', 'base64');

class Fail extends Error {
    constructor(message, source, value = null) { super(message); this.source = source; this.value = value; }
}
const bare = value => ({ bare: value });

function km(a, b) {
    const r = x => x * Math.PI / 180, dLat = r(b.lat - a.lat), dLng = r(b.lng - a.lng);
    const h = Math.sin(dLat / 2) ** 2 + Math.cos(r(a.lat)) * Math.cos(r(b.lat)) * Math.sin(dLng / 2) ** 2;
    return 12742 * Math.asin(Math.sqrt(h));
}
const page = (list, p, size) => ({ total: list.length, items: list.slice(p * size, (p + 1) * size) });
const norm = s => String(s || '').trim().toLowerCase();
// "2024,03,05,14,07,09" or "2024-03-05 14:07:09" (UTC) -> ms
const utc = s => { const n = String(s).split(/[^0-9]+/).map(Number); return Date.UTC(n[0], n[1] - 1, n[2], n[3] || 0, n[4] || 0, n[5] || 0); };

function start({ key, cert, port }) {
    const data = JSON.parse(JSON.stringify(require('./data.json')));
    const T0 = Math.floor(Date.now() / 1000) * 1000;
    const ttl = Number(process.env.FLEET_TOKEN_TTL_SECONDS) || 300;
    const commandDelay = Number(process.env.FLEET_COMMAND_DELAY_MS) || 1500;
    const byImei = new Map(data.devices.map(d => [d.unit.imei, d]));
    const st = {
        access: new Map(), refresh: new Map(), commands: new Map(), challenges: new Map(), traces: new Map(),
        safePark: new Map(), pushed: [], drivingSections: [], logs: [], seq: 0,
        online: new Map(data.devices.map(d => [d.unit.imei, d.online])),
        odometer: new Map(data.devices.map(d => [d.unit.imei, d.online.currentMileage || 0])),
        immobilized: new Map(), markers: new Map(data.users.map(u => [u.clientId, u.markers.slice()]))
    };

    // ---- derived data -------------------------------------------------------------------------
    const address = (lat, lng) => {
        let best = null;
        for (const p of data.places) if (!best || km(p, { lat, lng }) < km(best, { lat, lng })) best = p;
        return best && km(best, { lat, lng }) < 25 ? best.address : `${(+lat).toFixed(5)}, ${(+lng).toFixed(5)}`;
    };
    // A device that is online keeps reporting, so its last report stays the same age; others froze at start.
    const reportedAt = o => (o.gprsReportState === 1 ? Date.now() : T0) - (o.reportedSecondsAgo || 0) * 1000;
    const onlineInfo = d => {
        const { reportedSecondsAgo, ...o } = st.online.get(d.unit.imei);
        const temps = (o.temperatureSensorsOnlineInfo || []).slice();
        const t = reportedAt(st.online.get(d.unit.imei)) / 1000;
        return { isChargerConnected: false, batteryLevel: 0, gpsReportState: 0, gprsReportState: 0, externalBatteryLevel: 0,
            webExternalBatteryColor: '', ignitionState: 0, bluetoothName: '', bluetoothStatus: 0, lockState: 0, speed: 0,
            externalPowerSupply: false, humiditySensorsOnlineInfo: [], ...o, temperatureSensorsOnlineInfo: temps,
            currentMileage: st.odometer.get(d.unit.imei), epochLastGenerateTime: t, epochLastMessagetime: t };
    };
    const deviceJson = d => {
        const { online, supportedCommands, maintenance, canbus, trips, business, visible, ...pub } = d;
        return { ...pub, unit: { ...d.unit, onlineInfo: onlineInfo(d) } };
    };
    // Trips are laid out back from the start time; their points are spread evenly over each trip.
    const trips = new Map(data.devices.map(d => [d.unit.imei, (d.trips || []).map(tr => {
        const begin = T0 - tr.startedMinutesAgo * 60000, span = tr.durationMinutes * 60000, n = tr.points.length;
        const points = tr.points.map(([lat, lng, speed, alert], i) => ({ lat, lng, speed, alert, t: begin + Math.round(i * span / (n - 1)) }));
        return { ...tr, begin, end: begin + span, points };
    }).sort((a, b) => b.begin - a.begin)]));
    const count = (pts, ...ids) => pts.filter(p => ids.includes(p.alert)).length;
    const tripJson = (tr, number) => {
        const pts = tr.points, first = pts[0], last = pts[pts.length - 1];
        let distance = 0;
        for (let i = 1; i < pts.length; i++) distance += km(pts[i - 1], pts[i]);
        const moving = pts.filter(p => p.speed > 0), over = count(pts, 17, 89, 90, 91, 111);
        const s = { overSpeeds: over, harshBrakingOverStraightway: count(pts, 70), harshBrakingOverTurn: count(pts, 109),
            harshAccelerationOverStraightway: count(pts, 69), harshAccelerationOverTurn: count(pts, 110) };
        Object.assign(s, { suddenBreakings: count(pts, 70, 109), harshAccelerations: count(pts, 69, 110), harshTurns: count(pts, 109, 110),
            distance: +distance.toFixed(2), maxSpeed: Math.max(...pts.map(p => p.speed)),
            averageSpeed: moving.length ? +(moving.reduce((a, p) => a + p.speed, 0) / moving.length).toFixed(1) : 0 });
        s.score = Math.max(0, 100 - 10 * over - 5 * (s.suddenBreakings + s.harshAccelerations));
        return { id: tr.id, tripNumber: number, epochStartedOn: tr.begin / 1000, epochEndedOn: tr.end / 1000,
            elapsedTimeInMinutes: tr.durationMinutes, startLatitude: first.lat, startLongitude: first.lng,
            startAddress: address(first.lat, first.lng), endLatitude: last.lat, endLongitude: last.lng,
            endAddress: address(last.lat, last.lng), scoreboard: s };
    };
    // Every trip reports ignition on and off at its ends, plus the alerts raised along it; newest first.
    const alerts = d => trips.get(d.unit.imei).flatMap(tr => [
        { ...tr.points[0], alert: 35 }, ...tr.points.filter(p => p.alert), { ...tr.points[tr.points.length - 1], alert: 36 }
    ]).sort((a, b) => b.t - a.t).map(p => ({
        alertId: p.alert, imei: d.unit.imei, messageKey: `${d.unit.imei}:${p.t / 1000}:${p.alert}`, body: data.alertTypes[p.alert],
        epochGenerateTime: p.t / 1000, lat: p.lat, lng: p.lng, speed: p.speed, address: address(p.lat, p.lng)
    }));
    const positions = d => {
        const o = st.online.get(d.unit.imei);
        return [...trips.get(d.unit.imei).flatMap(tr => tr.points), { lat: o.lat, lng: o.lng, speed: o.speed || 0, alert: 0, t: reportedAt(o) }]
            .sort((a, b) => a.t - b.t);
    };

    // ---- request context helpers --------------------------------------------------------------
    const userByEmail = email => data.users.find(u => norm(u.email) === norm(email));
    const businessBySkin = skin => data.businesses.find(b => b.skin === skin);
    const devicesOf = (u, business) => u.devices.map(i => byImei.get(i)).filter(d => !business || d.business === business.id);
    const device = (c, imei = c.p('imei')) => {
        const d = byImei.get(imei);
        if (!d || !c.user.devices.includes(imei)) throw new Fail('Unknown device ' + imei, 'imei');
        return d;
    };
    const sameUser = (c, id) => {
        if (id !== undefined && id !== null && String(id) !== String(c.user.id)) throw new Fail('User mismatch', 'userId');
    };
    const lastCommand = type => c => {
        const cmd = st.commands.get(`${device(c).unit.imei}:${type}`);
        return cmd ? { noCommand: false, status: cmd.status } : { noCommand: true, status: 0 };
    };
    const activeTrace = imei => [...st.traces.values()]
        .find(t => t.imei === imei && !t.cancelled && Date.now() < t.createOn + t.validityTime * 3600000);
    const traceJson = t => ({ isExpired: Date.now() >= t.createOn + t.validityTime * 3600000 || t.cancelled, imei: t.imei,
        shortUrl: t.shortUrl, token: t.token, latitude: t.latitude, longitude: t.longitude, createOn: t.createOn, validityTime: t.validityTime });
    const issueTokens = userId => {
        // Refresh tokens are long base64 text, as a token server's often are: nearly always with '+' or '/'.
        const access = crypto.randomBytes(24).toString('hex'), refresh = crypto.randomBytes(192).toString('base64');
        st.access.set(access, { userId, expires: Date.now() + ttl * 1000 });
        st.refresh.set(refresh, userId);
        return { access_token: access, token_type: 'bearer', expires_in: ttl, refresh_token: refresh };
    };

    function finishCommand(d, cmd, ws) {
        const o = st.online.get(d.unit.imei);
        const supported = d.supportedCommands.includes(cmd.type), ok = supported && o.gprsReportState === 1;
        cmd.status = ok ? STATUS.Success : supported ? STATUS.Fail : STATUS.NotSupported;
        cmd.response = ok ? 'OK' : supported ? 'Device out of coverage' : 'Command not supported';
        if (ok && cmd.type === CMD.InmobilizeOn) st.immobilized.set(d.unit.imei, true);
        if (ok && cmd.type === CMD.InmobilizeOff) st.immobilized.set(d.unit.imei, false);
        if (ok && cmd.type === CMD.OpenDoors && 'lockState' in o) o.lockState = 1;
        if (ok && cmd.type === CMD.RequestLocation) Object.assign(o, { reportedSecondsAgo: 0, gpsReportState: 1 });
        st.pushed.push({ userId: cmd.user_id, t: Date.now(), cmd: { ...cmd }, alias: d.unit.alias });
        ws.send(cmd.socket_id, ok ? 'COMMAND_SUCCESS' : 'COMMAND_FAIL', cmd);
    }

    // ---- routes: "<METHOD> <module>/<action>", numeric path parts as ":n" --------------------
    const routes = {
        'POST unskinned/users/business-channels': c => {
            const u = userByEmail(c.json && c.json.email);
            return u ? data.businesses.filter(b => u.businesses.includes(b.id)) : [];
        },
        'POST users/session': c => {
            const u = userByEmail(c.json && c.json.email);
            if (!u || u.password !== c.json.password || (c.business && !u.businesses.includes(c.business.id))) return { success: false };
            const devs = devicesOf(u, c.business).filter(d => d.visible);
            return { success: true, areTermsOfUseAccepted: u.termsAccepted, isAdminUser: u.isAdminUser, hasMobileNativeMap: u.hasMobileNativeMap,
                isDriver: u.isDriver, devicesImeis: devs.map(d => d.unit.imei), features: u.features, userId: u.id, clientId: u.clientId,
                units: devs.map(d => ({ id: d.unit.id, imei: d.unit.imei, alias: d.unit.alias })) };
        },
        'GET users/secretquestion': c => {
            const u = userByEmail(c.p('email'));
            if (!u) return { isValidEmail: false, question: null };
            return { isValidEmail: true, question: u.secretQuestion[c.p('culture')] || u.secretQuestion.es };
        },
        'GET users/secretanswerverificationsuccess': c => {
            const u = userByEmail(c.p('email'));
            return { success: !!u && norm(u.secretAnswer) === norm(c.p('answer')) };
        },
        'GET users/me': c => {
            const u = c.user;
            if (norm(c.p('email')) !== norm(u.email)) throw new Fail('Unknown user ' + c.p('email'), 'email');
            const person = { first_name: u.first_name, last_name: u.last_name, email: u.email, document_number: u.document_number,
                mobile_number: u.mobile_number, home_city: 'Bogotá', home_country_id: 57, home_country_name: 'Colombia' };
            return { id: u.id, first_name: u.first_name, last_name: u.last_name, email: u.email, document_number: u.document_number,
                mobile_number: u.mobile_number, two_letters_culture: 'es', time_zone_offset: -5,
                Client: { id: u.clientId, seller_code: '', Person: person } };
        },
        'GET users/mydevices': c => {
            sameUser(c, c.p('userId'));
            const f = norm(c.p('filter'));
            const list = devicesOf(c.user, c.business).filter(d => (c.p('excludeInvisibles') !== 'true' || d.visible)
                && (!f || [d.unit.alias, d.plate, d.unit.imei, d.typeName].some(s => norm(s).includes(f))));
            return page(list.map(deviceJson), +c.p('page') || 0, +c.p('pageSize') || 10);
        },
        'GET users/mydevicesonlineinfo': c => {
            sameUser(c, c.p('userId'));
            const since = Date.now() - (+c.p('queryWindowTimeInSeconds') || 60) * 1000, value = { $type: 'OnlineInfoByImei' };
            for (const d of devicesOf(c.user, c.business)) {
                const shown = c.p('excludeInvisibles') !== 'true' || d.visible;
                if (shown && reportedAt(st.online.get(d.unit.imei)) >= since) value[d.unit.imei] = onlineInfo(d);
            }
            return value;
        },
        'GET users/commandrequestauthorization': c => {
            sameUser(c, c.p('user_id'));
            const d = device(c), type = +c.p('commandType'), cells = Object.keys(c.user.card);
            if (!d.supportedCommands.includes(type) || !cells.length) return { success: false, confirmationId: 0, col: '', row: '' };
            const cell = cells[st.seq % cells.length], id = ++st.seq;
            st.challenges.set(id, { userId: c.user.id, imei: d.unit.imei, type, key: c.user.card[cell], used: false });
            return { success: true, confirmationId: id, col: cell[0], row: cell.slice(1) };
        },
        'POST users/commandverificationcode': c => {
            const ch = st.challenges.get(+c.p('commandConfirmationId'));
            const success = !!ch && !ch.used && ch.userId === c.user.id && String(c.p('enteredKey')).trim() === ch.key;
            if (ch) ch.used = true;
            return { success };
        },
        'GET devices/v1/me': c => deviceJson(device(c)),
        'GET devices/v1/tripsoverview': c => {
            const list = trips.get(device(c).unit.imei);
            return page(list.map((tr, i) => tripJson(tr, list.length - i)), +c.p('page') || 0, +c.p('pageSize') || 10);
        },
        'GET devices/lastalerts': c => page(alerts(device(c)), +c.p('page') || 0, +c.p('pageSize') || 10),
        'GET devices/supportedcommands': c => ({ supportedCommands: device(c).supportedCommands }),
        'GET devices/requestlocationcommandresult': lastCommand(CMD.RequestLocation),
        'GET devices/lastopendoorscommandresult': lastCommand(CMD.OpenDoors),
        'GET devices/lastinmobilizecommandresult': lastCommand(CMD.InmobilizeOn),
        'GET devices/lastdeinmobilizecommandresult': lastCommand(CMD.InmobilizeOff),
        'GET devices/inmobilizationflag': c => ({ isInmobilized: !!st.immobilized.get(device(c).unit.imei) }),
        'GET devices/onlineinfo': c => {
            const d = device(c), o = onlineInfo(d);
            return { latitude: o.lat, longitude: o.lng, address: address(o.lat, o.lng), speed: o.speed, ignitionState: o.ignitionState,
                epochLastGenerateTime: o.epochLastGenerateTime };
        },
        'GET devices/safeparkingactivationstatus': c => {
            const d = device(c), sp = st.safePark.get(d.unit.imei), o = st.online.get(d.unit.imei);
            return sp ? { success: true, latLng: { lat: sp.lat, lng: sp.lng }, address: sp.address }
                : { success: false, latLng: { lat: o.lat, lng: o.lng }, address: address(o.lat, o.lng) };
        },
        'POST devices/safeparkingactivationstatus': c => {
            const d = device(c), o = st.online.get(d.unit.imei), ignitionState = o.ignitionState || 0;
            // Safe parking can only be switched while the ignition is off.
            const success = ignitionState === 2;
            if (success && c.p('status') === '1') st.safePark.set(d.unit.imei, { lat: o.lat, lng: o.lng, address: address(o.lat, o.lng) });
            if (success && c.p('status') === '0') st.safePark.delete(d.unit.imei);
            return { success, ignitionState, address: address(o.lat, o.lng), latLng: { lat: o.lat, lng: o.lng } };
        },
        'GET devices/traceeventtoken': c => { const t = activeTrace(device(c).unit.imei); return t ? t.token : ''; },
        'GET devices/traceevent': c => {
            const t = st.traces.get(c.p('token'));
            if (!t || !c.user.devices.includes(t.imei)) throw new Fail('Unknown trace token', 'token');
            return traceJson(t);
        },
        'GET devices/positionviewershorturl': c =>
            `https://${c.host}/p/${Buffer.from(`${(+c.p('lat')).toFixed(5)},${(+c.p('lng')).toFixed(5)}`).toString('base64url')}`,
        'POST devices/traceeventrequest': c => {
            const d = device(c), hours = +c.p('validityTime');
            if (!(hours > 0)) return { success: false, token: '', shortUrl: '' };
            const old = activeTrace(d.unit.imei);
            if (old) old.cancelled = true;
            const token = crypto.randomBytes(16).toString('hex');
            st.traces.set(token, { token, imei: d.unit.imei, validityTime: hours, createOn: Date.now(), cancelled: false,
                latitude: +c.p('latitude'), longitude: +c.p('longitude'), shortUrl: `https://${c.host}/t/${token.slice(0, 10)}` });
            return { success: true, token, shortUrl: st.traces.get(token).shortUrl };
        },
        'POST devices/traceeventcancellation': c => {
            const t = st.traces.get(c.p('token')), live = !!t && c.user.devices.includes(t.imei) && !traceJson(t).isExpired;
            if (live) t.cancelled = true;
            return { success: live };
        },
        'GET devices/historydevicecanbus': c => {
            sameUser(c, c.p('userId'));
            const d = device(c), from = utc(c.p('from')), to = utc(c.p('to'));
            const s = (d.canbus || []).filter(x => T0 - x.hoursAgo * 3600000 >= from && T0 - x.hoursAgo * 3600000 <= to);
            const sum = k => s.reduce((a, x) => a + x[k], 0);
            return { temperature: s.length ? +(sum('temperature') / s.length).toFixed(1) : 0, ignitionTimeInMinutes: sum('ignitionMinutes'),
                fuelConsumption: +sum('fuel').toFixed(2), fuelPrice: +(sum('fuel') * (d.fuel_price || 0)).toFixed(2) };
        },
        'GET devices/historyroute': c => {
            const from = utc(c.p('date1')), to = utc(c.p('date2'));
            return positions(device(c)).filter(p => p.t >= from && p.t <= to)
                .map(p => ({ lat: p.lat, lng: p.lng, speed: p.speed, epoch: p.t / 1000 }));
        },
        'GET devices/currentodometer': c => ({ odometer: st.odometer.get(device(c).unit.imei) }),
        'GET devices/maintenanceschedulesettings': c => {
            const d = device(c), m = d.maintenance;
            if (!m) throw new Fail('No maintenance schedule for ' + d.unit.imei, 'imei');
            const day = new Date(T0 + m.inDays * 86400000);
            return { dateArray: [day.getUTCFullYear(), day.getUTCMonth() + 1, day.getUTCDate()],
                odometer: Math.ceil((st.odometer.get(d.unit.imei) + 1) / m.everyKm) * m.everyKm };
        },
        'POST devices/odometerpatch': c => {
            const d = device(c), value = Number(c.p('patch')), isOnActiveTrip = st.online.get(d.unit.imei).ignitionState === 1;
            const success = !isOnActiveTrip && Number.isFinite(value) && value >= 0;
            if (success) st.odometer.set(d.unit.imei, value);
            return { success, isOnActiveTrip };
        },
        'GET devices/distributionchannel': c => { device(c); return data.distributionChannel; },
        'POST devices/send-command': c => {
            sameUser(c, c.p('userId'));
            const body = c.json || {}, d = device(c, body.imei), key = `${d.unit.imei}:${body.type}`, prev = st.commands.get(key);
            const socketId = c.p('clientWebSocketConnectionId') || '';
            if (prev && prev.status < STATUS.Success) {
                c.ws.send(socketId, 'PENDING_COMMAND', prev);
                return { success: false, commandId: prev.id };
            }
            const cmd = { ...body, id: ++st.seq, user_id: c.user.id, status: STATUS.Sent, socket_id: socketId };
            st.commands.set(key, cmd);
            c.ws.send(socketId, 'COMMAND_REGISTERED', cmd);
            setTimeout(() => finishCommand(d, cmd, c.ws), commandDelay).unref();
            return { success: true, commandId: cmd.id };
        },
        'POST devices/:n/driving-sections': c => {
            sameUser(c, c.path.match(/\/(\d+)\/driving-sections$/)[1]);
            const body = c.json || {};
            device(c, body.Imei);
            st.drivingSections.push({ userId: c.user.id, imei: body.Imei, data: body.Data, at: Date.now() });
            return { success: true, count: st.drivingSections.filter(s => s.imei === body.Imei).length };
        },
        'GET history/pushnotificactions': c => {
            sameUser(c, c.p('userId'));
            const types = c.q.getAll('notificationTypes').map(Number), size = +c.p('pageSize') || 10;
            const item = (id, type, t, isLocalized, message, pushInfo) => ({ _id: id, userId: c.user.id, installationId: c.p('installationId'),
                type, entryTime: t, epochEntryTime: t / 1000, isLocalized, message, pushInfo });
            const list = [
                ...data.notifications.filter(n => n.userId === c.user.id)
                    .map(n => item(n._id, n.type, T0 - n.minutesAgo * 60000, n.isLocalized, n.message, n.pushInfo)),
                ...devicesOf(c.user).flatMap(d => alerts(d).map(a => item(a.messageKey, 3, a.epochGenerateTime * 1000, true,
                    Object.fromEntries(Object.entries(a.body).map(([l, s]) => [l, `${d.unit.alias}: ${s}`])),
                    { messageKey: a.messageKey, imei: a.imei, alertId: a.alertId }))),
                ...st.pushed.filter(p => p.userId === c.user.id).map(p => item(`cmd-${p.cmd.id}`, 2, p.t, false,
                    { message: `${p.alias}: ${p.cmd.response}` }, { uuid: `cmd-${p.cmd.id}`, deviceCommand: p.cmd }))
            ].filter(n => !types.length || types.includes(n.type)).sort((a, b) => b.entryTime - a.entryTime);
            // The mailbox asks for page 1 first.
            return page(list, Math.max(1, +c.p('page') || 1) - 1, size);
        },
        'GET trips/history': c => {
            const d = device(c), off = (+c.p('timeZoneOffset') || 0) * 3600000;
            const from = utc(c.q.getAll('startedOn').join(',')) - off, to = utc(c.q.getAll('endedOn').join(',')) - off;
            return positions(d).filter(p => p.t >= from - 1000 && p.t <= to + 1000)
                .map(p => ({ lat: p.lat, lng: p.lng, speed: p.speed, is_exception: p.alert !== 0, alert_id: p.alert }));
        },
        'GET location/address': c => address(+c.p('lat'), +c.p('lng')),
        'GET location/reverse-geocoding': c => ({ fullAddress: address(+c.p('latitude'), +c.p('longitude')),
            latitude: +c.p('latitude'), longitude: +c.p('longitude') }),
        'GET location/road-segments': c => {
            const [x0, x1, y0, y1] = ['minLongitude', 'maxLongitude', 'minLatitude', 'maxLatitude'].map(k => +c.p(k));
            const items = data.roadSegments.filter(s => s.points.some(([x, y]) => x >= x0 && x <= x1 && y >= y0 && y <= y1))
                .map(({ points, ...s }) => ({ ...s, detail: `LINESTRING(${points.map(p => p.join(' ')).join(',')})` }));
            return bare({ items, total: items.length });
        },
        'POST clients/marker': c => {
            sameUser(c, c.p('userId'));
            if (+c.p('clientId') !== c.user.clientId) throw new Fail('Unknown client ' + c.p('clientId'), 'clientId');
            const name = String(c.p('name') || '').trim(), markers = st.markers.get(c.user.clientId);
            const isTheMarkerNameAvailable = !markers.some(m => norm(m) === norm(name));
            const clientHasMarkersAvailables = markers.length < c.user.maxMarkers;
            const success = !!name && isTheMarkerNameAvailable && clientHasMarkersAvailables;
            if (success) markers.push(name);
            return { success, markerId: success ? ++st.seq : 0, isTheMarkerNameAvailable, clientHasMarkersAvailables };
        },
        'GET dynamicforms/byUser': c => {
            const items = data.dynamicForms.filter(f => f.users.includes(c.user.id)).map(({ _id, name }) => ({ _id, name }));
            return { total: items.length, items };
        },
        'GET dynamicforms/renderSiteUrl': c => ({ url: `https://${c.host}/dynamicforms/render` }),
        'POST driverassistance/logcreationrequest': c => {
            device(c);
            let sentence = c.p('sentence');
            try { sentence = JSON.parse(sentence); } catch (e) { /* kept as text */ }
            st.logs.push({ userId: c.user.id, imei: c.p('imei'), sentence, at: Date.now() });
            return { success: true };
        }
    };

    // ---- HTTP plumbing ------------------------------------------------------------------------
    const send = (res, status, body, type = 'application/json; charset=utf-8') => {
        // Non-ASCII is escaped so the reply reads the same whatever charset the client assumes.
        const text = Buffer.isBuffer(body) ? body
            : JSON.stringify(body).replace(/[\u007f-\uffff]/g, ch => '\\u' + ch.charCodeAt(0).toString(16).padStart(4, '0'));
        res.writeHead(status, { 'Content-Type': type });
        res.end(text);
    };
    const envelope = (requestStatus, error, value) => ({ requestStatus, error, value });

    function token(res, form) {
        const grant = form.get('grant_type');
        let userId;
        if (grant === 'password') {
            const u = userByEmail(form.get('username')), skin = form.get('skin'), b = businessBySkin(skin);
            if (!u || u.password !== form.get('password') || (skin && skin !== 'null' && !(b && u.businesses.includes(b.id))))
                return send(res, 400, { error: 'invalid_grant' });
            userId = u.id;
        } else if (grant === 'refresh_token') {
            userId = st.refresh.get(form.get('refresh_token'));
            if (!userId) return send(res, 400, { error: 'invalid_grant' });
        } else return send(res, 400, { error: 'unsupported_grant_type' });
        send(res, 200, issueTokens(userId));
    }

    function handle(req, res, body) {
        const [rawPath, rawQuery = ''] = req.url.split('?');
        const path = rawPath.replace(/\/+/g, '/').replace(/(.)\/$/, '$1'), segs = path.split('/').filter(Boolean);
        const q = new URLSearchParams(rawQuery);
        const isJson = /json/.test(req.headers['content-type'] || '');
        let json = null;
        if (isJson) try { json = JSON.parse(body || 'null'); } catch (e) { return send(res, 400, { error: 'bad JSON' }); }
        const form = isJson ? new URLSearchParams() : new URLSearchParams(body);

        if (req.method === 'GET' && segs[0] === 'tiles' && /^\d+\/\d+\/\d+\.png$/.test(segs.slice(1).join('/')))
            return send(res, 200, TILE, 'image/png');
        if (req.method === 'POST' && path === '/admin/expire-tokens') {
            st.access.forEach(t => { t.expires = 0; });
            return send(res, 200, { expired: st.access.size });
        }
        if (req.method === 'GET' && path === '/admin/received')
            return send(res, 200, { drivingSections: st.drivingSections, logs: st.logs });

        let skin = '', name;
        if (segs[0] === 'unskinned') name = segs.join('/');
        else if (segs[0] === 'history') name = 'history/' + segs[segs.length - 1];
        else if (segs[0] === 'api') {
            const i = segs.findIndex((s, k) => k > 0 && MODULES.has(s));
            if (i > 0) { skin = segs.slice(1, i).join('/'); name = segs.slice(i).map(s => /^\d+$/.test(s) ? ':n' : s).join('/'); }
        }
        const route = `${req.method} ${name}`;
        if (route === 'POST unskinned/authentication/token') return token(res, form);
        if (!name || !routes[route]) return send(res, 404, { error: 'No route ' + req.method + ' ' + path });

        const c = { path, q, json, p: k => q.has(k) ? q.get(k) : form.get(k), host: req.headers.host || 'localhost',
            business: businessBySkin(skin), ws };
        if (!PUBLIC.has(route)) {
            const m = /^Bearer (.+)$/.exec(req.headers.authorization || ''), t = m && st.access.get(m[1]);
            if (!t) return send(res, 200, envelope(2, { message: 'Unauthorized', source: 'Authorization' }, null));
            if (t.expires <= Date.now()) return send(res, 200, envelope(3, { message: 'Access token expired', source: 'Authorization' }, null));
            c.user = data.users.find(u => u.id === t.userId);
        }
        try {
            const value = routes[route](c);
            send(res, 200, value && value.bare ? value.bare : envelope(1, null, value));
        } catch (e) {
            if (!(e instanceof Fail)) throw e;
            send(res, 200, envelope(1, { message: e.message, source: e.source }, e.value));
        }
    }

    const server = https.createServer({ key, cert }, (req, res) => {
        const chunks = [];
        req.on('data', ch => chunks.push(ch));
        req.on('end', () => {
            try { handle(req, res, Buffer.concat(chunks).toString('utf8')); } catch (e) {
                console.error('fleet stub:', e);
                send(res, 500, { error: String(e && e.message) });
            }
        });
    });
    const ws = attachSocket(server);
    server.on('close', () => ws.close());
    server.listen(port);
    return server;
}

module.exports = { start };
