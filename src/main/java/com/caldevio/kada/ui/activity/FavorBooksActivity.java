/*
 * Shows a three-column pull-to-refresh grid of books, filled by a RecentReadBooksGridAdapter, and
 * is opened through the static startActivity helper. onCreate sets the layout, wires the back
 * button and grid in initViews, then calls loadData. A pull in either direction reaches onRefresh,
 * which calls loadData again, while onLoading ends the loading state at once through loadComplete.
 */
package com.caldevio.kada.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.caldevio.KaDaApplication;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.adapter.RecentReadBooksGridAdapter;
import com.caldevio.pulltorefresh.PullToRefreshGridView;

public class FavorBooksActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<PullToRefreshGridView> {

	public static final String TAG = FavorBooksActivity.class.getName();

	private static final int FETCH_COUNT = 90;

	public static final void startActivity(Context context) {
		Intent intent = new Intent(context, FavorBooksActivity.class);
		context.startActivity(intent);
	}

	com.handmark.pulltorefresh.library.PullToRefreshGridView mListView;
	RecentReadBooksGridAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favor_books);
		initViews();
		loadData();
	}

	protected void initViews() {
		View backBtn = findViewById(R.id.back);
		// The back button closes only this screen, through the application's click listener that
		// plays a sound.
		backBtn.setOnClickListener(new KaDaApplication.OnClickWithSound() {

			@Override
			public void onClickWithSound(View v) {
				FavorBooksActivity.this.finish();
			}
		});
		mListView = (com.handmark.pulltorefresh.library.PullToRefreshGridView) findViewById(R.id.listview);
		mListView.getRefreshableView().setNumColumns(3);
		// Mode.BOTH lets a pull from the top or from the bottom reach the refresh listener
		// registered on the next line.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

			}
		});

		mAdapter = new RecentReadBooksGridAdapter(this);
		// The adapter gets the inner GridView returned by getRefreshableView, not the
		// pull-to-refresh wrapper around it.
		mAdapter.setListView(mListView.getRefreshableView());
		mListView.setAdapter(mAdapter);
	}

	protected void loadData() {
	}

	@Override
	public void onRefresh() {
		loadData();
	}

	@Override
	public void onLoading() {
		mListView.loadComplete();
	}

}
