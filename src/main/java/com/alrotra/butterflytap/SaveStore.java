/*
 * Saves and loads Java-serialized values, one private app file per name; read and write failures
 * are printed and swallowed rather than thrown.
 */
package com.alrotra.butterflytap;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one serialized value per named file in the app's private files.
 */
public class SaveStore {
	/**
	 * Reports only that the file is there; load can still return null if its contents do not
	 * deserialize.
	 */
	static boolean exists(Context context, String name) {
		return context.getFileStreamPath(name).exists();
	}

	/** The stored value, or null when the file can't be read. */
	static Object load(Context context, String name) {
		// Any failure gives null and a printed stack trace: a missing file, bytes that are not a
		// serialized object, or a class mismatch. The stream is always closed.
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * MODE_PRIVATE replaces any earlier file. Every object reachable from value must be
	 * serializable, or writeObject throws and the error is only printed.
	 */
	static void save(Context context, String name, Serializable value) {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeObject(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
