/*
 * Lists the translation-history rows marked as starred, read through LitePal. The floating button
 * clears the star on every listed row after a confirmation dialog. The toolbar refresh item
 * re-reads the rows. onCreate and reloadData share one pattern: query rows whose isStarred column
 * is 1, reverse them, show the empty view or the button, and hand the list to HistoryAdapter.
 * Because reloadData swaps in a new list, the delete loop always works on whatever list the last
 * query returned.
 */
package com.calnodor.speech.translator.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calnodor.speech.translator.LitePal.History;
import com.calnodor.speech.translator.R;
import com.calnodor.speech.translator.adapter.HistoryAdapter;
import com.calnodor.speech.translator.ads.AdManager;
import com.calnodor.speech.translator.Widget.DividerItemDecoration;

import java.util.Collections;
import java.util.List;

import org.litepal.crud.DataSupport;

public class StarActivity extends BaseActivity {

    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    private HistoryAdapter historyAdapter;
    private List<History> starredHistories;
    private RelativeLayout emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collection);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyView = (RelativeLayout) findViewById(R.id.empty_collection);
        // The boolean isStarred column is matched against "1". The result is reversed, so the list
        // shows rows in the opposite order from the one the query returns.
        starredHistories = DataSupport.where("isStarred=?", "1").find(History.class);
        Collections.reverse(starredHistories);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration());

        // The adapter is built with the first list. reloadData later hands it each new list
        // through setHistories.
        historyAdapter = new HistoryAdapter(this, starredHistories);
        recyclerView.setAdapter(historyAdapter);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(StarActivity.this).create();
                alertDialog.setTitle(R.string.delete_all_collect_title);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, StarActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // setToDefault marks isStarred to be reset to its default, and update(id)
                        // writes that row. A row with no star in memory is still updated with its
                        // other fields unchanged.
                        for (History history : starredHistories) {
                            if (history.isStarred()) {
                                history.setToDefault("isStarred");
                            }
                            history.update(history.getId());
                        }
                        // A fresh query follows the updates, so the now-unstarred rows leave the
                        // list and the empty view appears.
                        reloadData();
                    }
                });
                // The cancel button only dismisses the dialog; no rows change.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, StarActivity.this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        });

        // Hiding the button when nothing is starred means delete-all can't be offered on an empty
        // list. reloadData repeats this check after each query.
        if (starredHistories.isEmpty()) {
            fab.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        AdManager.resumeAds(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.refresh:
                Toast.makeText(this, R.string.refresh_success, Toast.LENGTH_SHORT).show();
                reloadData();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.collection_toolbar, menu);
        return true;
    }

    /**
     * Re-reads starred rows in the same reversed order as onCreate. It then updates visibility and
     * redraws the whole list through notifyDataSetChanged. It must run after onCreate, since it
     * uses the button, empty view and adapter set up there.
     */
    public void reloadData() {
        starredHistories = DataSupport.where("isStarred=?", "1").find(History.class);
        Collections.reverse(starredHistories);
        if (starredHistories.isEmpty()) {
            fab.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        historyAdapter.setHistories(starredHistories);
        historyAdapter.notifyDataSetChanged();
    }
}
