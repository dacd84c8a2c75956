/*
 * Builds DPoP proofs (RFC 9449): compact ES256 JWS tokens of type dpop+jwt whose header carries
 * the public P-256 key, signed with the installation's private key.
 */
package ru.jalralia.app

import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.util.Date

object PublicRatingDpopProof {
    /**
     * Signs the claims jti, htm (method), htu (url), iat (seconds) and nonce; the private key may
     * be an opaque keystore key.
     */
    fun create(
        privateKey: PrivateKey,
        publicKey: ECPublicKey,
        method: String,
        url: String,
        nonce: String,
        iatSeconds: Long,
        jti: String,
    ): String {
        val header = JWSHeader.Builder(JWSAlgorithm.ES256)
            .type(JOSEObjectType("dpop+jwt"))
            .jwk(ECKey.Builder(Curve.P_256, publicKey).build())
            .build()
        val claims = JWTClaimsSet.Builder()
            .jwtID(jti)
            .claim("htm", method)
            .claim("htu", url)
            .issueTime(Date(iatSeconds * 1000L))
            .claim("nonce", nonce)
            .build()
        return SignedJWT(header, claims)
            .apply { sign(ECDSASigner(privateKey, Curve.P_256)) }
            .serialize()
    }
}
