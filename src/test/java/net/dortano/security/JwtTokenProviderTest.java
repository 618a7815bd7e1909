/*
 * Tests JwtTokenProvider through a Spring context built from a property map, with RS256 tokens
 * signed by an RSA key generated for the test class. The public half of that key is written to a
 * temporary JWKS file. setUp runs once, and every test shares its key pair and provider. The token
 * helper builds a default claim set that each test can override or remove claim by claim. The
 * tests cover the principal built from claims, the emulation token, rejection of bad tokens,
 * caching, and failure on a malformed JWK URL.
 */
package net.dortano.security;

import static org.junit.Assert.*;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.security.core.Authentication;

public class JwtTokenProviderTest {

	private static KeyPair keys;
	private static JwtTokenProvider provider;

	@BeforeClass
	public static void setUp() throws Exception {
		// Every token signed with keys.getPrivate() must match the single JWKS entry written
		// below.
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		File jwks = File.createTempFile("jwks", ".json");
		jwks.deleteOnExit();
		// JWKS with one RSA key under kid "k1". The modulus and exponent are base64url-encoded
		// without padding, so tokens carrying any other kid have no matching key.
		Files.writeString(jwks.toPath(), "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"k1\",\"n\":\"" + b64.encodeToString(pub.getModulus().toByteArray())
				+ "\",\"e\":\"" + b64.encodeToString(pub.getPublicExponent().toByteArray()) + "\"}]}");
		// The JWK URL is a file URI, so keys are read from local disk and no server is needed.
		provider = context(jwks.toURI().toString()).getBean(JwtTokenProvider.class);
	}

	private static AnnotationConfigApplicationContext context(String jwkUrl) {
		Map<String, Object> props = new HashMap<>();
		props.put("security.oauth2.authorization.main.jwkUrl", jwkUrl);
		props.put("security.oauth2.authorization.main.claims.username", "upn");
		props.put("security.oauth2.authorization.main.issuer", "emisor");
		props.put("security.oauth2.authorization.main.audience", "app");
		props.put("security.oauth2.authorization.main.emulationToken", "token-demo");
		props.put("net.dortano.security.grouprole.admins", "ADMIN");
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		// addFirst gives these properties priority over every other property source.
		ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", props));
		ctx.scan("net.dortano.security");
		ctx.refresh();
		return ctx;
	}

	/**
	 * claimValues holds name/value pairs, and an odd count throws at claimValues[i + 1]. For
	 * example, ("aud", "otra-app") replaces the default audience. expiresIn is in milliseconds
	 * from now, so -60000 gives a token that expired a minute ago.
	 */
	private static String token(PrivateKey key, String kid, String upn, long expiresIn, String... claimValues) {
		Map<String, Object> claims = new HashMap<>();
		claims.put("upn", upn);
		claims.put("name", "Ana Pérez");
		claims.put("ipaddr", "10.1.2.3");
		claims.put("groups", Arrays.asList("admins", "otros"));
		claims.put("iss", "emisor");
		claims.put("aud", "app");
		for (int i = 0; i < claimValues.length; i += 2) {
			claims.put(claimValues[i], claimValues[i + 1]);
		}
		// A null override deletes the claim entirely, so ("groups", null) or a null upn produces a
		// token without that claim.
		claims.values().removeIf(v -> v == null);
		return Jwts.builder().setHeaderParam("kid", kid).setClaims(claims).setExpiration(new Date(System.currentTimeMillis() + expiresIn))
				.signWith(SignatureAlgorithm.RS256, key).compact();
	}

	@Test
	public void signedTokenGivesPrincipalFromClaims() {
		String jwt = token(keys.getPrivate(), "k1", "ana@empresa.example", 60000);
		assertTrue(provider.validateToken(jwt));
		DirectoryUserDetails user = (DirectoryUserDetails) provider.getAuthentication(jwt).getPrincipal();
		assertEquals("ana@empresa.example", user.getUsername());
		assertEquals("Ana Pérez", user.getDisplayName());
		assertEquals("10.1.2.3", user.getIP());
		// Only "admins" is mapped to a role, so "otros" adds no authority and the result is
		// "[ADMIN]".
		assertEquals("[ADMIN]", user.getAuthorities().toString());
		// With no groups claim, the token is still accepted and simply has no authorities.
		assertTrue(provider.getAuthentication(token(keys.getPrivate(), "k1", "eva", 60000, "groups", null)).getAuthorities().isEmpty());
	}

	@Test
	public void emulationTokenGivesDemoUser() {
		// The plain string matches the emulationToken property and is accepted although it is not
		// a JWT.
		DirectoryUserDetails user = (DirectoryUserDetails) provider.getAuthentication("token-demo").getPrincipal();
		assertEquals("usuario.demo@empresa.example", user.getUsername());
		assertEquals("[ADMIN, USER]", user.getAuthorities().toString());
	}

	@Test
	public void badTokensAreRejected() throws Exception {
		PrivateKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
		// Each case breaks one thing: a foreign signing key, the unknown kid "k2", expiry, a
		// missing upn, a wrong audience, a wrong issuer, and a non-JWT string.
		for (String jwt : new String[] { token(other, "k1", "ana", 60000), token(keys.getPrivate(), "k2", "ana", 60000),
				token(keys.getPrivate(), "k1", "ana", -60000), token(keys.getPrivate(), "k1", null, 60000),
				token(keys.getPrivate(), "k1", "ana", 60000, "aud", "otra-app"), token(keys.getPrivate(), "k1", "ana", 60000, "iss", "otro"), "no.es.jwt" }) {
			// Rejection shows as a null Authentication, not as an exception.
			assertNull(provider.getAuthentication(jwt));
			assertFalse(provider.validateToken(jwt));
		}
	}

	@Test
	public void validatedTokenIsCached() {
		String jwt = token(keys.getPrivate(), "k1", "luis@empresa.example", 60000);
		Authentication first = provider.getAuthentication(jwt);
		// assertSame requires the identical object, not an equal new one.
		assertSame(first, provider.getAuthentication(jwt));
	}

	@Test
	public void malformedJwkUrlStopsContext() {
		try {
			context("sin-protocolo");
			// Reached only if the context starts despite a URL with no scheme.
			fail();
		} catch (Exception e) {
			// Matches on the message text, so rewording the provider's error breaks this test.
			assertTrue(e.getMessage().contains("Error en la URL del Jwk"));
		}
	}
}
