/*
 * Gives typed access to the six views of the new_update_view layout. A caller inflates or binds it
 * through the static methods; DataBindingUtil finds the views once by id, and the constructor
 * stores them in final fields. The layout declares no variables, so there is nothing to copy into
 * the views: the dirty flag only tracks whether a rebind is pending, and executeBindings just
 * clears it.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelvinia.srimadbhagavadgita.R;

/** Binding for layout new_update_view (root tagged "layout/new_update_view_0"). */
public class NewUpdateViewBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each view id maps to its slot in the array that mapBindings fills; slot 0 is the root,
        // so the ids take slots 1 to 5.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ivStatus, 1);
        sViewsWithIds.put(R.id.progressBar, 2);
        sViewsWithIds.put(R.id.tvTitle, 3);
        sViewsWithIds.put(R.id.tvMessage, 4);
        sViewsWithIds.put(R.id.tvAction, 5);
    }
    // views
    @NonNull
    public final RelativeLayout bannerLayout;
    @NonNull
    public final ImageView ivStatus;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView tvAction;
    @NonNull
    public final TextView tvMessage;
    @NonNull
    public final TextView tvTitle;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public NewUpdateViewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 6 sizes that array: the root in slot 0 plus the five mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private NewUpdateViewBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means the layout observes no fields, which is why onFieldChange has nothing to
        // report.
        super(bindingComponent, root, 0);
        this.bannerLayout = (RelativeLayout) bindings[0];
        // Clears the root's tag, which carried the layout marker used to choose this binding
        // class, before setRootTag stores the binding on the root.
        this.bannerLayout.setTag(null);
        this.ivStatus = (ImageView) bindings[1];
        this.progressBar = (ProgressBar) bindings[2];
        this.tvTitle = (TextView) bindings[3];
        this.tvMessage = (TextView) bindings[4];
        this.tvAction = (TextView) bindings[5];
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Sets the single dirty bit; requestRebind then schedules executeBindings, which
            // clears it.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Non-zero means invalidateAll has run since the last executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // The layout has no variables, so every variable id is rejected.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is written to the views; clearing the flags is the whole rebind.
            mDirtyFlags = 0;
        }
        // batch finished
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    @NonNull
    public static NewUpdateViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default component, which is null when none was set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static NewUpdateViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<NewUpdateViewBinding>inflate(inflater, R.layout.new_update_view, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static NewUpdateViewBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static NewUpdateViewBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The layout id tells DataBindingUtil which layout the view is expected to be the root of.
        return (NewUpdateViewBinding)bind(bindingComponent, view, R.layout.new_update_view);
    }
}
