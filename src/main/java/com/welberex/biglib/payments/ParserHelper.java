/*
 * Builds a BillingConf from the raw XML resource billing_conf in one forward pass over its start
 * tags. The billing_conf element names the active provider. Only the billing element whose name
 * matches that provider has its credentials read. A products element starts a new list, and each
 * product element appends a ProductInfo holding just its name. Each product_conf element then
 * fills in the product read most recently, but only when its billing_name is the active provider.
 * Element order in the file therefore matters: billing_conf must come before billing and
 * product_conf, products before product, and each product before its product_conf entries.
 */
package com.welberex.biglib.payments;

import android.content.Context;
import android.content.res.Resources;

import com.welberex.biglib.R;
import com.welberex.biglib.payments.Billing.BillingType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ParserHelper {
	/**
	 * Element and attribute names expected in billing_conf.xml. Matching is case-sensitive.
	 */
	private static final String ATTR_DISPLAY_NAME = "display_name";
	private static final String TAG_BILLING = "billing";
	private static final String TAG_BILLING_CONF = "billing_conf";
	private static final String TAG_BILLINGS = "billings";
	private static final String TAG_PRODUCTS = "products";
	private static final String TAG_PRODUCT = "product";
	private static final String TAG_PRODUCT_CONF = "product_conf";
	private static final String ATTR_ACTIVE_BILLING = "active_billing";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_CREDIT_MULTIPLIER = "credit_multiplier";
	private static final String ATTR_ICON = "icon";
	private static final String ATTR_BILLING_NAME = "billing_name";
	private static final String ATTR_SERVICE_ID = "serviceId";
	private static final String ATTR_APP_SECRET = "app-secret";
	private static final String ATTR_SKU = "sku";
	private static final String ATTR_CONSUMABLE = "consumable";
	private static final String ATTR_PUBLIC_KEY = "public_key";
	private static final String ATTR_PAYLOADS = "payloads";
	
	/**
	 * Returns the parsed config. The product list stays null if the file has no products element.
	 */
	static BillingConf parseConfig(Context context) {
		BillingConf billingConf = new BillingConf();
		ArrayList<ProductInfo> products = null;
		ProductInfo productInfo = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			XmlPullParser parser = factory.newPullParser();
			factory.setNamespaceAware(true);

			// A missing resource raises Resources.NotFoundException, which the last catch turns
			// into a RuntimeException.
			InputStream input = context.getResources().openRawResource(R.raw.billing_conf);
			parser.setInput(input, "UTF-8");

			int eventType = parser.getEventType();
			// Only START_TAG events are acted on. Nesting is not checked, so a tag counts by name
			// wherever it appears.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if (tag.equals(TAG_BILLING_CONF)) {
						// This has to run first. readBilling and readProductInfo call toString on
						// the active type, which is null here if the tag is missing or its value
						// is unknown.
						billingConf.setBillingType(readBillingConf(parser));
					}
					if (tag.equals(TAG_BILLINGS)) {
					}
					if (tag.equals(TAG_BILLING)) {
						readBilling(parser, billingConf.getBilling());
					}
					if (tag.equals(TAG_PRODUCTS)) {
						products = new ArrayList<ProductInfo>();
					}
					// A product element before any products element would add to a null list.
					if (tag.equals(TAG_PRODUCT)) {
						productInfo = readProduct(parser);
						products.add(productInfo);
					}
					if (tag.equals(TAG_PRODUCT_CONF)) {
						// This fills the product most recently read. For example, with product
						// "gold" followed by two product_conf entries, both entries update "gold".
						readProductInfo(parser, productInfo, billingConf.getBillingType());
					}
				}
				eventType = parser.next();
			}
			// The list is attached only after the whole document has been read.
			billingConf.setProducts(products);
		} catch (XmlPullParserException e) {
			new RuntimeException("Parse error, check billing_conf.xml", e);
		} catch (IOException e) {
			new RuntimeException(e);
		} catch (Resources.NotFoundException e) {
			throw new RuntimeException("/raw/billing.conf not found");
		}

		return billingConf;
	}
	
	/**
	 * Uses the first active_billing attribute. An unrecognised value returns null, and a missing
	 * attribute throws RuntimeException.
	 */
	private static BillingType readBillingConf(XmlPullParser parser) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals(ATTR_ACTIVE_BILLING)) {
				return BillingType.getBilling(parser.getAttributeValue(i));
			}
		}
		throw new RuntimeException("billing_conf.xml: Not define active_billing in billing_conf.");
	}

	/**
	 * Example: with active type FORTUMO, a billing element with name="google_play" is skipped
	 * entirely, while name="fortumo" supplies app-secret and serviceId. Only the first name
	 * attribute is compared, and an element without one is ignored.
	 */
	private static void readBilling(XmlPullParser parser, Billing billing) {
		boolean activeBilling = false; 
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals(ATTR_NAME)) {
				if (parser.getAttributeValue(i).equals(billing.getBilling().toString())) {
					activeBilling = true;
				}
				break;
			}
		}

		if (activeBilling) {
			// Each provider reads its own credential attributes. If an attribute repeats, the last
			// occurrence wins.
			if (billing.getBilling() == BillingType.FORTUMO) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String attr = parser.getAttributeName(i);
					if (attr.equals(ATTR_APP_SECRET)) {
						billing.setAppSecret(parser.getAttributeValue(i));
					}
					if (attr.equals(ATTR_SERVICE_ID)) {
						billing.setServiceId(parser.getAttributeValue(i));
					}
				}
			}
			if (billing.getBilling() == BillingType.GOOGLE_PLAY) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals(ATTR_PUBLIC_KEY)) {
						billing.setPublicKey(parser.getAttributeValue(i));
					}
				}
			}
		}
	}
	
	/**
	 * Only the name is read here. The sku and every other property come from the product_conf
	 * elements that follow.
	 */
	private static ProductInfo readProduct(XmlPullParser parser) {
		ProductInfo productInfo = new ProductInfo();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals(ATTR_NAME)) {
				productInfo.setName(parser.getAttributeValue(i));
			}
		}
		return productInfo;
	}
	
	/**
	 * billing_name is required on every product_conf, even those for an inactive provider, because
	 * the check runs before the provider filter.
	 */
	private static void readProductInfo(XmlPullParser parser, ProductInfo productInfo, BillingType billingType) {
		String billingName = null;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals(ATTR_BILLING_NAME)) {
				billingName = parser.getAttributeValue(i);
			}
		}
		
		if (billingName == null) {
			throw new RuntimeException(String.format("billing.conf.xml: In product %s, product_conf - not define billing_name", productInfo.getName()));
		}
		
		// Entries for a provider other than the active one leave the product unchanged.
		if (!billingType.toString().equals(billingName)) {
			return;
		}
		
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			// credit_multiplier, icon, consumable and display_name are applied only for FORTUMO.
			if (billingType == BillingType.FORTUMO) {
				if (parser.getAttributeName(i).equals(ATTR_CREDIT_MULTIPLIER)) {
					try {
						productInfo.setCreditMultiplier(Double.parseDouble(parser.getAttributeValue(i)));
					} catch (NumberFormatException e) {
						new RuntimeException("billing_conf.xml: cannot parse credit_multiplier for product " + productInfo.getName(), e);
					}
				}
	
				if (parser.getAttributeName(i).equals(ATTR_ICON)) {
					try {
						// icon must be a plain decimal integer string.
						productInfo.setIcon(Integer.parseInt(parser.getAttributeValue(i)));
					} catch (NumberFormatException e) {
						new RuntimeException("billing_conf.xml: cannot parse icon for product " + productInfo.getName(), e);
					}
				}
				
				if (parser.getAttributeName(i).equals(ATTR_CONSUMABLE)) {
					// Boolean.parseBoolean gives true only for "true" in any letter case; every
					// other value gives false.
					productInfo.setConsumable(Boolean.parseBoolean(parser.getAttributeValue(i)));
				}
				
				if (parser.getAttributeName(i).equals(ATTR_DISPLAY_NAME)) {
					productInfo.setDisplayName(parser.getAttributeValue(i));
				}
			}
			
			// sku is read for either provider.
			if (parser.getAttributeName(i).equals(ATTR_SKU)) {
				productInfo.setSku(parser.getAttributeValue(i));
			}
			
			// payloads is read only for GOOGLE_PLAY. Otherwise the product keeps ProductInfo's
			// default.
			if (billingType == BillingType.GOOGLE_PLAY) {
				if (parser.getAttributeName(i).equals(ATTR_PAYLOADS)) {
					productInfo.setPayloads(parser.getAttributeValue(i));
				}
			}
		}
	}
}
