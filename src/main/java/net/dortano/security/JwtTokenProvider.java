package net.dortano.security;

import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.UrlJwkProvider;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class JwtTokenProvider {

	private static final Logger LOG = LoggerFactory.getLogger(JwtTokenProvider.class);

	// Thread safe
	Map<String, ParsedToken> validatedTokensCache = new ConcurrentHashMap<>();

	@Value("${security.oauth2.authorization.main.jwkUrl}")
	private String mainJwkUrl;

	@Value("${security.oauth2.authorization.main.claims.username}")
	private String mainUsernameClaim;

	/** Emisor (iss) y destinatario (aud) que deben tener los tokens, los de otras aplicaciones se rechazan */
	@Value("${security.oauth2.authorization.main.issuer}")
	private String mainIssuer;

	@Value("${security.oauth2.authorization.main.audience}")
	private String mainAudience;

	/** Token de simulacion para no tener que llamar un API OAUTH para conseguir
	 * un token.
	 * Ver {@link #getAuthentication(String)} 
	 */
	@Value("${security.oauth2.authorization.main.emulationToken:#{null}}")
	private String emulationToken;

	public static final String CLAIM_GROUPS = "groups";
	public static final String CLAIMS_NAME = "name";
	public static final String CLAIMS_IP = "ipaddr";
	/** El nombre de la propiedad es concatenado con el valor de un grupo y solamente
	 * en el caso de existir una propiedad con ese nombre la retenemos. Se puede usar para 
	 * asignarle roles a los usuarios.
	 */
	public static final String PROPERTIES_ROLES_GROUP_MAP = "net.dortano.security.grouprole.";

	@Autowired
	private Environment env;

	/** El jwkProvider que permitirá verificar los tokens */
	private JwkProvider jwkProvider = null;

	@PostConstruct
	public void init() {
		try {
			// A malformed URL fails bean creation at startup rather than on the first token.
			jwkProvider = new UrlJwkProvider(new URL(mainJwkUrl));
			LOG.info("Configurado JwtTokenProvider, jwk= " + mainJwkUrl + " emulationToken:"+(emulationToken != null));
		} catch (MalformedURLException e) {
			throw new RuntimeException("Error en la URL del Jwk:"+e.getMessage());
		}
	}

	/**
	 * Returns a cached Authentication only while now is before the entry's eviction instant. An
	 * expired entry is removed only when it is looked up again.
	 */
	protected Authentication getCachedAuth(String jwt) {
		Authentication ret = null;
		ParsedToken pt = validatedTokensCache.get(jwt);
		if (pt != null) {
			if (pt.getEviction() > System.currentTimeMillis()) {
				LOG.trace("Principal obtenido de la cache, caduca en " + (pt.getEviction() - System.currentTimeMillis()) / 1000 + " segundos");
				ret = pt.getAuth();
			} else {
				validatedTokensCache.remove(jwt);
			}
		}

		return ret;
	}

	/** Parse and validate the received jwt token and build the system Authentication. <br>
	 * The token is validated to know if a recognized public key signed the token and 
	 * that it was not expired, and that its issuer and audience are the configured ones.<br>
	 * Also, some info on the principal is retrieved from the claims. 
	 * 
	 * @param token to validate
	 * @return  the Authentication
	 */
	public Authentication getAuthentication(String token) {
		LOG.debug("getAuthentication");
		// The cache is checked first, so a token seen before skips signature, issuer and audience
		// checks until it expires.
		Authentication auth = getCachedAuth(token);
		if (auth != null) {
			return auth;
		}

		// A null token throws here. When no emulation token is configured the property defaults to
		// null and no token matches. The emulated authentication is never cached.
		if (token.equals(emulationToken)) {
			// El token coincide con el emulado, devuelve un usuario ficticio
			List<GrantedAuthority> roles = new ArrayList<>();
			roles.add(new SimpleGrantedAuthority("USER"));
			roles.add(new SimpleGrantedAuthority("ADMIN"));
			DirectoryUserDetails principal = new DirectoryUserDetails("usuario.demo@empresa.example",roles);
			principal.setDisplayName("Usuario simulado Token-Simulacion");
			auth = new UsernamePasswordAuthenticationToken(principal, "", roles);
			LOG.debug("Recibido token de simulacion, se usa usuario ficticio");
		} else {
			try {
				JwkKeyResolver resolver = new JwkKeyResolver(jwkProvider);
				// A bad signature, an expired token, or a wrong issuer or audience throws, and the
				// catch below turns that into a null result.
				Jws<Claims> jwsClaims = Jwts.parser().requireIssuer(mainIssuer).requireAudience(mainAudience).setSigningKeyResolver(resolver).parseClaimsJws(token);
				// Retrieve the auth info for the authentication object
				Claims claims = jwsClaims.getBody();

				List<GrantedAuthority> roles = new ArrayList<>();

				Object userNameClaim = claims.get(mainUsernameClaim);
				if(userNameClaim==null) {
					throw new RuntimeException("Token valido pero falta el claim:"+mainUsernameClaim);
				}
				Object nameClaim = claims.get(CLAIMS_NAME);
				Object ipClaim = claims.get(CLAIMS_IP);
				// If the groups claim is not a list, this throws and the whole token is rejected.
				List<String> groups = claims.get(CLAIM_GROUPS, List.class);
				// traduce cada grupo a un rol, sin claim de grupos no hay roles
				for (String group : groups != null ? groups : new ArrayList<String>()) {
					// For example, the group admins is looked up as property
					// net.dortano.security.grouprole.admins. A group with no such property adds no
					// role.
					String rol = env.getProperty(PROPERTIES_ROLES_GROUP_MAP + group);
					if (rol != null) {
						LOG.debug("Grupo del usuario: " + group + " Rol:" + rol);
						roles.add(new SimpleGrantedAuthority(rol));
					} else {
						LOG.debug("Grupo del usuario: " + group + " No hay rol vinculado");
					}
				}
				
				DirectoryUserDetails principal = new DirectoryUserDetails(userNameClaim.toString(),roles);
				principal.setDisplayName(nameClaim == null ? null : nameClaim.toString());
				principal.setIP(ipClaim == null ? null : ipClaim.toString());
				LOG.info("User authenticated: " + principal.getUsername());

				auth = new UsernamePasswordAuthenticationToken(principal, "", roles);

				// cachea la validacion hasta la expiracion del token
				Long expiration = claims.getExpiration().getTime();
				ParsedToken pt = new ParsedToken(expiration, auth);
				validatedTokensCache.put(token, pt);
				LOG.debug("Principal añadido a la cache, caduca en " + (pt.getEviction() - System.currentTimeMillis()) / 1000 + " segundos");

			} catch (Exception e) {
				// Any failure is logged and leaves auth null, which callers read as
				// unauthenticated.
				LOG.warn("Invalid JWT: " + e.getMessage());
			}
		}
		return auth;
	}

	/**
	 * Runs the full authentication, so a later getAuthentication call for the same verified token
	 * is served from the cache.
	 */
	public boolean validateToken(String authToken) {
		return getAuthentication(authToken) != null;
	}
}
