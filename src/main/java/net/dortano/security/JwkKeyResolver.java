/*
 * Supplies JJWT with the public key that checks a signed token's signature, looking it up in the
 * given JwkProvider by the key id in the token header.
 */
package net.dortano.security;

import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.SigningKeyResolver;

import java.security.Key;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwkKeyResolver implements SigningKeyResolver {

	private JwkProvider keyStore;

	private static final Logger LOG = LoggerFactory.getLogger(JwkKeyResolver.class);

	public JwkKeyResolver(JwkProvider keyStore) {
		this.keyStore = keyStore;
	}

	@Override
	public Key resolveSigningKey(JwsHeader jwsHeader, Claims claims) {
		// Busca la clave publica por el kid de la cabecera; null si no se puede obtener
		String keyId = jwsHeader.getKeyId();
		// Starts as null and stays null when the provider raises JwkException. The exception is
		// only logged and not rethrown, so the caller receives null instead of an exception.
		Key pub = null;
		try {
			pub = keyStore.get(keyId).getPublicKey();
		} catch (JwkException e) {
			LOG.error("Error obteniendo key de JWK:"+e.getMessage());
		}
		return pub;
	}

	@Override
	public Key resolveSigningKey(JwsHeader jwsHeader, String plaintext) {
		throw new RuntimeException("unimplemented resolveSigningKey(JwsHeader arg0, String arg1) ");
	}

}
