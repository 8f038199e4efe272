// A small stand-in for the data binding library's ViewDataBinding, written for this project:
// a binding holds its root view.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
