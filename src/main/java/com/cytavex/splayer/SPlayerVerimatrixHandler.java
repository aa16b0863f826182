package com.cytavex.splayer;

/**
 * Callbacks that give the native Verimatrix module its settings. The arrays hold native pointers
 * and sizes made by the handler; null means the value is not available.
 */
public interface SPlayerVerimatrixHandler {
	// whether the module writes its log
	public boolean enableVMXLogs();
	// { pointer to the encrypted handshake, its length }
	public long[] getVMXHandshake();
	// { pointer to the device id, device id password }, the password written at passwordOut
	public long[] getDeviceIdentifier(long passwordOut);
	// the VCAS settings: store folder, server address and company
	public long[] getVCASSettings();
}
