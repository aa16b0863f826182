package com.cytavex.splayer;

/**
 * Callbacks that decide which native DRM modules start, and that open or close their sessions.
 */
public interface SPlayerModuleInitHandler {
	// retrieve module to use from the loaded
	public int getPreferedModule(int[] loadedModules);
	// whether the given module may be initialized
	public boolean canProceedWithModule(int moduleToStart);
	// open a module session and return its instance id
	public int initModule(int moduleToUse, byte[] psshBuff, int[] customResponseCode);
	// close instanceID
	public int closeModule(int moduleToStop, int instanceId);
}
