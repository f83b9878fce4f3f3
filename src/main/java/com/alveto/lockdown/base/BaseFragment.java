/*
 * Base for the app's screens. It keeps one inflated root view per fragment instance and reuses it
 * when the view is recreated, and it runs initViews only on the first inflation. It also hands
 * every subclass the activity-scoped MainViewModel. Subclasses supply the layout, the one-time
 * view setup and the clearing of their own lookup cache, which runs whenever the view is
 * destroyed.
 */
package com.alveto.lockdown.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.alveto.lockdown.MainViewModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public abstract class BaseFragment extends Fragment {
    private View rootView;
    /**
     * True only when the last onCreateView inflated a new layout; onViewCreated reads it so setup
     * is not repeated on a reused root view.
     */
    private boolean freshlyInflated;
    public MainViewModel mainViewModel;



    public abstract int getLayoutId();

    public abstract void initViews(View view);

    public final MainViewModel getMainViewModel() {
        return mainViewModel;
    }

    public final void setMainViewModel(MainViewModel mainViewModel) {
        this.mainViewModel = mainViewModel;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the host activity, so every fragment in it gets the same MainViewModel
        // instance; requireNonNull throws if the fragment is detached.
        setMainViewModel(ViewModelProviders.of(Objects.requireNonNull(getActivity()))
                .get(MainViewModel.class));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            freshlyInflated = true;
        }
        else {
            freshlyInflated = false;
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (freshlyInflated) {
            initViews(rootView);
        }
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public abstract void clearViewCache();

}
