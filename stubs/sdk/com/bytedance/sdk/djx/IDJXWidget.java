/** Stand-in for the drama (DJX) SDK, which can't be had here: see com.bytedance.sdk.djx.stub. */
package com.bytedance.sdk.djx;

import androidx.fragment.app.Fragment;

public interface IDJXWidget {
    Fragment getFragment();

    void destroy();

    void setCurrentDramaIndex(int index);

    boolean canBackPress();

    void backRefresh();

    void refresh();
}
