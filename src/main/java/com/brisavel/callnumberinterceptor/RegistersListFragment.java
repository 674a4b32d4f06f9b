/*
 * Shows every stored number, from all modes, in one list ordered newest first by date_time, using
 * the process-wide NumbersDbAdapter; when the query returns no rows, the list shows its empty view
 * instead. The cursor adapter is kept in a field so it can be closed when the view is torn down.
 */
package com.brisavel.callnumberinterceptor;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class RegistersListFragment extends Fragment {

	private ListNumbersCursorAdapter listNumbersCursorAdapter;

	public static RegistersListFragment newInstance() {
		return new RegistersListFragment();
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
		// getInstance opens the database only on its first call, so this fragment and the other
		// lists share one connection.
		NumbersDbAdapter dbAdapter = NumbersDbAdapter.getInstance(getActivity());
		Cursor c = dbAdapter.fetchAllNumbers();
		// MODE_NONE matches the unfiltered query above, which returns rows of every mode.
		listNumbersCursorAdapter = new ListNumbersCursorAdapter(getActivity(), NumbersDbAdapter.MODE_NONE, c, false);
		list.setAdapter(listNumbersCursorAdapter);
		list.setItemsCanFocus(true);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		listNumbersCursorAdapter.close();
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
