/*
 * Helpers shared by the SDK tests: reading a file's text, running a play/tsr load to completion,
 * and reaching package-private members of com.cytavex.hss through reflection. The load helper
 * blocks until its listener has stored a result, so callers always get a delivered PlayTokenResult
 * rather than a pending one.
 */
package com.cytavex.hss.sdk;

import com.cytavex.hss.PlayTokenLoader;
import com.cytavex.hss.PlayTokenResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

import testsupport.Await;

/** What the SDK tests share: a file's text, a play/tsr load, package-private members. */
final class SdkTesting {
	private SdkTesting() {}

	static String read(File f) throws IOException {
		// A file that does not exist reads as an empty string, so callers can test contains()
		// without checking existence first.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Runs a PlayTokenLoader as an app would and returns what it delivers. */
	static PlayTokenResult load(String token, String fid) {
		PlayTokenLoader loader = new PlayTokenLoader(RuntimeEnvironment.getApplication(), token, fid);
		// A one-element array lets the listener lambda hand back its result, since a lambda cannot
		// assign a local variable.
		PlayTokenResult[] out = new PlayTokenResult[1];
		loader.registerListener(0, (l, r) -> out[0] = r);
		loader.startLoading();
		// The listener is registered before startLoading so that an early delivery is not lost,
		// and this wait ends only once a non-null result has arrived.
		Await.until("play/tsr result", () -> out[0] != null);
		return out[0];
	}

	/** Calls a package-private static method of com.cytavex.hss, then optionally one on its result. */
	static Object call(String cls, String staticMethod, Class<?>[] types, Object... args) throws Exception {
		Method m = Class.forName("com.cytavex.hss." + cls).getDeclaredMethod(staticMethod, types);
		m.setAccessible(true);
		// The receiver is null, so the named method must be static, and its parameter types must
		// match types exactly.
		return m.invoke(null, args);
	}

	static Object field(Object target, String name) throws Exception {
		// getDeclaredField searches only the target's own runtime class, not its superclasses;
		// callOn has the same limit and takes only no-argument methods.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static Object callOn(Object target, String method) throws Exception {
		Method m = target.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(target);
	}
}
