// Stands in for the hosted Parse backend the app names as https://parseapi.back4app.com: the real
// parse-server on local PostgreSQL, served over HTTPS on port 443 with the local certificate that
// up.sh makes. When the fleet API module (./fleet) is present it is started on port 8443 with the
// same certificate. Started in the background by up.sh.
const fs = require('fs');
const path = require('path');

// Parse's logs and files are kept relative to the current directory: run/logs and run/files.
const run = path.join(__dirname, 'run');
process.chdir(run);

const https = require('https');
const express = require('express');
const { ParseServer } = require('parse-server');
const seed = require('./seed');

const key = fs.readFileSync(path.join(run, 'server.key'));
const cert = fs.readFileSync(path.join(run, 'server.crt'));

async function main() {
    const server = new ParseServer({
        databaseURI: process.env.PARSE_DATABASE_URI, // set by up.sh
        appId: 'cloudgps-local',
        clientKey: 'cloudgps-local-key',
        masterKey: fs.readFileSync(path.join(run, 'master.key'), 'utf8').trim(),
        // The SDK joins the server URL and the path, so Parse answers at the root.
        serverURL: 'https://localhost',
        publicServerURL: 'https://parseapi.back4app.com',
        directAccess: true,
        cloud: path.join(__dirname, 'cloud', 'main.js'),
        filesAdapter: { module: '@parse/fs-files-adapter' },
        // The app saves its Account and LeadAccount objects from the client.
        allowClientClassCreation: true,
    });
    await server.start();
    // /health answers 503 until the seed and the fleet API are ready, so up.sh waits for both.
    let ready = false;
    const app = express();
    app.get('/health', (req, res, next) => ready ? next() : res.status(503).json({ status: 'starting' }));
    // Taking server.app also routes this process's own queries (seed, cloud code) in-process; files
    // are still saved through serverURL, so the seed runs once the server listens.
    app.use('/', server.app);
    await new Promise(resolve => https.createServer({ key, cert }, app).listen(443, resolve));
    await seed();
    if (fs.existsSync(path.join(__dirname, 'fleet', 'index.js'))) {
        await require('./fleet').start({ key, cert, port: 8443 });
    }
    ready = true;
    console.log('parse-server up on https://localhost:443');
}

main().catch(e => {
    console.error(e);
    process.exit(1);
});
