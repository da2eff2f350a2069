/*
 * Keeps the current login tokens as one JSON string under the key "CurrentAuthInfo".
 * upsertAuthInfo encrypts both tokens and serializes the object with Mapper, and retrieveAuthInfo
 * reverses those steps. accessToken and refreshToken read through retrieveAuthInfo and return an
 * empty string when nothing is stored. clearAuthInfo writes an empty string, which
 * retrieveAuthInfo then treats as no login and answers with null.
 */
package com.lw.tracking.mobile.cloudgps.core;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.model.entities.Authentication;

public class AuthenticationManager {
    private static String CurrentAuthInfoKey = "CurrentAuthInfo";

    public static String accessToken(Context _context) {
        String token = "";

        final Authentication auth = retrieveAuthInfo(_context);

        if (auth != null) {
            token = auth.access_token;
        }

        return token;
    }

    public static String refreshToken(Context _context) {
        String refreshToken = "";

        final Authentication auth = retrieveAuthInfo(_context);

        if (auth != null) {
            refreshToken = auth.refresh_token;
        }

        return refreshToken;
    }

    /**
     * Encrypts the tokens in place on the caller's object, so after this call auth.access_token
     * and auth.refresh_token hold encrypted text. A caller that needs the plain tokens must read
     * them back through retrieveAuthInfo.
     */
    public static void upsertAuthInfo(Authentication auth, Context _context) {

        auth.access_token = SecretKeysManager.encryptedData(auth.access_token);
        auth.refresh_token = SecretKeysManager.encryptedData(auth.refresh_token);

        String jsonString = Mapper.Serialize(auth);

        StateManager.putString(CurrentAuthInfoKey, jsonString, _context);
    }

    public static Authentication retrieveAuthInfo(Context _context) {
        String jsonString = StateManager.getString(CurrentAuthInfoKey, _context);

        if (jsonString.isEmpty())
            return null;

        Authentication auth = Mapper.Deserialize(jsonString, new TypeReference<Authentication>() {
        });

        auth.access_token = SecretKeysManager.decryptingData(auth.access_token);
        auth.refresh_token = SecretKeysManager.decryptingData(auth.refresh_token);

        return auth;
    }

    public static void clearAuthInfo(Context _context) {

        StateManager.putString(CurrentAuthInfoKey, "", _context);
    }
}
