// Replacement for the card-list library (no registry has it): a RecyclerView that shows
// cards in a vertical list, each in a view of its layout; a dismissible card can be swiped away.
package com.dexafree.materialList.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dexafree.materialList.card.Card;
import com.dexafree.materialList.listeners.OnDismissCallback;

import java.util.ArrayList;
import java.util.List;

public class MaterialListView extends RecyclerView {

    private OnDismissCallback dismissCallback;

    public MaterialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new Adapter());
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, ViewHolder holder) {
                int position = holder.getAdapterPosition();
                boolean dismissible = position != NO_POSITION && getAdapter().cards.get(position).isDismissible();
                return dismissible ? super.getSwipeDirs(recyclerView, holder) : 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, ViewHolder from, ViewHolder to) {
                return false;
            }

            @Override
            public void onSwiped(ViewHolder holder, int direction) {
                int position = holder.getAdapterPosition();
                Card card = getAdapter().cards.remove(position);
                getAdapter().notifyItemRemoved(position);
                dismissCallback.onDismiss(card, position);
            }
        }).attachToRecyclerView(this);
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public void setOnDismissCallback(OnDismissCallback callback) {
        dismissCallback = callback;
    }

    public static class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private final List<Card> cards = new ArrayList<>();

        public void clearAll() {
            int count = cards.size();
            cards.clear();
            notifyItemRangeRemoved(0, count);
        }

        public void addAll(List<Card> newCards) {
            int start = cards.size();
            cards.addAll(newCards);
            notifyItemRangeInserted(start, newCards.size());
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        @Override
        public int getItemViewType(int position) {
            return cards.get(position).getProvider().getLayout();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Card card = cards.get(position);
            card.getProvider().render(holder.itemView, card);
        }
    }
}
