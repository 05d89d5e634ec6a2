// Replacement for the card-list library (no registry has it): what a card shows, and how: title,
// subtitle, description and divider in the views android.R.id title, text1, summary and background.
package com.dexafree.materialList.card;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dexafree.materialList.card.action.TextViewAction;

import java.util.LinkedHashMap;
import java.util.Map;

public class CardProvider<T extends CardProvider> {

    Card.Builder builder;
    private int layout;
    private String title, subtitle, description;
    private int titleColor = Color.BLACK, subtitleColor = Color.BLACK, descriptionColor = Color.BLACK;
    private boolean dividerVisible;
    private int backgroundColorResource;
    private final Map<Integer, TextViewAction> actions = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setLayout(int layoutId) {
        layout = layoutId;
        return self();
    }

    public int getLayout() {
        return layout;
    }

    public T setTitle(String title) {
        this.title = title;
        return self();
    }

    public T setTitleColor(int color) {
        titleColor = color;
        return self();
    }

    public T setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return self();
    }

    public T setSubtitleColor(int color) {
        subtitleColor = color;
        return self();
    }

    public T setDescription(String description) {
        this.description = description;
        return self();
    }

    public T setDescriptionColor(int color) {
        descriptionColor = color;
        return self();
    }

    public T setDividerVisible(boolean visible) {
        dividerVisible = visible;
        return self();
    }

    public T setBackgroundResourceColor(int colorResource) {
        backgroundColorResource = colorResource;
        return self();
    }

    public T addAction(int viewId, TextViewAction action) {
        actions.put(viewId, action);
        return self();
    }

    public Card.Builder endConfig() {
        return builder;
    }

    public void render(View view, Card card) {
        showText(view.findViewById(android.R.id.title), title, titleColor);
        showText(view.findViewById(android.R.id.text1), subtitle, subtitleColor);
        showText(view.findViewById(android.R.id.summary), description, descriptionColor);
        View divider = view.findViewById(android.R.id.background);
        if (divider != null) {
            divider.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);
        }
        if (backgroundColorResource != 0) {
            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), backgroundColorResource));
        }
        for (Map.Entry<Integer, TextViewAction> action : actions.entrySet()) {
            action.getValue().bind(view.findViewById(action.getKey()), card);
        }
    }

    // A text that the card does not set leaves its view out.
    private static void showText(TextView view, String text, int color) {
        if (view != null) {
            view.setText(text);
            view.setTextColor(color);
            view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    }
}
