// Stand-in for the maker's token library: reads a claim of an HMAC256-signed JWT through java-jwt.
package cc.jq1024.middleware.token.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;

public class TokenService implements ITokenService {

    private final JWTVerifier verifier;

    public TokenService(String secret) {
        this.verifier = JWT.require(Algorithm.HMAC256(secret)).build();
    }

    @Override
    public String propertyValue(String token, String key) {
        return verifier.verify(token).getClaim(key).asString();
    }
}
