// STAND-IN del servidor de autorizacion OAuth2: no es el servidor real, solo sirve para ver la libreria funcionar en local.
// Al arrancar genera un par de claves RSA; sirve la clave publica como JWKS en http://localhost:<puerto>/jwks
// y en http://localhost:<puerto>/token?upn=..&name=..&ipaddr=..&groups=a,b firma en RS256 (con kid) un token
// con los claims pedidos (groups como lista), iss http://localhost:<puerto> y exp a 5 minutos.
// Uso: java stubs/AuthServer.java [puerto, 8090 por defecto]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AuthServer {

	private static final String KID = "stand-in-1";
	private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
		String jwks = "{\"keys\":[{\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\",\"kid\":\"" + KID + "\",\"n\":\""
				+ B64.encodeToString(pub.getModulus().toByteArray()) + "\",\"e\":\"" + B64.encodeToString(pub.getPublicExponent().toByteArray()) + "\"}]}";

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/jwks", ex -> reply(ex, jwks));
		// Any caller gets a token with whatever claims it names. A real authorization server
		// authenticates the user and sets the claims itself.
		server.createContext("/token", ex -> {
			StringBuilder claims = new StringBuilder("{\"iss\":\"http://localhost:" + port + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 300));
			String query = ex.getRequestURI().getRawQuery();
			for (String param : query == null ? new String[0] : query.split("&")) {
				String[] kv = param.split("=", 2);
				String name = URLDecoder.decode(kv[0], UTF_8), value = kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "";
				claims.append(',').append(quote(name)).append(':').append(name.equals("groups")
						? Arrays.stream(value.split(",")).map(AuthServer::quote).collect(Collectors.joining(",", "[", "]")) : quote(value));
			}
			String unsigned = encode("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + KID + "\"}") + "." + encode(claims.append('}').toString());
			try {
				Signature rsa = Signature.getInstance("SHA256withRSA");
				rsa.initSign(keys.getPrivate());
				rsa.update(unsigned.getBytes(UTF_8));
				reply(ex, unsigned + "." + B64.encodeToString(rsa.sign()));
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		});
		server.start();
		System.out.println("Stand-in del servidor de autorizacion en http://localhost:" + port + " (/jwks, /token)");
	}

	private static String encode(String json) {
		return B64.encodeToString(json.getBytes(UTF_8));
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
