/*
 * Holds a skin name and SKU set once in the constructor; isPurchased and isDownloaded return true
 * for every instance.
 */
package com.brivirel.calculator.skin;

public class SkinInfo {
	
	private String mSkinName;
	private String mSku;
	
	public SkinInfo(String skinName, String sku) {
		this.mSkinName = skinName;
		this.mSku = sku;
	}
	
	public String getSkinName() {
		return mSkinName;
	}
	
	public String getSku() {
		return mSku;
	}
	
	public boolean isPurchased() {
		return true;
	}
	
	public boolean isDownloaded() {
		return true;
	}
}
