/*
 * Groups in-app products under one bundle id and title; the product list starts empty and callers
 * fill it through the public field.
 */
package app.main;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A bundle of in-app products sold under one id.
 */
public class ProductBundle implements Serializable {
	public String bundleId;
	public String title;
	public ArrayList<InAppInfo> products = new ArrayList<>();

	public ProductBundle(String bundleId, String title) {
		this.bundleId = bundleId;
		this.title = title;
	}
}
