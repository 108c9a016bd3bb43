// Stand-in for Samsung's IAP SDK (com.samsung.android.sdk.iap.lib), which no registry serves: only the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {
	private final String m_ItemId;
	private final String m_ItemName;
	private final String m_ItemDesc;
	private final String m_ItemPriceString;
	private final String m_CurrencyCode;
	private final String m_ItemImageUrl;

	public ProductVo(String itemId, String itemName, String itemDesc, String itemPriceString, String currencyCode, String itemImageUrl) {
		m_ItemId = itemId;
		m_ItemName = itemName;
		m_ItemDesc = itemDesc;
		m_ItemPriceString = itemPriceString;
		m_CurrencyCode = currencyCode;
		m_ItemImageUrl = itemImageUrl;
	}

	public String getItemId() {
		return m_ItemId;
	}

	public String getItemName() {
		return m_ItemName;
	}

	public String getItemDesc() {
		return m_ItemDesc;
	}

	public String getItemPriceString() {
		return m_ItemPriceString;
	}

	public String getCurrencyCode() {
		return m_CurrencyCode;
	}

	public String getItemImageUrl() {
		return m_ItemImageUrl;
	}
}
