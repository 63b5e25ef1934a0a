package com.google.android.iab;

/**
 * A billing call that failed; its message is that of the IabResult it stands for.
 */
public class IabException extends Exception {
	public IabException(int response, String message) {
		super(new IabResult(response, message).getMessage());
	}
}
