/*
 * Binds a list of answers to RecyclerView rows. Each AnswerViewHolder is styled and given its
 * expand toggle once, when it is created. bindAnswer then fills the row, resets it to collapsed,
 * and shows a delete control only for the signed-in user's own answers. The adapter stores the
 * caller's list itself, so both sides see the same contents. removeAnswer edits that list and
 * rebinds the rows that follow.
 */
package app.forum;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.model.AnswersInfo;
import com.pelvinia.model.QuestionInfo;
import com.pelvinia.part.ExpandableTextView;
import com.pelvinia.srimadbhagavadgita.R;

import java.util.ArrayList;

public class AnswersAdapter extends RecyclerView.Adapter {
    final BaseActivity activity;
    private final ArrayList answers;

    /**
     * These pixel sizes are computed once per adapter from DialogUtils' width scaling.
     * AnswerViewHolder is an inner class, so every holder's constructor can read them.
     */
    public final int dateBottomPaddingPx = DialogUtils.scaleWidth(1);
    public final int buttonTopPaddingPx = DialogUtils.scaleWidth(2);
    public final int smallGapPx = DialogUtils.scaleWidth(3);
    public final int containerPaddingPx = DialogUtils.scaleWidth(4);
    public final int buttonPaddingPx = DialogUtils.scaleWidth(6);
    public final float dateTextSize = DialogUtils.scaleWidthFloat(7);
    public final float answerTextSize = DialogUtils.scaleWidthFloat(9);
    public final float nameTextSize = DialogUtils.scaleWidthFloat(10);

    public AnswersAdapter(BaseActivity activity, ArrayList<AnswersInfo> answer) {
        this.activity = activity;
        this.answers = answer;
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's params resolve against it.
        return new AnswerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.answer_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindAnswer((AnswerViewHolder) viewHolder, i);
    }

    public void bindAnswer(AnswerViewHolder holder, int i) {
        // The position comes from the holder, not from i. If the holder has no adapter position,
        // -1 is returned, get throws, and the catch reports it while the row keeps its old
        // contents.
        final int position = holder.getAdapterPosition();
        try {
            final AnswersInfo answer = (AnswersInfo) answers.get(position);
            if (answer != null) {
                holder.answerTextView.setText(answer.getAnswerText());
                // A recycled holder may have been expanded for another row, so each row starts
                // collapsed.
                holder.answerTextView.collapse();
                holder.expandButton.setImageResource(R.drawable.expand);
                holder.dateTimeView.setText(answer.getAnsweredDateTime());
                holder.userNameView.setText(answer.getAnsweredUser());
                // A fresh listener on each bind makes a recycled row open the popup for its
                // current answer; the tap does nothing while offline.
                holder.userNameView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (DialogUtils.isNetworkConnected(activity)) {
                            UserPopupHelper.showUserDetails(activity, new QuestionInfo(answer.getAnsweredUserId(), answer.getAnsweredUser()));
                        }
                    }
                });

                // Only the author of an answer may delete it
                if (answer.getAnsweredUserId().equalsIgnoreCase(ActivityConstants.userEmail)) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    // The listener keeps this bind's position; later rows get updated positions
                    // when removeAnswer's range notification rebinds them.
                    holder.deleteButton.setOnClickListener(new AnswerDeleteClickListener(this, answer, position));
                } else {
                    // The else branch matters because a recycled holder may still show a previous
                    // author's button; GONE also frees its space.
                    holder.deleteButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any failure while binding, such as a null user id, is reported and swallowed so one
            // bad row does not stop the list.
            DialogUtils.reportError(e);
        }
    }

    public void removeAnswer(final int position) {
        // Posted to the UI thread so callers on background callbacks can use it, since
        // RecyclerView notifications belong on the main thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    answers.remove(position);
                    notifyItemRemoved(position);
                    // Later rows shift down and are rebound to refresh position-dependent
                    // listeners. For example, with 5 answers, removing position 1 leaves 4 and
                    // marks 3 rows (4 - 1) from position 1 as changed.
                    notifyItemRangeChanged(position, answers.size() - position);
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        if (this.answers != null) {
            return this.answers.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int i) {
        if (this.answers != null) {
            // Ids come from the hash of the answer's id string, so they follow the answer rather
            // than its slot; with no list it falls back to the default id.
            return ((AnswersInfo) this.answers.get(i)).getAnswerId().hashCode();
        }
        return super.getItemId(i);
    }

    public class AnswerViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout containerLayout;
        TextView deleteButton;
        ImageView expandButton;
        TextView userNameView;
        TextView dateTimeView;
        ExpandableTextView answerTextView;

        public AnswerViewHolder(View view) {
            super(view);
            this.containerLayout = view.findViewById(R.id.rlAnswerContainer1);
            this.deleteButton = view.findViewById(R.id.tvAnswersBtn);
            this.expandButton = view.findViewById(R.id.ivExpandBtn);
            this.userNameView = view.findViewById(R.id.tvUserNameA1);
            this.dateTimeView = view.findViewById(R.id.tvPostDateTimeA1);
            this.answerTextView = view.findViewById(R.id.tvQuestionTxtA1);

            containerLayout.setPadding(containerPaddingPx, containerPaddingPx, containerPaddingPx, 0);
            userNameView.setPadding(0, 0, smallGapPx, 0);
            userNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
            dateTimeView.setPadding(0, smallGapPx, 0, dateBottomPaddingPx);
            dateTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextSize);
            answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, answerTextSize);
            deleteButton.setPadding(buttonPaddingPx, buttonTopPaddingPx, buttonPaddingPx, smallGapPx);

            // One listener serves both the text and the icon. It reads the expanded state from the
            // text view, so it agrees with the collapse done in bindAnswer.
            View.OnClickListener expandListener = new View.OnClickListener() {
                public void onClick(View view) {
                    if (AnswerViewHolder.this.answerTextView.isExpanded()) {
                        AnswerViewHolder.this.answerTextView.collapse();
                        AnswerViewHolder.this.expandButton.setImageResource(R.drawable.expand);
                    } else {
                        AnswerViewHolder.this.expandButton.setImageResource(R.drawable.collups);
                        AnswerViewHolder.this.answerTextView.expand();
                    }
                }
            };
            this.answerTextView.setOnClickListener(expandListener);
            this.expandButton.setOnClickListener(expandListener);
        }
    }
}
