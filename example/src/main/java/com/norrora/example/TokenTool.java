/*
 * Command-line helper around TokenService for producing keys or a token for a single user.
 */
package com.norrora.example;

import com.norrora.commons.server.accesscontrol.TokenService;

import java.security.Security;
import java.util.UUID;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Without arguments writes a new jwks.json; with username, user id, tenant and client IP prints a
 * token for that user.
 */
public class TokenTool {

    public static void main(String[] args) throws Exception {
        // Any argument count below four, including a partial set such as three, falls through to
        // key-file generation and returns.
        if (args.length < 4) {
            TokenService.generateTokenFile();
            System.out.println("jwks.json written");
            return;
        }
        // The provider is registered before the TokenService is created and used to generate the
        // token.
        Security.addProvider(new BouncyCastleProvider());
        // args[1] must parse as a UUID; a malformed id throws IllegalArgumentException before any
        // token is produced.
        System.out.println(new TokenService().generate(args[0], UUID.fromString(args[1]), args[2], args[3]));
    }
}
