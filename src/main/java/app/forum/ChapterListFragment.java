/*
 * Shows one tab's list of chapters inside a RecyclerView and tells the host BaseActivity about
 * that tab as it becomes visible or hidden. onCreateView reads the tab heading from the arguments
 * and inflates the layout. onStart then builds the list with a ChapterAdapter, once for each
 * inflated view. onResume and onPause call activity.onDataLoaded, so activity, _tabHeading and
 * rootView must already be set by onCreateView.
 */
package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagavadgita.R;

public class ChapterListFragment extends Fragment {
    private BaseActivity activity = null;
    /**
     * Stays " " when no arguments were given, and onDestroy resets it to that value, so it never
     * matches an "all" tab in onResume.
     */
    private String _tabHeading = " ";
    /**
     * Makes onStart build the list only once for each view. onCreateView and onDestroy set it back
     * to true.
     */
    private boolean _firstLoad = true;
    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            activity = (BaseActivity) getActivity();
            Bundle args = getArguments();
            if (args != null) {
                _tabHeading = getArguments().getString(ActivityConstants.ExtraKey.tab_heading.name());
            }
            rootView = inflater.inflate(R.layout.fragment_chapter_list, container, false);
            // Resetting the flag lets a newly inflated view get its RecyclerView set up again in
            // the next onStart.
            _firstLoad = true;
        } catch (Exception ex) {
            // If any step throws, the error is reported and whatever rootView holds is returned,
            // which is null on the first call.
            DialogUtils.reportError(ex);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity = null;
        _tabHeading = " ";
        _firstLoad = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the tab always reports false, whatever its heading.
        activity.onDataLoaded(false, _tabHeading);
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only when the heading equals the name of ALL_CHAPTERS or ALL_AUDIO, ignoring case,
        // so "all_audio" counts too.
        boolean hasAll = _tabHeading.equalsIgnoreCase(ActivityConstants.SectionTab.ALL_CHAPTERS.name()) || _tabHeading.equalsIgnoreCase(ActivityConstants.SectionTab.ALL_AUDIO.name());
        activity.onDataLoaded(hasAll, _tabHeading);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (_firstLoad) {
            _firstLoad = false;
            // Uses the view inflated in onCreateView.
            RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview_chapter_tab);
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(mLayoutManager);
            RecyclerView.Adapter adapter = new ChapterAdapter(activity, _tabHeading);
            adapter.setHasStableIds(true);
            recyclerView.setAdapter(adapter);
            recyclerView.invalidate();
        }
    }
}
