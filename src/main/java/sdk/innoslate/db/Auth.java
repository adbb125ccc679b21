package sdk.innoslate.db;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Where the server is (ending in "/"), the headers sent with every call, and the Cookie header's
 * value (null or empty sends none); the library's caller implements it.
 */
public interface Auth {

	String getDomain();

	Map<String, String> getHeaders() throws NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, InvalidKeyException;

	String getCookies();
}
