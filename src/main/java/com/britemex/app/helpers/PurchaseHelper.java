/*
 * One process-wide instance holds the package handed between screens. Each set replaces the
 * previous one, and get returns null until the first set.
 */
package com.britemex.app.helpers;

import com.britemex.app.objects.CardPackage;

/**
 * Hands the chosen card package to WishcardPurchaseActivity.
 */
public class PurchaseHelper {

    private static final PurchaseHelper instance = new PurchaseHelper();
    private CardPackage cardPackage;

    public static PurchaseHelper get() {
        return instance;
    }

    public CardPackage getCardPackage() {
        return cardPackage;
    }

    public void setCardPackage(CardPackage cardPackage) {
        this.cardPackage = cardPackage;
    }
}
