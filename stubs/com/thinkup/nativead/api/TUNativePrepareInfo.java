// Stand-in for the TopOn/ThinkUp ad SDK (not available here): which views of a self-rendered ad take clicks.
package com.thinkup.nativead.api;

import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class TUNativePrepareInfo {
    private List<View> clickViewList = new ArrayList<>();

    public void setClickViewList(List<View> clickViewList) {
        this.clickViewList = clickViewList;
    }

    public List<View> getClickViewList() {
        return clickViewList;
    }
}
