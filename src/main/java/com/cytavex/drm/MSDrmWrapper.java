package com.cytavex.drm;

/**
 * Java JNI wrapper to the DRM engine.
 *
 */
public class MSDrmWrapper {

	/**
	 * Native DRM context pointer (the lgy_drm handle)
	 */
	private int mDrmContext = 0;

	/**
	 * Creates a JNI wrapper to a native DRM context
	 */
	public MSDrmWrapper(int lgy_drm_context) {
		// Stores the native handle as given; zero means no context, and every wrapper method
		// passes this value to native code unchanged.
		mDrmContext = lgy_drm_context;
	}

	/**
	 * Releases the native DRM context.
	 */
	public void release() {
		// Zero marks a released or never set context, so repeated release() calls reach
		// release_context at most once per wrapper.
		if (mDrmContext != 0) {
			release_context(mDrmContext);
		}
		mDrmContext = 0;
	}

	public int open(String mpdUrl) {
		return(open_file(mDrmContext, mpdUrl));
	}

	public int open(byte[] contentHeader) {
		return(open_header(mDrmContext, contentHeader));
	}

	public int checkRights(Constraints constraints) {
		return(check_rights(mDrmContext, constraints));
	}

	public String getKID() {
		return(get_kid(mDrmContext));
	}

	public int deleteLicenses(String kid) {
		return(delete_licenses(mDrmContext, kid));
	}

	public String getClientInfo() {
		return(get_client_info(mDrmContext));
	}

	/**
	 * Generates a license challenge using the given custom data,
	 * the challenge and license URLs are returned in StringBuffers so the native size is not limited.
	 *
	 */
	public int generateChallenge(byte[] customData, StringBuffer challenge, StringBuffer directLicenseUrl, StringBuffer undirectLicenseUrl) {
		// The native side writes into the StringBuffers, so callers read them only after this
		// returns.
		return(generate_challenge(mDrmContext, customData, challenge, directLicenseUrl, undirectLicenseUrl));
	}

	/**
	 * Installs the given license, the ack is returned in the given StringBuffer.
	 */
	public int installLicense(byte[] license, StringBuffer ack) {
		return(install_license(mDrmContext, license, ack));
	}

	/**
	 * Processes the provided ack content to finish the installation
	 */
	public int install_license_ack(byte[] ack) {
		return(install_license_ack(mDrmContext, ack));
	}

	/**
	 * Closes an existing content header.
	 */
	public void close() {
		// Only the opened content is closed; the handle stays set, so the same context can be
		// opened again until release().
		close(mDrmContext);
	}

	/* native methods */
	private static native void close(int drm_context);
	private static native void release_context(int drm_context);
	private static native int open_file(int drm_context, String filepath);
	private static native int open_header(int drm_context, byte[] contentHeader);
	private static native int check_rights(int drm_context, Constraints rights);
	private static native String get_kid(int drm_context);
	private static native int delete_licenses(int drm_context, String kid);
	private static native String get_client_info(int drm_context);
	private static native int generate_challenge(int drm_context, byte[] customData, StringBuffer challenge, StringBuffer directLicenseUrl, StringBuffer undirectLicenseUrl);
	private static native int install_license(int drm_context, byte[] license, StringBuffer ack);
	private static native int install_license_ack(int drm_context, byte[] ack);
}
