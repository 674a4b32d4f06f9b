/*
 * Builds a list view from the white-list rows of the shared NumbersDbAdapter and hands the cursor
 * to a ListNumbersCursorAdapter. That adapter is closed when the view is destroyed, before the
 * superclass teardown runs.
 */
package com.brisavel.callnumberinterceptor;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Lists only numbers stored with MODE_WHITE_LIST, newest first.
 */
public class WhiteListFragment extends Fragment {

	private ListNumbersCursorAdapter listNumbersCursorAdapter;

	public static WhiteListFragment newInstance() {
		return new WhiteListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.list, container, false);
		ListView list = rootView.findViewById(android.R.id.list);
		View emptyView = rootView.findViewById(android.R.id.empty);
		list.setEmptyView(emptyView);
		// Only the first caller's activity matters: getInstance keeps its application context and
		// ignores this one once an instance exists.
		NumbersDbAdapter dbAdapter = NumbersDbAdapter.getInstance(getActivity());
		// The query mode and the adapter mode must agree; both are MODE_WHITE_LIST.
		Cursor c = dbAdapter.fetchAllNumbers(NumbersDbAdapter.MODE_WHITE_LIST);
		listNumbersCursorAdapter = new ListNumbersCursorAdapter(getActivity(), NumbersDbAdapter.MODE_WHITE_LIST, c, false);
		list.setAdapter(listNumbersCursorAdapter);
		list.setItemsCanFocus(true);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// A new adapter and cursor are built in each onCreateView, so the adapter of the old view
		// is closed here and never reused.
		listNumbersCursorAdapter.close();
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
