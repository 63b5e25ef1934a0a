package jp.co.rendavan.android.ad.idfa;

public class AdEntity {
    private String AndroidAdvertisingId;
    private boolean optOut;

    /**
	 * @return AndroidAdvertisingId
	 */
	public String getAndroidAdvertisingId() {
		return AndroidAdvertisingId;
	}

	/**
	 * @param AndroidAdvertisingId セットする AndroidAdvertisingId
	 */
	public void setAndroidAdvertisingId(String AndroidAdvertisingId) {
		this.AndroidAdvertisingId = AndroidAdvertisingId;
	}

	/**
	 * @return optOut
	 */
	public boolean isOptOut() {
		return optOut;
	}

	/**
	 * @param optOut セットする optOut
	 */
	public void setOptOut(boolean optOut) {
		this.optOut = optOut;
	}
}
