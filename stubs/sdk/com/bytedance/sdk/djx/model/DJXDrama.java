/** Stand-in for the drama (DJX) SDK, which can't be had here: see com.bytedance.sdk.djx.stub. */
package com.bytedance.sdk.djx.model;

import java.util.ArrayList;
import java.util.List;

public class DJXDrama {
    public long id;
    public String title;
    public String coverImage;
    public List<DJXImage> coverImages2 = new ArrayList<>();
    public int index;
    public int unlockIndex;
    public int total;
    public String type;
}
