/*
 * Holds the settings of the one payment provider that is active, which is its type plus the
 * credentials read for it. The nested enum converts each provider to and from the lowercase name
 * used for it in the config XML.
 */
package com.welberex.biglib.payments;

class Billing {
	/**
	 * Each constant's toString gives its config name, and getBilling maps that name back to the
	 * constant.
	 */
	enum BillingType { GOOGLE_PLAY, FORTUMO;
		@Override
		public String toString() {
			switch (this) {
				case GOOGLE_PLAY:
					return "google_play";
				case FORTUMO:
					return "fortumo";
			}
			// The compiler needs a return after the switch; it is reached only by a constant that
			// has no case.
			return null;
		}
		
		/**
		 * Matching is exact and case-sensitive, so "Fortumo" or an unknown name returns null. A
		 * null name throws NullPointerException.
		 */
		public static BillingType getBilling(String name) {
			if (name.equals("google_play")) {
				return GOOGLE_PLAY;
			} else if (name.equals("fortumo")) {
				return FORTUMO;
			}
			return null;
		}
	};
	private BillingType mBilling;
	private String mAppSecret;
	private String mServiceId;
	private String mPublicKey;
	
	public BillingType getBilling() {
		return mBilling;
	}

	public void setBilling(BillingType billing) {
		mBilling = billing;
	}

	public String getAppSecret() {
		return mAppSecret;
	}

	public void setAppSecret(String appSecret) {
		mAppSecret = appSecret;
	}

	public String getServiceId() {
		return mServiceId;
	}

	public void setServiceId(String serviceId) {
		this.mServiceId = serviceId;
	}

	public String getPublicKey() {
		return mPublicKey;
	}

	public void setPublicKey(String publicKey) {
		this.mPublicKey = publicKey;
	}
}
