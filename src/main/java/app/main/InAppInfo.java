/*
 * Pairs a product id with a title in public, mutable, serializable fields.
 */
package app.main;

import java.io.Serializable;

/**
 * One in-app product: its store id and its title.
 */
public class InAppInfo implements Serializable {
	public String productId;
	public String title;

	public InAppInfo(String productId, String title) {
		this.productId = productId;
		this.title = title;
	}
}
