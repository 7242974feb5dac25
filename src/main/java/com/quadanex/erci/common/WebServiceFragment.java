package com.quadanex.erci.common;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Date;

import org.codehaus.jackson.JsonNode;

public abstract class WebServiceFragment extends Fragment implements IWebServiceCallback  {

	protected static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
	protected static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

	protected static final ViewGroup.LayoutParams WRAP_WRAP = new ViewGroup.LayoutParams(
			WRAP, WRAP);

	protected static final ViewGroup.LayoutParams FILL_WRAP = new ViewGroup.LayoutParams(
			MATCH, WRAP);

	protected static final ViewGroup.LayoutParams FILL_FILL = new ViewGroup.LayoutParams(
			MATCH, MATCH);

	private boolean autoRefresh;
	private MenuItem refresh;
	protected Date lastRefreshDate;
	protected WebServiceFragment detailFragment;

	/**
	 * A null json, such as a parse failure, or a display that throws leaves lastRefreshDate
	 * unchanged, so the failed answer does not count as fresh.
	 */
	public void requestFinished(JsonNode json, boolean fromCache) {
		if (json != null) {
			try {
				display(json);
				lastRefreshDate = new Date();

			} catch (Exception e) {
				e.printStackTrace();
				// Errors during an automatic refresh stay silent; only user-started refreshes show
				// a toast.
				if (!autoRefresh) {
					Toast.makeText(getActivity(),
							"Fehler bei der Verarbeitung", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
		// Loading ends and the refresh item is shown again whatever the answer, so the user can
		// retry by hand. autoRefresh is reset too, so each flag covers exactly one request.
		hideLoading();
		showRefresh();
		autoRefresh = false;
	}

	public void requestFailed(String message) {
		// The refresh item is shown again on failure, so the user can retry by hand.
		hideLoading();
		showRefresh();
		if (!autoRefresh) {
			Toast.makeText(
					getActivity(),
					"Daten konnten nicht geladen werden. Bitte prüfen Sie die Internetverbindung.",
					Toast.LENGTH_SHORT).show();
		}
		autoRefresh = false;
	}

	protected void showRefresh() {
		if (refresh != null) {
			refresh.setVisible(true);
		}
	}

	abstract protected void display(JsonNode json);

	abstract protected void callWebService(boolean forceRefresh);

	/**
	 * Shows the activity's progress indicator while a request runs; the fragment may already be
	 * detached when an answer arrives.
	 */
	protected void showLoading() {
		if (getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(true);
		}
	}

	protected void hideLoading() {
		if (getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * A user refresh always bypasses the cache and reports errors.
	 */
	public void refresh() {
		autoRefresh = false;
		doRefresh(true);
	}

	// forces a reload only if the last refresh is unknown, in the future or at least three hours old
	protected void refreshData() {
		autoRefresh = true;

		// A negative age means the clock moved back, so the stored date is not trusted. Three
		// hours is 1000 * 60 * 60 * 3 = 10800000 ms.
		if (lastRefreshDate == null
				|| new Date().getTime() - lastRefreshDate.getTime() < 0
				|| new Date().getTime() - lastRefreshDate.getTime() >= (1000 * 60 * 60 * 3)) {
			doRefresh(true);
		} else {
			doRefresh(false);
		}
	}

	/**
	 * The refresh item stays hidden until requestFinished or requestFailed shows it again.
	 */
	private void doRefresh(boolean forceRefresh) {
		if (refresh != null) {
			refresh.setVisible(false);
		}
		showLoading();
		callWebService(forceRefresh);
	}

	protected void autoRefresh() {
		if (refresh != null) {
			refresh.setVisible(false);
		}
		showLoading();
		autoRefresh = true;
		callWebService(true);

	}

	public void setDetailFragment(WebServiceFragment detailFragment) {
		this.detailFragment = detailFragment;
	}

	/**
	 * Arguments are merged into an existing bundle rather than replaced, since
	 * Fragment.setArguments throws once the fragment is attached.
	 */
	public void setDetailFragmentArguments(Bundle bundle) {
		if (detailFragment != null) {
			Bundle args = detailFragment.getArguments();

			if (args == null) {
				detailFragment.setArguments(bundle);
			} else {
				args.putAll(bundle);
			}
		}
	}

	public void setRefresh(MenuItem refresh) {
		this.refresh = refresh;
	}

}
