package jp.obririx.android.common.iab;

/**
 * Told once when initializeIAB's setup ends, with whether payments can be made.
 */
public interface KonamiIabInitializationFinishedListener {
	void onInitializationFinished(boolean isIabAvailable);
}
