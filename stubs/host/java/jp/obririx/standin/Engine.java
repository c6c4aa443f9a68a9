/*
 * Stand-in for the game's native engine, which cannot be had here: the shadows in this folder
 * replace the project's native methods, and each thing the engine is told is printed and kept
 * here in order, so that a run shows it and a test can read it.
 */
package jp.obririx.standin;

import java.util.ArrayList;
import java.util.List;

public final class Engine {
	public static final List<String> heard = new ArrayList<String>();

	static synchronized void tell(String what) {
		System.out.println("engine <- " + what);
		heard.add(what);
	}

	public static synchronized boolean heard(String what) {
		return heard.contains(what);
	}
}
