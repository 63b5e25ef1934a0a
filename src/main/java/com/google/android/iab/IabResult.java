package com.google.android.iab;

/**
 * Outcome of a billing call: a response code plus a message that always ends with the description
 * of that code.
 */
public class IabResult {
	int mResponse;

	String mMessage;

	public IabResult(int response, String message) {
		this.mResponse = response;
		// A null or blank message is replaced by the code's description alone; otherwise the
		// description is appended, e.g. "Purchase failed (response: ...)".
		if (message == null || message.trim().length() == 0)
			this.mMessage = IabHelper.getResponseDesc(response);
		else
			this.mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	}

	public int getResponse() {
		return this.mResponse;
	}

	public String getMessage() {
		return this.mMessage;
	}

	public boolean isSuccess() {
		// OK is the only success value; every other code counts as a failure.
		return this.mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + getMessage();
	}
}
