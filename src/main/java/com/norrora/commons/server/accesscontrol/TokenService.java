package com.norrora.commons.server.accesscontrol;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.OctJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;
import org.jose4j.keys.resolvers.JwksDecryptionKeyResolver;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

/**
 * Issues and validates nested JWTs. The claims are signed with HMAC SHA-256 and then encrypted
 * with direct A128CBC-HS256, using two keys from jwks.json.
 */
public class TokenService {

    /**
     * Custom claims
     */
    public interface Claims {
        String USER_UUD = "usr";
        /**
         * The IP claim binds a token to the client address it was issued for, and validate rejects
         * any other address.
         */
        String IP = "ip";
        String TENANT = "tnt";
    }

    private JsonWebKeySet jwks;


    /**
     * Reads jwks.json from the working directory, the file that generateTokenFile writes. A
     * missing or unparsable file makes construction throw a RuntimeException.
     */
    public TokenService() {
        try {
            String jwksJson = FileUtils.readFileToString(new File("jwks.json"), Charset.forName("UTF-8"));
            this.jwks = new JsonWebKeySet(jwksJson);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Valid from two minutes before issue until 30 minutes after. For example, a token issued at
     * 12:00 is accepted from 11:58 to 12:30, which tolerates verifiers whose clocks run slightly
     * behind.
     */
    public String generate(String username, UUID userUUID, String tenantId, String clientIP) throws JoseException {

        // Create the Claims, which will be the content of the JWT
        JwtClaims claims = new JwtClaims();
        claims.setIssuer("norrora.com");  // who creates the token and signs it
        claims.setAudience("norrora.com"); // to whom the token is intended to be sent
        claims.setExpirationTimeMinutesInTheFuture(30); // time when the token will expire (30 minutes from now)
        claims.setGeneratedJwtId(); // a unique identifier for the token
        claims.setIssuedAtToNow();  // when the token was issued/created (now)
        claims.setNotBeforeMinutesInThePast(2); // time before which the token is not yet valid (2 minutes ago)

        claims.setSubject(username); // the subject/principal is whom the token is about
        claims.setClaim(Claims.USER_UUD, userUUID);
        claims.setClaim(Claims.IP, clientIP);
        claims.setClaim(Claims.TENANT, tenantId);

        // A JWT is a JWS and/or a JWE with JSON claims as the payload.
        // Here it is a JWS nested inside a JWE
        // So we first create a JsonWebSignature object.
        JsonWebSignature jws = new JsonWebSignature();

        // The payload of the JWS is JSON content of the JWT Claims
        jws.setPayload(claims.toJson());

        // The JWT is signed using the signing key of the key set
        JsonWebKey signingJwk = jwks.findJsonWebKey(null, null, "sig", null);
        // Uses the key with use "sig". The set written by generateTokenFile holds exactly one such
        // key.
        jws.setKey(signingJwk.getKey());

        // Set the Key ID (kid) header to identify the signing key
        jws.setKeyIdHeaderValue(signingJwk.getKeyId());

        // Set the signature algorithm on the JWT/JWS that will integrity protect the claims
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);

        // Sign the JWS and produce the compact serialization or the complete JWT/JWS
        // representation, which is a string consisting of three dot ('.') separated
        // base64url-encoded parts in the form Header.Payload.Signature
        String innerJwt = jws.getCompactSerialization();

        // Content type "JWT" marks the payload as a nested JWT, so the consumer goes on to verify
        // the inner JWS after decrypting.
        return encrypt(innerJwt, "JWT");
    }

    /**
     * With DIRECT, the "enc" key itself is the content key. A128CBC-HS256 needs 256 bits: 128 for
     * HMAC and 128 for AES. generateTokenFile creates a 256-bit key.
     */
    public String encrypt(String content, String contentType) throws JoseException {
        // The content is wrapped in a JsonWebEncryption
        JsonWebEncryption jwe = new JsonWebEncryption();

        // The encryption key of the key set is used directly as the content encryption key
        jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.DIRECT);

        // The content encryption key is used to encrypt the payload
        // with a composite AES-CBC / HMAC SHA2 encryption algorithm
        jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);

        // Symmetric key shared by sender and receiver
        JsonWebKey encryptionJwk = jwks.findJsonWebKey(null, null, "enc", null);
        jwe.setKey(encryptionJwk.getKey());
        jwe.setKeyIdHeaderValue(encryptionJwk.getKeyId());

        // A nested JWT requires that the cty (Content Type) header be set to "JWT" in the outer JWE
        jwe.setContentTypeHeaderValue(contentType);

        // The inner JWT is the payload of the outer JWE
        jwe.setPayload(content);

        // Produce the JWE compact serialization, which is where the actual encryption is done.
        // The JWE compact serialization consists of five dot ('.') separated
        // base64url-encoded parts in the form Header.EncryptedKey.IV.Ciphertext.AuthenticationTag
        return jwe.getCompactSerialization();
    }

    /**
     * Only decrypts. Signature and claims are not checked here; validate does that.
     */
    public String decript(String jwe) throws JoseException {

        // The receiver uses JsonWebEncryption to decrypt the message.
        JsonWebEncryption receiverJwe = new JsonWebEncryption();

        // Set the compact serialization on new Json Web Encryption object
        receiverJwe.setCompactSerialization(jwe);

        // Symmetric encryption, like we are doing here requires that both parties have the same key.
        // The key will have had to have been securely exchanged out-of-band somehow.
        JsonWebKey encryptionJwk = jwks.findJsonWebKey(null, null, "enc", null);
        receiverJwe.setKey(encryptionJwk.getKey());

        // Decrypt the payload
        return receiverJwe.getPlaintextString();
    }

    /**
     * Decrypts, verifies the signature and checks exp, sub, iss and aud in one pass, choosing keys
     * from the whole set by kid. It also requires the IP claim to equal clientIP, so clientIP must
     * not be null.
     */
    public JwtClaims validate(String jwt, String clientIP) throws InvalidJwtException {
        JwksVerificationKeyResolver jwksVerifResolver = new JwksVerificationKeyResolver(this.jwks.getJsonWebKeys());
        JwksDecryptionKeyResolver jwksDecryptResolver = new JwksDecryptionKeyResolver(this.jwks.getJsonWebKeys());

        JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                .setRequireExpirationTime() // the JWT must have an expiration time
                .setRequireSubject() // the JWT must have a subject claim
                .setExpectedIssuer("norrora.com") // whom the JWT needs to have been issued by
                .setExpectedAudience("norrora.com") // to whom the JWT is intended for
                .registerValidator(new Validator() {
                    @Override
                    public String validate(JwtContext jwtContext) throws MalformedClaimException {
                        // A returned message fails validation; returning null means this check
                        // passed.
                        if(!clientIP.equals(jwtContext.getJwtClaims().getClaimValue(Claims.IP))){
                            return "Invalid IP: " + clientIP;
                        }
                        return null;
                    }
                })
                .setVerificationKeyResolver(jwksVerifResolver) // verify the signature with the key set
                .setDecryptionKeyResolver(jwksDecryptResolver) // decrypt with the key set
                .build(); // create the JwtConsumer instance

        // Throws InvalidJwtException on any failed check, such as an expired token or a different
        // client IP.
        JwtClaims jwtClaims = jwtConsumer.processToClaims(jwt);
        System.err.println("JWT validation succeeded! " + jwtClaims);
        return jwtClaims;
    }

    /**
     * Writes a new key set to jwks.json in the working directory, replacing the old one. Tokens
     * issued with the old keys then fail validation. Both keys are 256-bit octet keys.
     */
    public static void generateTokenFile() {
        // Generate an signing key
        JsonWebKey signingKey = OctJwkGenerator.generateJwk(256);
        signingKey.setKeyId("signing-key1");
        signingKey.setUse("sig");
        signingKey.setAlgorithm(AlgorithmIdentifiers.HMAC_SHA256);

        // And an encryption key
        JsonWebKey encryptionKey = OctJwkGenerator.generateJwk(256);
        encryptionKey.setKeyId("encryption-key1");
        encryptionKey.setUse("enc");
        encryptionKey.setAlgorithm(AlgorithmIdentifiers.HMAC_SHA256);

        // add the keys
        JsonWebKeySet keySet = new JsonWebKeySet(signingKey, encryptionKey);

        // and write the key set to jwks.json
        try {
            FileUtils.writeStringToFile(new File("jwks.json"), keySet.toJson(), Charset.forName("UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Round trip for a local IP: issues a token and then validates it. jwks.json must already
     * exist.
     */
    public static void main(String[] args) throws JoseException, InvalidJwtException {

        Security.addProvider(new BouncyCastleProvider());

        // Generate new token
        TokenService tokenService = new TokenService();
        String token = tokenService.generate("testuser", UUID.randomUUID(), "testtenant", "127.0.0.1");
        // Validate new token
        tokenService.validate(token, "127.0.0.1");
    }

}
