// Replacement for the card-list library (no registry has it): a card swiped away.
package com.dexafree.materialList.listeners;

import com.dexafree.materialList.card.Card;

public interface OnDismissCallback {
    void onDismiss(Card card, int position);
}
