package net.dortano.example;

import java.util.HashMap;
import java.util.Map;

import net.dortano.security.DirectoryUserDetails;
import net.dortano.security.JwtTokenProvider;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.security.core.Authentication;

/** Ejemplo: hace la parte de la aplicacion que usa la libreria. Arranca un contexto Spring
 * con JwtTokenProvider y muestra el usuario de cada token recibido como argumento.
 * Las propiedades de sistema (-D...) tienen prioridad sobre las del ejemplo.
 */
public class Ejemplo {

	public static void main(String[] args) {
		Map<String, Object> props = new HashMap<>();
		props.put("security.oauth2.authorization.main.jwkUrl", "http://localhost:8090/jwks");
		props.put("security.oauth2.authorization.main.claims.username", "upn");
		props.put("security.oauth2.authorization.main.issuer", "http://localhost:8090");
		props.put("security.oauth2.authorization.main.audience", "app-ejemplo");
		// An argument equal to this value is accepted as the demo user.
		props.put("security.oauth2.authorization.main.emulationToken", "token-demo");
		props.put("net.dortano.security.grouprole.admins", "ADMIN");
		props.put("net.dortano.security.grouprole.ventas", "USER");
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
			// addLast ranks this map below the system properties and environment variables that
			// the standard environment already holds.
			ctx.getEnvironment().getPropertySources().addLast(new MapPropertySource("ejemplo", props));
			ctx.scan("net.dortano.security");
			// The properties and the scanned package must be in place before refresh creates the
			// beans.
			ctx.refresh();
			JwtTokenProvider provider = ctx.getBean(JwtTokenProvider.class);
			for (String token : args) {
				Authentication auth = provider.getAuthentication(token);
				// getAuthentication returns null for a rejected token rather than throwing.
				if (auth == null) {
					System.out.println("Token rechazado");
				} else {
					DirectoryUserDetails user = (DirectoryUserDetails) auth.getPrincipal();
					System.out.println("Usuario: " + user.getUsername() + " | Nombre: " + user.getDisplayName() + " | IP: " + user.getIP() + " | Roles: " + user.getAuthorities());
				}
			}
		}
	}
}
