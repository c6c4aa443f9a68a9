/*
 * Stand-in for the engine's log (Logger.PrintNative): prints and keeps "level/tag: message".
 */
package jp.obririx.standin;

import jp.obririx.Logger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Logger.class)
public class ShadowLogger {
	@Implementation
	protected static void PrintNative(String LogLevel, String Tag, String Message) {
		Engine.tell(LogLevel + "/" + Tag + ": " + Message);
	}
}
