/*
 * Lists saved sign-in records by username in plain single-text ListView rows, reusing recycled
 * rows. Item ids are the records' history ids, the same ID values HistoryDao reads back, so a
 * selected id can be passed to its deleteById.
 */
package com.torlatec.webrtcclient.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AccountListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<LoginHistoryItem> accounts;

    public AccountListAdapter(Activity activity, ArrayList<LoginHistoryItem> accounts) {
        this.activity = activity;
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the stored row id instead of the position, so ids stay stable when earlier rows
        // are removed.
        return accounts.get(position).getHistoryId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // A row is inflated only when there is no recycled view; the root of
            // simple_list_item_1 is a TextView, which the cast below relies on.
            view = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) view).setText(accounts.get(position).getUsername());
        return view;
    }
}
