// Stands in for the hosted backend's cloud code: the function Main.onCreate calls after saving the
// installation. It answers whether that installation is stored, and disables (Enabled = false)
// the older installations stored for the same device (same UUID) under another installationId.
Parse.Cloud.define('invalidateInstallation', async request => {
    const { installationObjectId, installationId, uuid } = request.params;
    const query = new Parse.Query(Parse.Installation);
    if (installationObjectId) {
        query.equalTo('objectId', installationObjectId);
    } else if (installationId) {
        query.equalTo('installationId', installationId);
    } else {
        return { installationExist: false };
    }
    const installation = await query.first({ useMasterKey: true });
    if (installation && uuid) {
        const stale = await new Parse.Query(Parse.Installation)
            .equalTo('UUID', uuid)
            .notEqualTo('installationId', installation.get('installationId'))
            .find({ useMasterKey: true });
        stale.forEach(other => other.set('Enabled', false));
        await Parse.Object.saveAll(stale, { useMasterKey: true });
    }
    return { installationExist: !!installation };
});
