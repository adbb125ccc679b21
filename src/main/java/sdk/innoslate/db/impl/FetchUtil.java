/*
 * Sends GET and PUT requests to the Auth's domain followed by a path, and returns the response
 * body as UTF-8 text. Each request carries every entry of getHeaders, plus a Cookie header when
 * the cookie string is non-empty. Each call opens and closes its own HTTP client. Any status other
 * than 200 becomes an APIException that holds the code and the body.
 */
package sdk.innoslate.db.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Objects;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;

import sdk.innoslate.db.APIException;
import sdk.innoslate.db.Auth;

/** JSON calls, sent with the Auth's headers and cookies. */
public class FetchUtil {

	/**
	 * Reads the whole body into memory and decodes it as UTF-8, whatever charset the response
	 * declares.
	 */
	public static String _getString(InputStream is) throws IOException {
		return new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}

	public static String getJson(Auth auth, String path) {
		try {
			return fetch(auth, new HttpGet(auth.getDomain() + path));
		} catch (IOException e) {
			// Unlike putJson, this wraps I/O failures unchecked, so callers of getJson need not
			// catch IOException.
			throw new RuntimeException(e);
		}
	}

	public static String putJson(Auth auth, String path, String json) throws IOException {
		HttpPut put = new HttpPut(auth.getDomain() + path);
		put.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return fetch(auth, put);
	}

	private static String fetch(Auth auth, HttpUriRequestBase request) throws IOException {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			// setHeader replaces an earlier header of the same name, so the Cookie set below wins
			// over a Cookie entry in the map.
			auth.getHeaders().forEach(request::setHeader);
			String cookies = auth.getCookies();
			if (Objects.nonNull(cookies) && !cookies.isEmpty()) {
				request.setHeader("Cookie", cookies);
			}

			return httpClient.execute(request, response -> {
				String message = _getString(response.getEntity().getContent());
				// Only 200 counts as success, so a 201 or 204 answer also throws.
				if (response.getCode() != 200) {
					throw new APIException(response.getCode(), message);
				}
				return message;
			});
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
