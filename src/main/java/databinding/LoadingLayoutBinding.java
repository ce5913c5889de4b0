// View binding of res/layout/loading_layout.xml, as the view-binding generator writes it.
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.viewbinding.ViewBinding;

public final class LoadingLayoutBinding implements ViewBinding {
    private final FrameLayout rootView;
    /**
     * loadingView is the root view itself, not a child of it.
     */
    public final FrameLayout loadingView;

    private LoadingLayoutBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.loadingView = rootView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static LoadingLayoutBinding bind(View rootView) {
        // The cast throws ClassCastException if the view passed in is not a FrameLayout.
        return new LoadingLayoutBinding((FrameLayout) rootView);
    }
}
