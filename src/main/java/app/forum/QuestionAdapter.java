/*
 * Shows forum questions as RecyclerView rows from the adapter's own list. The list is filled in
 * the constructor and afterwards changed only by replaceItems and removeItem, which both post
 * their work to the UI thread. Each row shows the date, the asker's name and the question text.
 * Tapping the row or its action stores the question as selected and opens its answers, while
 * tapping the name shows user details when online. On MyProfileActivity, a question whose asker id
 * equals ActivityConstants.userEmail, ignoring case, gets a red DELETE action handled by
 * DeleteClickListener instead.
 */
package app.forum;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.model.QuestionInfo;
import com.pelvinia.srimadbhagavadgita.R;
import com.pelvinia.srimadbhagvadgita.MyProfileActivity;
import databinding.QuestionAnswerItemNewBinding;

import java.util.ArrayList;

public class QuestionAdapter extends RecyclerView.Adapter {
    final BaseActivity activity;
    /**
     * Raw list of QuestionInfo owned by the adapter. The constructor copies the caller's entries
     * into it, so later changes to the caller's list are not seen here, and a null list starts it
     * empty.
     */
    private final ArrayList questions = new ArrayList<>();

    /**
     * Public pixel sizes, scaled once per adapter and applied by each view holder when it is
     * created.
     */
    public final int gapXs = DialogUtils.scaleWidth(1);
    public final int gapS = DialogUtils.scaleWidth(2);
    public final int gapM = DialogUtils.scaleWidth(3);
    public final int gapL = DialogUtils.scaleWidth(4);
    public final int gapXl = DialogUtils.scaleWidth(6);

    public final float textSizeS = DialogUtils.scaleWidthFloat(7);
    public final float textSizeM = DialogUtils.scaleWidthFloat(9);
    public final float textSizeL = DialogUtils.scaleWidthFloat(10);

    public QuestionAdapter(BaseActivity activity, ArrayList<QuestionInfo> questions) {
        this.activity = activity;
        if (questions != null) {
            this.questions.addAll(questions);
        }
    }

    public void bindItem(QuestionViewHolder holder, int pos) {
        try {
            // The question at the holder's current position is captured for the listeners; a null
            // entry leaves the row's views and listeners untouched.
            final QuestionInfo question = (QuestionInfo) questions.get(holder.getAdapterPosition());
            if (question != null) {
                holder.binding.tvDateTime.setText(question.getQstnAskingDateTime());
                // The name is shown as stored; an empty one leaves the name blank.
                holder.binding.tvUserName.setText(question.getQstnAskedUserName());
                // Line breaks become spaces, so "Why\nnow?" shows as "Why now?".
                holder.binding.tvQuestion.setText(question.getQuestionTxt().replace("\n", " "));

                holder.binding.tvUserName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.logAnalyticsEvent("Forum Fragment", "User Profile Dialog View");
                        // Offline, the tap is only logged.
                        if (DialogUtils.isNetworkConnected(activity)) {
                            UserPopupHelper.showUserDetails(activity, question);
                        }
                    }
                });

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The question bound to this row is used, because while the list is
                        // rebuilt the row has no adapter position.
                        activity.storage.setSelectedQuestion(question);
                        activity.openAllAnswers();
                    }
                };
                // The same listener serves the whole row and, for rows the user does not own, the
                // action text.
                holder.itemView.setOnClickListener(listener);
                // On the profile screen the author of a question may delete it
                if (activity instanceof MyProfileActivity &&
                        ActivityConstants.userEmail != null &&
                        ActivityConstants.userEmail.equalsIgnoreCase(question.getQstnAskedUserId())) {
                    holder.binding.tvAction.setText("DELETE");
                    holder.binding.tvAction.setTextColor(Color.RED);
                    holder.binding.tvAction.setOnClickListener(new DeleteClickListener(this, question, holder));
                } else {
                    // Both branches set text, colour and listener because a recycled holder may
                    // have shown the owner's DELETE state before.
                    holder.binding.tvAction.setTextColor(holder.itemView.getContext().getColor(R.color.colorPrimaryDark));
                    holder.binding.tvAction.setText("View Answers");
                    holder.binding.tvAction.setOnClickListener(listener);
                }
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    @NonNull
    @Override
    public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        QuestionAnswerItemNewBinding binding = QuestionAnswerItemNewBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new QuestionViewHolder(binding);
    }

    public void removeItem(int position) {
        // Runs on the UI thread with the position captured at call time. notifyItemRangeChanged
        // rebinds the rows that moved up: removing position 2 of 5 leaves 4 items and rebinds
        // positions 2 and 3. A position out of range throws and is only reported.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    questions.remove(position);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, questions.size() - position);
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }
    @Override
    public long getItemId(int position) {
        // Same id scheme as the chapter list: the hash code of the question id, or the default id
        // for a null entry.
        if (questions.get(position) != null) {
            return ((QuestionInfo) questions.get(position)).getQuestionId().hashCode();
        }
        return super.getItemId(position);
    }
    // Replaces the list and always refreshes the view on the UI thread
    public void replaceItems(ArrayList items) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The list is cleared even when items is null, leaving it empty.
                    questions.clear();
                    if (items != null) {
                        questions.addAll(items);
                    }
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                } finally {
                    // notifyDataSetChanged is in finally, so the view is told even if copying
                    // fails. Because this already runs on the UI thread, the inner runOnUiThread
                    // executes at once.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                DialogUtils.reportError(e);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns QuestionViewHolder.
        bindItem((QuestionViewHolder) holder, position);
    }

    /**
     * Holds the generated view binding and styles its root and child views once, rather than on
     * each bind.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {

        private final QuestionAnswerItemNewBinding binding;

        public QuestionViewHolder(@NonNull QuestionAnswerItemNewBinding binding) {
            super(binding.getRoot());
            this.binding = binding;

            // All paddings and text sizes here use the adapter's scaled pixel values.
            binding.root.setPadding(gapL, gapL, gapL, gapL);

            binding.tvUserName.setPadding(0, 0, gapM, 0);
            binding.tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeL);

            binding.tvDateTime.setPadding(0, gapM, 0, gapXs);
            binding.tvDateTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeS);

            binding.tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeM);

            binding.tvAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeS);
            binding.tvAction.setPadding(gapXl, gapS, gapXl, gapM);
        }
    }
}
