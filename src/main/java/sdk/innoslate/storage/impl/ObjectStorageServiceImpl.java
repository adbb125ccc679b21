/*
 * Uploads, replaces, downloads and describes stored files for one organization slug through a REST
 * API at the domain held by Auth. create and getBytes send Auth's headers and cookie themselves on
 * a fresh Apache HttpClient, while update and getMetadata go through FetchUtil. create posts the
 * stream as multipart and returns the key of the first record in the JSON reply. update reads the
 * whole stream into memory and sends it Base64-encoded inside a JSON list. getBytes and
 * getPreviewBytes share one download method that differs only by a query flag.
 */
package sdk.innoslate.storage.impl;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;

import sdk.innoslate.db.APIException;
import sdk.innoslate.db.Auth;
import sdk.innoslate.db.GsonFactory;
import sdk.innoslate.db.impl.FetchUtil;
import sdk.innoslate.storage.ObjectStorageService;

public class ObjectStorageServiceImpl implements ObjectStorageService {

	String slug;
	Auth auth;

	/**
	 * One file record in the JSON exchanged with the files endpoint; update fills only name, key
	 * and content, and create reads back only key.
	 */
	private static class RESTFile {
		@Expose private String key;
		@Expose private String name;
		@Expose private String mimeType;
		@Expose private String content;
		@Expose private int projectId;
	}

	public ObjectStorageServiceImpl(Auth auth, String slug) {
		this.slug = slug;
		this.auth = auth;
	}

	@Override
	public String create(int projectId, String filename, InputStream is) throws IOException {
		String response;
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			// The domain is joined straight to "api/v4/...", so it must end with a slash; slug
			// acme and project 7 give <domain>api/v4/o/acme/p/7/files.
			final HttpPost uploadFile = new HttpPost(auth.getDomain() + "api/v4/o/" + slug + "/p/" + projectId + "/files");
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		
			// The stream goes out as one part named upload_file, typed as raw octet-stream, with
			// filename as the part's file name.
			builder.addBinaryBody("upload_file", is, ContentType.APPLICATION_OCTET_STREAM, filename);
		
			HttpEntity multipart = builder.build();
			uploadFile.setEntity(multipart);
		
			// setHeader replaces earlier values, so a non-empty cookie string set below overrides
			// any Cookie entry among Auth's headers.
			for (String name : auth.getHeaders().keySet()) {
				uploadFile.setHeader(name, auth.getHeaders().get(name));
			}
			String cookies = auth.getCookies();
			if (Objects.nonNull(cookies) && !cookies.isEmpty()) {
				uploadFile.setHeader("Cookie", auth.getCookies());
			}
			
			// Any status other than 200 throws APIException with the code and body text; an
			// IOException from reading the body is rethrown unchecked because the handler lambda
			// cannot declare it.
			response = httpClient.execute(uploadFile, httpResponse -> {
				try {
					int code = httpResponse.getCode();
					HttpEntity responseEntity = httpResponse.getEntity();
					String message = FetchUtil._getString(responseEntity.getContent());
									
					if (code != 200) {
						throw new APIException(code, message);
					}
					return message;
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
		
		} catch (NoSuchPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidKeySpecException |
		BadPaddingException | InvalidKeyException e) {
			// The checked security exceptions raised by the calls above are rethrown unchecked, so
			// create declares only IOException.
			throw new RuntimeException(e);
		}

		// The reply must be a JSON array of file records; an empty array makes get(0) throw.
		List<RESTFile> files = GsonFactory.getGson().fromJson(response, new TypeToken<List<RESTFile>>() {}.getType());
		return files.get(0).key;
	}

	@Override
	public void update(int projectId, String key, String filename, InputStream is) throws IOException {
		// Drains the stream in 16 KiB chunks until read returns -1, so the whole file sits in
		// memory before encoding.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();
		byte[] byteContent = buffer.toByteArray();

		RESTFile restFile = new RESTFile();
		restFile.name = filename;
		restFile.key = key;
		// Base64 grows the payload by a third, so 3 bytes become 4 characters.
		restFile.content = Base64.getEncoder().encodeToString(byteContent);

		// Sends a one-element list to the same collection path that create posts to; mimeType and
		// projectId keep their defaults of null and 0.
		FetchUtil.putJson(auth, "api/v4/o/" + slug + "/p/" + projectId + "/files", GsonFactory.getGson().toJson(List.of(restFile)));
	}

	@Override
	public byte[] getBytes(String key) throws IOException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, InvalidKeyException {
		return getBytes(key, false);
	}

	@Override
	public byte[] getPreviewBytes(String key) throws IOException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, InvalidKeyException {
		return getBytes(key, true);
	}

	/**
	 * With preview set, the URL gains ?preview=true; a non-200 reply throws APIException with the
	 * body text, otherwise the whole entity is copied into the returned array.
	 */
	public byte[] getBytes(String key, boolean preview) throws IOException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, InvalidKeyException {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			String url = auth.getDomain() + "api/v4/o/" + slug + "/files/" + key + "/serve";
			if (preview) {
				url += "?preview=true";
			}

			HttpGet httpget = new HttpGet(url);

			for (String name : auth.getHeaders().keySet()) {
				httpget.setHeader(name, auth.getHeaders().get(name));
			}
			String cookies = auth.getCookies();
			if (Objects.nonNull(cookies) && !cookies.isEmpty()) {
				httpget.setHeader("Cookie", auth.getCookies());
			}

			return httpClient.execute(httpget, response -> {
				int code = response.getCode();
				HttpEntity responseEntity = response.getEntity();

				if (code != 200) {
					throw new APIException(code, FetchUtil._getString(responseEntity.getContent()));
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				responseEntity.writeTo(baos);

				return baos.toByteArray();
			});
		}
	}

	@Override
	public Map<String, Object> getMetadata(String key) {
		// The file's JSON description is parsed into a generic map keyed by field name.
		String response = FetchUtil.getJson(auth, "api/v4/o/" + slug + "/files/" + key);
		return GsonFactory.getGson().fromJson(response, new TypeToken<Map<String, Object>>() {}.getType());
	}
}
