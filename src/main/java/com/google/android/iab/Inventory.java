/*
 * Keeps purchases by sku in insertion order, so getAllOwnedSkus lists them as they were added.
 * When addPurchase gets a sku it already holds, it replaces the stored purchase and keeps that
 * sku's original position.
 */
package com.google.android.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned, unconsumed purchases that a query found, by sku.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return this.mPurchaseMap.get(sku);
	}

	public List<String> getAllOwnedSkus(String itemType) {
		List<String> skus = new ArrayList<String>();
		for (Purchase p : this.mPurchaseMap.values()) {
			if (p.mItemType.equals(itemType))
				skus.add(p.getSku());
		}
		return skus;
	}

	void addPurchase(Purchase p) {
		this.mPurchaseMap.put(p.getSku(), p);
	}
}
