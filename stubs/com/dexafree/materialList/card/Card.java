// Replacement for the card-list library (no registry has it): a card's tag, whether it
// can be swiped away, and the provider that holds what it shows.
package com.dexafree.materialList.card;

import android.content.Context;

public class Card {

    private final Builder builder;

    private Card(Builder builder) {
        this.builder = builder;
    }

    public Object getTag() {
        return builder.tag;
    }

    public boolean isDismissible() {
        return builder.dismissible;
    }

    public CardProvider<?> getProvider() {
        return builder.provider;
    }

    public static class Builder {
        private Object tag;
        private boolean dismissible;
        private CardProvider<?> provider;

        public Builder(Context context) {
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder setDismissible() {
            dismissible = true;
            return this;
        }

        public <T extends CardProvider> T withProvider(T provider) {
            this.provider = provider;
            provider.builder = this;
            return provider;
        }

        public Card build() {
            return new Card(this);
        }
    }
}
