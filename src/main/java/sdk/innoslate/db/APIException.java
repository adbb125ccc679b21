package sdk.innoslate.db;

/** A call's answer with a code other than 200; the message is its body text. */
public class APIException extends RuntimeException {

	private final int code;

	public APIException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
