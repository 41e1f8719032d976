/*
 * Keeps each user's one-time-code signing token as a JSON string in one map, keyed by user key and
 * stored under a single Bandana key of the app's context. Every public method is synchronized: it
 * reads the whole map, changes a copy and writes the copy back whole, so calls through this
 * instance don't overwrite each other's changes. Secrets are AES-GCM encrypted under a site key
 * that getEncryptionKey makes and stores on first use. createSigningToken returns the plain secret
 * and getSigningTokenRecord decrypts it for checking codes. The listing maps tokens to
 * SigningTokenRegistry, which has no secret field.
 */
package com.brineren.confluence.workflow.esignatures.service;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.mapper.SigningTokenRecordMapper;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The users' signing tokens, one per user key, kept in the app's Bandana context. The secret of a
 * token is stored AES-encrypted with the site's own key, made on first use.
 */
public class ESignaturesService {

    /**
     * Each value in the map under this key is a JSON object with id, secret, failedAttempts,
     * created and, once set, expiry, all times in epoch milliseconds.
     */
    private static final String SIGNING_TOKENS_KEY = "com.brineren.workflow.esignatures.signing.tokens";
    /**
     * The site AES key is stored as base 64 beside the tokens; if it is replaced or lost, every
     * stored secret fails to decrypt.
     */
    private static final String ENCRYPTION_KEY = "com.brineren.workflow.esignatures.encryption.key";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * GCM must not reuse an IV with the same key, so each encryption draws a fresh 12-byte IV, and
     * decrypt reads these bytes back from the front of the stored value.
     */
    private static final int IV_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BandanaManager bandanaManager;
    private final BandanaContext bandanaContext = BrinerenBandanaContext.BRINEREN_CONTEXT;

    public ESignaturesService(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    /**
     * A new token for the user, in place of any they had; gives its secret, which is shown only now.
     */
    public synchronized String createSigningToken(String userKey) {
        // Works on a copy of the stored map; nothing is persisted until setValue below.
        final Map<String, String> tokens = getTokens();
        final String secret = new TOTPHelper().generateSecret();
        // The id is one more than the largest id in the map, or 1 for an empty map: with ids 3 and
        // 7 stored, the new token gets 8, even when 7 was this user's old token that is about to
        // be replaced.
        final JSONObject token = new JSONObject()
                .put("id", tokens.values().stream().mapToInt(json -> new JSONObject(json).getInt("id")).max().orElse(0) + 1)
                .put("secret", encrypt(secret))
                .put("failedAttempts", 0)
                .put("created", System.currentTimeMillis());
        // Replaces any token the user had, resetting failed attempts and dropping any expiry with
        // it.
        tokens.put(userKey, token.toString());
        bandanaManager.setValue(bandanaContext, SIGNING_TOKENS_KEY, tokens);
        return secret;
    }

    /**
     * The user's token with its secret readable, or null when the user has none or it has expired.
     */
    public synchronized BaseSigningTokenRecord getSigningTokenRecord(String userKey) throws AESEncryptionException {
        // A user with no entry gives null, as does one whose expiry is strictly before now; a
        // token without an expiry never lapses.
        final String json = getTokens().get(userKey);
        if (json == null) {
            return null;
        }
        final BaseSigningTokenRecord record = toRecord(userKey, new JSONObject(json));
        if (record.getExpiryTimestamp() != null && record.getExpiryTimestamp().before(new Date())) {
            return null;
        }
        // The secret is decrypted only after the expiry check, so an expired token's secret is
        // never decrypted here; a secret that fails to decrypt raises AESEncryptionException.
        record.setSecretKey(decrypt(record.getSecretKey()));
        return record;
    }

    /**
     * Sets the failed attempts and the expiry of the user's token, where the registry has them. A
     * user without a token is left so.
     */
    public synchronized void updateSigningTokeRecord(SigningTokenRegistry registry) {
        final Map<String, String> tokens = getTokens();
        final String json = tokens.get(registry.getUserKey());
        if (json == null) {
            return;
        }
        final JSONObject token = new JSONObject(json);
        // Only the fields set in the registry are written. A null failedAttempts or expiry keeps
        // the stored value, so an expiry, once set, can be moved through this method but not
        // removed.
        if (registry.getFailedAttempts() != null) {
            token.put("failedAttempts", registry.getFailedAttempts().intValue());
        }
        if (registry.getExpiryTimestamp() != null) {
            token.put("expiry", registry.getExpiryTimestamp().getTime());
        }
        tokens.put(registry.getUserKey(), token.toString());
        bandanaManager.setValue(bandanaContext, SIGNING_TOKENS_KEY, tokens);
    }

    public synchronized void purgeSigningToken(String userKey) {
        final Map<String, String> tokens = getTokens();
        // The store is written back only when something was removed, so purging a user without a
        // token leaves it untouched.
        if (tokens.remove(userKey) != null) {
            bandanaManager.setValue(bandanaContext, SIGNING_TOKENS_KEY, tokens);
        }
    }

    /**
     * Every user's token without its secret, by user key.
     */
    public synchronized List<SigningTokenRegistry> getUserESignatureData() {
        // Sorting by user key gives the listing a stable order. Expired tokens are included here,
        // unlike in getSigningTokenRecord, and their secrets stay encrypted.
        return getTokens().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(token -> SigningTokenRecordMapper.recordToSigningTokenRegistry(toRecord(token.getKey(), new JSONObject(token.getValue()))))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getTokens() {
        // The unchecked cast takes whatever Bandana holds under the key as a map of strings. A
        // fresh HashMap is returned either way, so callers can change it without altering the
        // stored object, and an empty store acts as an empty map.
        final Map<String, String> tokens = (Map<String, String>) bandanaManager.getValue(bandanaContext, SIGNING_TOKENS_KEY);
        return tokens == null ? new HashMap<>() : new HashMap<>(tokens);
    }

    /**
     * The stored token, its secret still encrypted.
     */
    private static BaseSigningTokenRecord toRecord(String userKey, JSONObject token) {
        final BaseSigningTokenRecord record = new BaseSigningTokenRecord();
        // getInt, getString and getLong throw a JSONException when their field is missing; expiry
        // is the only optional one.
        record.setId(token.getInt("id"));
        record.setUserKey(userKey);
        record.setSecretKey(token.getString("secret"));
        record.setFailedAttempts(token.getInt("failedAttempts"));
        record.setCreationTimestamp(new Date(token.getLong("created")));
        record.setExpiryTimestamp(token.has("expiry") ? new Date(token.getLong("expiry")) : null);
        return record;
    }

    /**
     * Base 64 of a random IV followed by the AES-GCM cipher text.
     */
    private String encrypt(String value) {
        try {
            final byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(CIPHER);
            // The 128 is the GCM tag length in bits, so the cipher text carries a 16-byte tag
            // after the encrypted bytes.
            cipher.init(Cipher.ENCRYPT_MODE, getEncryptionKey(), new GCMParameterSpec(128, iv));
            final byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is 12 IV bytes followed by the cipher text and tag, all in base 64;
            // decrypt splits it at IV_BYTES.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption is not available", e);
        }
    }

    private String decrypt(String value) throws AESEncryptionException {
        try {
            final byte[] stored = Base64.getDecoder().decode(value);
            final Cipher cipher = Cipher.getInstance(CIPHER);
            // A wrong key, altered bytes or bad base 64 all end in AESEncryptionException;
            // IllegalArgumentException is what the base-64 decoder throws on bad input.
            cipher.init(Cipher.DECRYPT_MODE, getEncryptionKey(), new GCMParameterSpec(128, stored, 0, IV_BYTES));
            return new String(cipher.doFinal(stored, IV_BYTES, stored.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new AESEncryptionException("The signing token secret cannot be decrypted", e);
        }
    }

    private SecretKey getEncryptionKey() throws GeneralSecurityException {
        // When no key is stored yet, a 128-bit AES key is made and stored. Since only the
        // synchronized methods reach this, the check and creation run under the instance lock.
        String key = (String) bandanaManager.getValue(bandanaContext, ENCRYPTION_KEY);
        if (key == null) {
            final KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            key = Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
            bandanaManager.setValue(bandanaContext, ENCRYPTION_KEY, key);
        }
        // The key is read and decoded again on every encrypt or decrypt, not cached in a field.
        return new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
    }
}
