// Replacement for the card-list library (no registry has it): a card action's tap.
package com.dexafree.materialList.card;

import android.view.View;

public interface OnActionClickListener {
    void onActionClicked(View view, Card card);
}
