/*
 * RecyclerView adapter that lists History rows, each with its source text, translated text and a
 * delete button. The delete button clears the row's starred flag in storage and shows a toast.
 * When the adapter lives in StarActivity, it also asks that activity to reload its list.
 * newViewHolder and bindItem do the work, and the adapter overrides only delegate to them.
 */
package com.calnodor.speech.translator.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnodor.speech.translator.Activity.StarActivity;
import com.calnodor.speech.translator.LitePal.History;
import com.calnodor.speech.translator.R;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private List<History> histories;
    private Context context;

    public HistoryAdapter(Context context, List<History> histories) {
        this.context = context;
        this.histories = histories;
    }

    /**
     * Only swaps the reference; the caller must call a notify method for the view to redraw.
     */
    public void setHistories(List<History> histories) {
        this.histories = histories;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(HistoryAdapter.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        // Needs a non-null list; the count follows whichever list was set last.
        return histories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView fromText;
        TextView toText;
        ImageView deleteButton;

        public ViewHolder(View view) {
            super(view);
            fromText = (TextView) view.findViewById(R.id.from_text);
            toText = (TextView) view.findViewById(R.id.to_text);
            deleteButton = (ImageView) view.findViewById(R.id.delete);
        }
    }

    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_collect_item, parent, false);
        return new ViewHolder(view);
    }

    public void bindItem(ViewHolder holder, int position) {
        // Final so that the click listener below acts on the History bound now, not a later one
        // that reuses this holder.
        final History history = histories.get(position);
        holder.fromText.setText(history.getFromText());
        holder.toText.setText(history.getToText());
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (history.isStarred()) {
                        // Resets isStarred to its default, and update then writes the row by its
                        // id. A row that is not starred is still updated and still gets the toast.
                        history.setToDefault("isStarred");
                    }
                    history.update(history.getId());
                    Toast.makeText(context, R.string.cancel_success, Toast.LENGTH_SHORT).show();

                    // Outside StarActivity nothing reloads, so the item stays on screen until the
                    // list is refreshed some other way.
                    if (context instanceof StarActivity) {
                        ((StarActivity) context).reloadData();
                    }
                } catch (Exception e) {
                    // Failures are only printed; there is no toast and no reload.
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                }
            }
        });
    }
}
