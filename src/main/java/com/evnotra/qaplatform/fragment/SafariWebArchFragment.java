/*
 * Shows a progress view, parses a raw resource into a SafariWebArchStorage in a background task,
 * and hands the result to the layout's SafariWebArchRenderer. onViewCreated starts this for the
 * resource id stored by newInstance, using the id's decimal text as the tag. When the renderer
 * reports that it has finished, the progress view is hidden. Figure and keyword clicks are left
 * unhandled.
 */
package com.evnotra.qaplatform.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.safari.SafariWebArchParser;
import com.evnotra.qaplatform.safari.SafariWebArchRenderer;
import com.evnotra.qaplatform.safari.SafariWebArchStorage;

import roboguice.util.SafeAsyncTask;

public class SafariWebArchFragment extends Fragment {

    /**
     * Key for the raw resource id in the argument bundle.
     */
    private static final String ARG_PARAM_RESOURCE_ID = "resource_id";

    public static SafariWebArchFragment newInstance(int resourceId) {
        SafariWebArchFragment fragment = new SafariWebArchFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_RESOURCE_ID, resourceId);
        fragment.setArguments(args);
        return fragment;
    }

    public SafariWebArchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_safari_web_arch, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without arguments no resource is loaded.
        if (getArguments() != null) {
            final int resourceId = getArguments().getInt(ARG_PARAM_RESOURCE_ID);
            render(resourceId, Integer.toString(resourceId));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Needs a live view. A null storage, for example after a parse failure, returns without
     * touching the renderer, so the progress view stays visible.
     */
    public void render(final SafariWebArchStorage storage, final String tag) {
        if (storage != null) {
            final SafariWebArchRenderer webpage = (SafariWebArchRenderer)getView().findViewById(R.id.renderer);
            webpage.setSafariWebArchRendererListener(new SafariWebArchRenderer.SafariWebArchRendererListener() {

                @Override
                public void onFinished() {
                    // onFinished may arrive after the view has been destroyed.
                    if (getView() != null) {
                        getView().findViewById(R.id.progress).setVisibility(View.GONE);
                    }
                }

                @Override
                public boolean onFigureClicked(String baseName, int imagePosition) {
                    // Returning false leaves figure clicks unclaimed by this fragment.
                    return false;
                }

                @Override
                public void onKeywordClicked(long id) {
                }
            });
            webpage.renderSafariWebArchStorage(storage, tag);
        }
    }

    /**
     * Shows the progress view before parsing starts; must be called while the view exists, since
     * getView is used here without a check.
     */
    public void render(final int resourceId, final String tag) {
        getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        new SafeAsyncTask<SafariWebArchStorage>() {

            @Override
            public SafariWebArchStorage call() throws Exception {
                SafariWebArchStorage storage = null;
                SafariWebArchParser parser = new SafariWebArchParser(getActivity());
                try {
                    // Any exception while opening or parsing is printed and leaves storage null,
                    // which the other render overload ignores.
                    storage = parser.parse(getResources().openRawResource(resourceId));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return storage;
            }

            @Override
            public void onSuccess(SafariWebArchStorage storage) {
                // The view may be gone by the time parsing finishes.
                if (getView() != null) {
                    render(storage, tag);
                }
            }
        }.execute();
    }
}
