/*
 * Shows every stored number that NumbersDbAdapter.fetchAllNumbers returns for mode "b", with a
 * placeholder view when there are none. The cursor is handed to a ListNumbersCursorAdapter when
 * the view is built, and that adapter is closed when the view is torn down, so each view owns one
 * cursor.
 */
package com.brisavel.callnumberinterceptor;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class BlackListFragment extends Fragment {

    private ListNumbersCursorAdapter listNumbersCursorAdapter;

    public static BlackListFragment newInstance() {

        return new BlackListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.list, container, false);

        ListView list = rootView.findViewById(android.R.id.list);
        View emptyView = rootView.findViewById(android.R.id.empty);
        // The empty view is shown in place of the list whenever the adapter reports no rows.
        list.setEmptyView(emptyView);

        Cursor c = NumbersDbAdapter.getInstance(getActivity()).
                fetchAllNumbers("b");

        listNumbersCursorAdapter = new ListNumbersCursorAdapter(getActivity(),
                "b", c, false);
        list.setAdapter(listNumbersCursorAdapter);
        list.setItemsCanFocus(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Closing here pairs with the adapter built in onCreateView; a recreated view builds a new
        // adapter and cursor.
        listNumbersCursorAdapter.close();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }
}
