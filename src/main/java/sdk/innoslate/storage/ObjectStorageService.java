/*
 * Declares the file calls. create uploads a stream into a project and returns its key; that key
 * then serves update, raw bytes, a preview and a metadata map.
 */
package sdk.innoslate.storage;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Map;

/** File storage calls of the v4 API. */
public interface ObjectStorageService {

	String create(int projectId, String filename, InputStream is) throws IOException;

	void update(int projectId, String key, String filename, InputStream is) throws IOException;

	byte[] getBytes(String key) throws IOException, GeneralSecurityException;

	byte[] getPreviewBytes(String key) throws IOException, GeneralSecurityException;

	Map<String, Object> getMetadata(String key);
}
