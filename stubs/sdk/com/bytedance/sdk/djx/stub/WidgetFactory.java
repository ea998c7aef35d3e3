/** Part of the drama SDK stand-in: builds the home (drama list) and detail (player) widgets. */
package com.bytedance.sdk.djx.stub;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.IDJXWidget;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;

public final class WidgetFactory {

    public static final WidgetFactory INSTANCE = new WidgetFactory();

    private WidgetFactory() {
    }

    public IDJXWidget createDramaDetail(DJXWidgetDramaDetailParams params) {
        if (DramaCatalog.copyOf(params.dramaId) == null) return null;
        DramaDetailFragment fragment = DramaDetailFragment.create(params);
        return new Widget(fragment) {
            @Override
            public void setCurrentDramaIndex(int index) {
                fragment.switchTo(index);
            }

            @Override
            public void destroy() {
                fragment.stop();
            }
        };
    }

    public IDJXWidget createDramaHome(DJXWidgetDramaHomeParams params) {
        DramaHomeFragment fragment = new DramaHomeFragment();
        fragment.params = params;
        return new Widget(fragment) {
            @Override
            public void refresh() {
                fragment.render();
            }
        };
    }

    private static class Widget implements IDJXWidget {
        private final Fragment fragment;

        Widget(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Fragment getFragment() {
            return fragment;
        }

        @Override
        public void destroy() {
        }

        @Override
        public void setCurrentDramaIndex(int index) {
        }

        @Override
        public boolean canBackPress() {
            return false;
        }

        @Override
        public void backRefresh() {
            refresh();
        }

        @Override
        public void refresh() {
        }
    }
}
