/*
 * Stand-in for the engine's pause and resume callbacks (AndroidUtil.OnPauseCallback /
 * OnResumeCallback): the engine is told "pause" or "resume".
 */
package jp.obririx.standin;

import jp.obririx.AndroidUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidUtil.class)
public class ShadowAndroidUtil {
	@Implementation
	protected static void OnPauseCallback() {
		Engine.tell("pause");
	}

	@Implementation
	protected static void OnResumeCallback() {
		Engine.tell("resume");
	}
}
