package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Global;

import me.android.tools.reflect.Async;

/**
 * Base of the chat fragments: gives them the DriverService and sends the action bar's search to
 * searchData.
 */
public class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    /**
     * Same wrapping as DriverFragmentActivity: observer calls run on the thread pool and report
     * back on the calling thread.
     */
    protected DriverService dS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dS = new Async(AsyncTask.THREAD_POOL_EXECUTOR).wrap(DriverService.class, Global.getContext().getDS());
    }

    /**
     * The menu is inflated by the host activity, which runs before the fragments. The search item
     * stays hidden unless a fragment shows it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchData(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only a submitted query searches.
                return false;
            }
        });
    }

    /**
     * Fragments that search override this; the base only logs the query.
     */
    public void searchData(String query) {
        Log.d(TAG, "search: " + query);
    }
}
