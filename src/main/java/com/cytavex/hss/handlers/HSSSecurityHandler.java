package com.cytavex.hss.handlers;

/**
 * The application's security handler, given to the SDK at start-up by
 * HSSApplication.getHSSSecurityHandler() and handed on to HSSSecurityManager.
 */
public interface HSSSecurityHandler {
}
