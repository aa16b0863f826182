package ch.boye.httpclientandroidlib;

/**
 * Stand-in for httpclientandroidlib's ch.boye.httpclientandroidlib.Header (the Android repackaging of
 * Apache HttpClient), which is not served by any reachable repository. Only the two members the
 * SDK calls are declared: one reply header, as a name and a value.
 */
public interface Header {

	String getName();

	/**
	 * Lacks the library's getElements().
	 */
	String getValue();
}
