/*
 * Tests ObjectStorageServiceImpl against a local in-memory server that is started once on a free
 * port. The tests check that content, names and metadata come back as stored, and that failed
 * calls surface as APIException with their status code. Each service gets an anonymous Auth with
 * the chosen headers and cookie string.
 */
package sdk.innoslate.storage.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import sdk.innoslate.db.APIException;
import sdk.innoslate.db.Auth;
import storagestub.StorageServerStub;

class ObjectStorageServiceImplTest {

	static String domain;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port. The server then passes only calls where some
		// header value contains token-1, and the domain ends in "/" as Auth requires.
		domain = "http://127.0.0.1:" + StorageServerStub.start(0, "token-1").getAddress().getPort() + "/";
	}

	static ObjectStorageServiceImpl service(Map<String, String> headers, String cookies) {
		return new ObjectStorageServiceImpl(new Auth() {
			public String getDomain() { return domain; }
			public Map<String, String> getHeaders() { return headers; }
			public String getCookies() { return cookies; }
		}, "org");
	}

	/**
	 * Signs in by the Authorization header alone; the null cookie string means no Cookie header is
	 * sent.
	 */
	final ObjectStorageServiceImpl storage = service(Map.of("Authorization", "Bearer token-1"), null);

	static String create(ObjectStorageServiceImpl service, String filename, String content) throws Exception {
		return service.create(7, filename, new ByteArrayInputStream(content.getBytes()));
	}

	static void assertFails(int code, Executable call) {
		assertEquals(code, assertThrows(APIException.class, call).getCode());
	}

	@Test
	void createThenGetBytesGivesTheUpload() throws Exception {
		// The CRLF inside the content checks that bytes resembling the multipart line breaks come
		// back unchanged.
		assertArrayEquals("a\r\nb".getBytes(), storage.getBytes(create(storage, "a.txt", "a\r\nb")));
	}

	@Test
	void updateReplacesContentAndName() throws Exception {
		String key = create(storage, "old.txt", "old");
		storage.update(7, key, "new.txt", new ByteArrayInputStream("new".getBytes()));
		assertArrayEquals("new".getBytes(), storage.getBytes(key));
		assertEquals("new.txt", storage.getMetadata(key).get("name"));
	}

	@Test
	void getMetadataDescribesTheStoredFile() throws Exception {
		String key = create(storage, "a.txt", "12345");
		// The numbers compare as doubles (5.0 and 7.0), since Gson reads untyped JSON numbers in a
		// Map as Double.
		assertEquals(Map.of("key", key, "name", "a.txt", "mimeType", "text/plain", "size", 5.0, "projectId", 7.0), storage.getMetadata(key));
	}

	@Test
	void previewOfAnImageIsItsBytesAndOfTextIsMissing() throws Exception {
		// The server returns a .png file's bytes as its preview. A .txt file has no preview and
		// gets a 404.
		assertArrayEquals("png".getBytes(), storage.getPreviewBytes(create(storage, "a.png", "png")));
		String text = create(storage, "a.txt", "text");
		assertFails(404, () -> storage.getPreviewBytes(text));
	}

	@Test
	void failedCallsThrowAPIExceptionWithTheirCode() throws Exception {
		assertFails(404, () -> storage.getBytes("unknown"));
		assertFails(404, () -> storage.getMetadata("unknown"));
		// The empty cookie string sends no Cookie header, so no header value holds the token and
		// the upload fails with 401.
		assertFails(401, () -> create(service(Map.of("Authorization", "wrong"), ""), "a.txt", "a"));
		// The map has no headers at all, so only the session cookie carries the token; success
		// shows the Cookie header is sent.
		ObjectStorageServiceImpl byCookie = service(Map.of(), "session=token-1");
		String key = create(byCookie, "b.txt", "b");
		assertArrayEquals("b".getBytes(), byCookie.getBytes(key));
		assertEquals("b.txt", byCookie.getMetadata(key).get("name"));
	}
}
