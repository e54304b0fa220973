/*
 * Gives typed access to the five views of one question_answer_item_new row: the root and four text
 * views for the user name, date, question and action. The static inflate and bind methods go
 * through DataBindingUtil, which locates the views once, and the constructor casts and stores
 * them. With no layout variables, rebinding only sets and clears a dirty flag.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelvinia.srimadbhagavadgita.R;

/** Binding for layout question_answer_item_new (root tagged "layout/question_answer_item_new_0"). */
public class QuestionAnswerItemNewBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot 0 of the mapped array holds the root, so the four ids take slots 1 to 4.
        sViewsWithIds.put(R.id.tvUserName, 1);
        sViewsWithIds.put(R.id.tvDateTime, 2);
        sViewsWithIds.put(R.id.tvQuestion, 3);
        sViewsWithIds.put(R.id.tvAction, 4);
    }
    // views
    @NonNull
    public final LinearLayout root;
    @NonNull
    public final TextView tvAction;
    @NonNull
    public final TextView tvDateTime;
    @NonNull
    public final TextView tvQuestion;
    @NonNull
    public final TextView tvUserName;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public QuestionAnswerItemNewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 5 sizes the mapped array: the root plus the four ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private QuestionAnswerItemNewBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 declares no observed fields, so onFieldChange always reports no change.
        super(bindingComponent, root, 0);
        this.root = (LinearLayout) bindings[0];
        // Removes the layout marker tag from the root before setRootTag attaches this binding to
        // it.
        this.root.setTag(null);
        this.tvUserName = (TextView) bindings[1];
        this.tvDateTime = (TextView) bindings[2];
        this.tvQuestion = (TextView) bindings[3];
        this.tvAction = (TextView) bindings[4];
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Marks one pending rebind; requestRebind schedules executeBindings, which clears the
            // mark.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True between invalidateAll and the next executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No variables are declared, so every variable id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // No view holds a bound value, so clearing the flags is all a rebind does.
            mDirtyFlags = 0;
        }
        // batch finished
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    @NonNull
    public static QuestionAnswerItemNewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes the app-wide default component, which is null unless one was set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static QuestionAnswerItemNewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<QuestionAnswerItemNewBinding>inflate(inflater, R.layout.question_answer_item_new, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static QuestionAnswerItemNewBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static QuestionAnswerItemNewBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The layout id tells DataBindingUtil which layout this view should be the root of.
        return (QuestionAnswerItemNewBinding)bind(bindingComponent, view, R.layout.question_answer_item_new);
    }
}
