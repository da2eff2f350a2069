// Stands in for the content kept on the hosted Parse backend: the classes the app reads, for the
// distribution channel the fleet API reports (id 1, "CloudGPS"). Run by index.js on each start; a
// class that already holds entries for the channel is left as it is.
const zlib = require('zlib');

const CHANNEL_ID = 1;
const CHANNEL_NAME = 'CloudGPS';

/** A small solid-colour RGB PNG. */
function png(width, height, [r, g, b]) {
    const chunk = (type, data) => {
        const len = Buffer.alloc(4);
        len.writeUInt32BE(data.length);
        const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
        const crc = Buffer.alloc(4);
        crc.writeUInt32BE(zlib.crc32(body));
        return Buffer.concat([len, body, crc]);
    };
    const header = Buffer.alloc(13);
    header.writeUInt32BE(width, 0);
    header.writeUInt32BE(height, 4);
    header[8] = 8; // bit depth
    header[9] = 2; // RGB
    const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(width).fill([r, g, b]).flat())]);
    const pixels = zlib.deflateSync(Buffer.concat(Array(height).fill(row)));
    return Buffer.concat([
        Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
        chunk('IHDR', header), chunk('IDAT', pixels), chunk('IEND', Buffer.alloc(0)),
    ]);
}

async function file(name, data, type) {
    return new Parse.File(name, { base64: data.toString('base64') }, type).save({ useMasterKey: true });
}

async function seedClass(className, match, entries) {
    const query = new Parse.Query(className);
    for (const [k, v] of Object.entries(match)) query.equalTo(k, v);
    if (await query.first({ useMasterKey: true })) return;
    const objects = (await entries()).map(fields => new Parse.Object(className, { ...match, ...fields }));
    await Parse.Object.saveAll(objects, { useMasterKey: true });
}

module.exports = async function seed() {
    const channel = { distributionChannelId: CHANNEL_ID };
    // Splash looks the channel up by its name (app_name) and compares its version.
    await seedClass('DistributionChannel', { name: CHANNEL_NAME }, () => [{ version: 1 }]);
    await seedClass('MenuEntry', channel, () => [
        { identifier: 'Call Center', visible: true },
        { identifier: 'Promotions', visible: false },
    ]);
    await seedClass('ClickToCall', channel, async () => {
        const terms = await file('click-to-call-terms.txt',
            Buffer.from('Calls to roadside assistance may be recorded.\n'), 'text/plain');
        return [
            { identifier: 'Roadside assistance', phoneNumber: '+18005550101', showTermsAndConditions: true, termsConditionsUrl: terms.url() },
            { identifier: 'Monitoring center', phoneNumber: '+18005550102', showTermsAndConditions: false },
        ];
    });
    await seedClass('ChatCenterDepartment', channel, () => [
        { name: 'Support', available: true },
        { name: 'Sales', available: false },
    ]);
    await seedClass('TermAndCondition', channel, () => [
        { name: 'Terms of use', text: 'The service shows the position of your devices as they report it.' },
    ]);
    await seedClass('CobrandingBanner', channel, async () => [
        { name: CHANNEL_NAME, image: await file('cobranding.png', png(64, 16, [0, 102, 204]), 'image/png'), visible: true },
    ]);
    await seedClass('HelpChannel', channel, async () => {
        const help = await file('help.txt', Buffer.from('Write to support@cloudgps.local for help.\n'), 'text/plain');
        return [{ supportUrl: help.url(), visible: true }];
    });
    await seedClass('Carousel', channel, async () => [
        { image: await file('carousel-background.png', png(32, 32, [230, 230, 230]), 'image/png'), type: 'background', order: 1 },
        { image: await file('carousel-content.png', png(32, 32, [0, 102, 204]), 'image/png'), type: 'content', order: 1 },
    ]);
};
