// Replacement for the card-list library (no registry has it): a card's TextView that
// shows a text in a colour and reports a tap with its card.
package com.dexafree.materialList.card.action;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dexafree.materialList.card.Card;
import com.dexafree.materialList.card.OnActionClickListener;

public class TextViewAction {

    private final Context context;
    private String text;
    private int textColor = Color.BLACK;
    private OnActionClickListener listener;

    public TextViewAction(Context context) {
        this.context = context;
    }

    public TextViewAction setText(String text) {
        this.text = text;
        return this;
    }

    public TextViewAction setTextColor(int color) {
        textColor = color;
        return this;
    }

    public TextViewAction setTextResourceColor(int colorResource) {
        return setTextColor(ContextCompat.getColor(context, colorResource));
    }

    public TextViewAction setListener(OnActionClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void bind(TextView view, Card card) {
        view.setText(text);
        view.setTextColor(textColor);
        view.setOnClickListener(v -> listener.onActionClicked(v, card));
    }
}
