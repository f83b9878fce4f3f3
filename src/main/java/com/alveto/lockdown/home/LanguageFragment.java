/*
 * Language picker that builds label/value pairs from two string arrays, marks the pair matching
 * the saved language, and shows them in a RecyclerView. Tapping a row applies that language
 * through LocaleHelper and fires the restart event on the shared view model. The adapter holds the
 * fragment's own list rather than a separate one, so clearing it in onDestroy also empties what
 * the adapter reports.
 */
package com.alveto.lockdown.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alveto.lockdown.R;
import com.alveto.lockdown.ViewIds;
import com.alveto.lockdown.base.BaseFragment;
import com.alveto.lockdown.util.LocaleHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class LanguageFragment extends BaseFragment {

    /**
     * Shared with the adapter; filled in onActivityCreated and cleared in onDestroy.
     */
    private final ArrayList<LanguageItem> languageItems = new ArrayList<>();
    private LanguageAdapter adapter;
    private String selectedLanguage;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_language;
    }

    @Override
    public void initViews(View view) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /*
        * Initialize array of strings for language value and label
        * */
        String[] labelLanguageList = getResources().getStringArray(R.array.label_language_list);
        String[] valueLanguageList = getResources().getStringArray(R.array.value_language_list);

        /*
        * Build the language list, marking the saved language as selected
        * */
        final int size = labelLanguageList.length;
        // The two arrays are paired by index, so the value array must have at least as many
        // entries as the label array or this loop throws. Every value equal to the saved language
        // is marked selected, and if none matches, no row shows the check icon. A view recreated
        // from the back stack refills the list rather than adding to it.
        languageItems.clear();
        for (int index = 0; index < size; index++) {
            languageItems.add(new LanguageItem(labelLanguageList[index], valueLanguageList[index], Objects.equals(LocaleHelper.INSTANCE.getSavedLanguage(Objects.requireNonNull(getContext())), valueLanguageList[index])));
        }


        adapter = new LanguageAdapter(this, languageItems);
        ((RecyclerView) findCachedView(ViewIds.languageList)).setLayoutManager(new LinearLayoutManager(getContext()));
        ((RecyclerView) findCachedView(ViewIds.languageList)).setItemAnimator(new DefaultItemAnimator());
        ((RecyclerView) findCachedView(ViewIds.languageList)).setAdapter(adapter);
        // The back button event and title are posted here and again in onResume.
        getMainViewModel().getBackButtonEvent().setValue(Boolean.TRUE);
        getMainViewModel().getTitleEvent().setValue(getString(R.string.language));

    }

    @Override
    public void onResume() {
        super.onResume();
        selectedLanguage = LocaleHelper.INSTANCE.getSavedLanguage(Objects.requireNonNull(getContext()));
        getMainViewModel().getBackButtonEvent().setValue(Boolean.TRUE);
        getMainViewModel().getTitleEvent().setValue(getString(R.string.language));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!languageItems.isEmpty()) {
            languageItems.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public static final class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {
        private final LanguageFragment fragment;
        private final ArrayList<LanguageItem> items;

        /*
         * When an item is selected, this method will be called to wrap into customized context.
         *  */
        private static void selectLanguage(final LanguageAdapter adapter, int position, View view)
        {
            // Runs only while attached; a tap after detachment does nothing. The value at the
            // bound position is passed to wrapContextWithLanguage, whose returned context is not
            // kept here, and then the restart event is fired.
            Context context = adapter.fragment.getContext();
            if (context != null) {
                LocaleHelper.INSTANCE.wrapContextWithLanguage(context, Objects.requireNonNull(adapter.items.get(position).getValue()));
                adapter.fragment.getMainViewModel().getRestartEvent().call();
            }
        }

        public LanguageAdapter(LanguageFragment fragment, ArrayList<LanguageItem> items) {
            this.fragment = fragment;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(LanguageViewHolder holder, int position) {
            // The listener captures the position given at bind time, so a tap uses the item most
            // recently bound to this holder.
            holder.itemView.setOnClickListener(view -> selectLanguage(this, position, view));
            LanguageItem item = this.items.get(position);
            holder.getNameView().setText(item.getLabel());
            // GONE rather than INVISIBLE, so the icon takes no space in rows that are not
            // selected.
            if (item.isSelected()) {
                holder.getIconView().setVisibility(View.VISIBLE);
            } else {
                holder.getIconView().setVisibility(View.GONE);
            }
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches item views itself.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_language, parent, false);
            return new LanguageViewHolder(row);
        }

        public final class LanguageViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private ImageView iconView;

            /**
             * Looks up the name and icon views once per holder, so binding does not search the row
             * again.
             */
            public LanguageViewHolder(View view) {
                super(view);
                this.nameView = view.findViewById(R.id.name);
                this.iconView = view.findViewById(R.id.image);
            }

            public final TextView getNameView() {
                return this.nameView;
            }

            public final ImageView getIconView() {
                return this.iconView;
            }
        }
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    public View findCachedView(int id) {
        // Same lazy cache as the other screens: a hit is reused, a miss searches the current root
        // view, and only non-null results are stored. An id looked up before the view exists is
        // therefore retried later.
        Map<Integer, View> map = viewCache;
        View ret = map.get(id);
        if (ret == null) {
            View view = getView();
            View view2 = null;
            if (!(view == null || (view2 = view.findViewById(id)) == null)) {
                map.put(id, view2);
            }
            ret = view2;
        }
        return ret;
    }
}
