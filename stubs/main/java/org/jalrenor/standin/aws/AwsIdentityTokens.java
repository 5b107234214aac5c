/*
 * Stand-in for AWS's identity service (STS): AWS signs a token naming the caller's identity (an
 * ARN), and checks it again when a service presents it. Here the token carries the ARN, its expiry
 * and an HMAC-SHA256 signature with a key only this "AWS" holds: the key of -Daws.standin.key, or
 * else a random key of this JVM.
 */
package org.jalrenor.standin.aws;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AwsIdentityTokens {
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();
    private static final byte[] KEY = initKey();

    private AwsIdentityTokens() {
    }

    private static byte[] initKey() {
        String key = System.getProperty("aws.standin.key");
        if (key != null) {
            return key.getBytes(StandardCharsets.UTF_8);
        }
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        return random;
    }

    /**
     * A token for the identity, valid for the given time.
     */
    public static String issue(String arn, Duration validity) {
        String payload = arn + "\n" + Instant.now().plus(validity).getEpochSecond();
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        return ENCODER.encodeToString(payloadBytes) + "." + ENCODER.encodeToString(sign(payloadBytes));
    }

    /**
     * The identity the token names, after checking its signature and expiry.
     *
     * @throws InvalidTokenException when the token is malformed, forged or expired
     */
    public static CallerIdentity verify(String token) throws InvalidTokenException {
        String[] parts = token.split("\\.");
        if (parts.length != 2) {
            throw new InvalidTokenException("Malformed token");
        }
        byte[] payloadBytes;
        byte[] signature;
        try {
            payloadBytes = DECODER.decode(parts[0]);
            signature = DECODER.decode(parts[1]);
        } catch (IllegalArgumentException e) {
            throw new InvalidTokenException("Malformed token");
        }
        if (!MessageDigest.isEqual(sign(payloadBytes), signature)) {
            throw new InvalidTokenException("Token signature does not match");
        }
        String[] payload = new String(payloadBytes, StandardCharsets.UTF_8).split("\n");
        if (payload.length != 2 || !payload[1].matches("\\d+")) {
            throw new InvalidTokenException("Malformed token");
        }
        if (Instant.now().getEpochSecond() > Long.parseLong(payload[1])) {
            throw new InvalidTokenException("Token expired");
        }
        return new CallerIdentity(payload[0]);
    }

    private static byte[] sign(byte[] payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(payload);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prints a token: {@code AwsIdentityTokens <arn> [seconds]} (with the same -Daws.standin.key
     * as the server).
     */
    public static void main(String[] args) {
        System.out.println(issue(args[0], Duration.ofSeconds(args.length > 1 ? Long.parseLong(args[1]) : 900)));
    }

    /**
     * An AWS identity, e.g. {@code arn:aws:iam::123456789012:user/alice} or
     * {@code arn:aws:sts::123456789012:assumed-role/role/alice}.
     */
    public record CallerIdentity(String arn) {
        /**
         * The last part of the ARN's resource: the user name or the role session name.
         */
        public String getName() {
            return arn.substring(arn.lastIndexOf('/') + 1);
        }
    }

    public static class InvalidTokenException extends Exception {
        public InvalidTokenException(String message) {
            super(message);
        }
    }
}
