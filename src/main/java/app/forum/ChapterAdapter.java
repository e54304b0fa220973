/*
 * Shows the chapters held in the activity's storage as RecyclerView rows and opens a chapter's
 * content when its row is tapped. The tab type given at construction decides two things: the
 * styling each view holder applies once when created, and which click handler bindChapter
 * attaches. For ALL_CHAPTERS a saved reading mode picks brief HTML or PDF; with no saved mode a
 * two-button dialog asks and can save the choice. ALL_SLOKA opens a PDF or sloka HTML, and
 * ALL_AUDIO opens a PDF or the audio player. The chapter list is read from storage on each call
 * rather than copied into the adapter.
 */
package app.forum;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagavadgita.R;

public class ChapterAdapter extends RecyclerView.Adapter {
    /**
     * The activity supplies storage, soundPrefs and the openChapter and openAudioPlayer methods.
     * chapterType is matched case-insensitively against SectionTab names, and a value matching
     * none of the three tabs gets default styling and no click handler.
     */
    BaseActivity activity = null;
    String chapterType = null;
    /**
     * Each size is scaled once per adapter and used as a pixel value: paddings go to setPadding
     * and text sizes to setTextSize with COMPLEX_UNIT_PX, so no further density conversion is
     * applied.
     */
    private final int paddingStart = DialogUtils.scaleWidth(8);
    private final int iconSize = DialogUtils.scaleWidth(28);
    private final int gapS = DialogUtils.scaleHeight(3);
    private final int gapM = DialogUtils.scaleHeight(4);
    private final int gapL = DialogUtils.scaleHeight(6);
    private final float textSizeS = DialogUtils.scaleWidthFloat(9);
    private final float textSizeM = DialogUtils.scaleWidthFloat(10);
    private final float textSizeL = DialogUtils.scaleWidthFloat(14);
    private final float textSizeXL = DialogUtils.scaleWidthFloat(16);

    public ChapterAdapter(BaseActivity activity, String chapterType) {
        this.activity = activity;
        this.chapterType = chapterType;
    }

    @Override
    public int getItemCount() {
        // Returns 0 when storage or its chapter list is null, or when reading them throws, after
        // reporting the error.
        try {
            if (activity.storage != null && activity.storage.getChapters() != null) {
                return activity.storage.getChapters().size();
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the hash code of the chapter's id string; a null list or null entry falls
        // back to the default id.
        if (activity.storage.getChapters() != null &&
                activity.storage.getChapters().get(position) != null) {
            return activity.storage.getChapters().get(position).getId().hashCode();
        }
        return super.getItemId(position);
    }

    /**
     * Fills a row from the chapter at the holder's current adapter position; pos is not read. The
     * chapter is captured as a final local, so each click handler works on the chapter bound here.
     */
    public void bindChapter(ChapterViewHolder holder, int pos) {
        try {
            final ChapterInfo chapter = activity.storage.getChapters().get(holder.getAdapterPosition());
            holder.chapterNumber.setText(chapter.getNumber());
            holder.chapterName.setText(chapter.getName());
            holder.chapterSubtitle.setText(chapter.getSubtitle());

            // The listener is set again on each bind, replacing the one left from the holder's
            // previous chapter.
            if (chapterType.equalsIgnoreCase(ActivityConstants.SectionTab.ALL_CHAPTERS.name())) {
                holder.innerContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A remembered reading mode skips the selection dialog
                            if (activity.soundPrefs.getSavedTransType() != null) {
                                // Only a saved ENTIRE opens the whole PDF; any other saved value
                                // is treated as brief.
                                if (activity.soundPrefs.getSavedTransType().equalsIgnoreCase(ActivityConstants.ReadingMode.ENTIRE.name())) {
                                    DialogUtils.logAnalyticsEvent("Chapter List", chapter.getId() + " Pdf Saved");
                                    activity.openChapter(chapter.getId() + ".pdf");
                                } else {
                                    DialogUtils.logAnalyticsEvent("Chapter List", chapter.getId() + " Brief Saved");
                                    // The last row opens its PDF even in brief mode, using the
                                    // position at click time: with five chapters, position 4 opens
                                    // "<id>.pdf" while positions 0 to 3 open "<id>_brief.html".
                                    if (holder.getAdapterPosition() == activity.storage.getChapters().size() - 1) {
                                        activity.openChapter(chapter.getId() + ".pdf");
                                    } else {
                                        activity.openChapter(chapter.getId() + "_brief.html");
                                    }
                                }
                            } else {
                                // With no saved mode, a dialog is built whose left button means
                                // brief and right button means entire. The checked flag passed by
                                // DialogButton decides whether the choice is saved, so that later
                                // taps skip the dialog.
                                DialogButton leftButton = new DialogButton(activity.getString(R.string.brief), new DialogButton.ButtonClickListener() {
                                    @Override
                                    public void onClick(boolean checked) {
                                        DialogUtils.logAnalyticsEvent("Chapter List", chapter.getId() + " Brief");
                                        activity.soundPrefs.playSound(ActivityConstants.alertSoundRes);
                                        if (checked) {
                                            activity.soundPrefs.setSavedTransType(ActivityConstants.ReadingMode.BRIEF.name());
                                        }
                                        // showLoading is skipped once the activity is finishing,
                                        // but openChapter is still called.
                                        if (!activity.isFinishing()) {
                                            activity.showLoading();
                                        }
                                        // Same last-row rule as the saved-mode path: the final row
                                        // gets the PDF instead of the brief HTML.
                                        if (holder.getAdapterPosition() == activity.storage.getChapters().size() - 1) {
                                            activity.openChapter(chapter.getId() + ".pdf");
                                        } else {
                                            activity.openChapter(chapter.getId() + "_brief.html");
                                        }
                                    }
                                });
                                // Entire opens the PDF for every row, the last one included.
                                DialogButton rightButton = new DialogButton(activity.getString(R.string.entirely), new DialogButton.ButtonClickListener() {
                                    @Override
                                    public void onClick(boolean checked) {
                                        DialogUtils.logAnalyticsEvent("Chapter List", chapter.getId() + " Pdf");
                                        activity.soundPrefs.playSound(ActivityConstants.alertSoundRes);
                                        if (checked) {
                                            activity.soundPrefs.setSavedTransType(ActivityConstants.ReadingMode.ENTIRE.name());
                                        }
                                        if (!activity.isFinishing()) {
                                            activity.showLoading();
                                        }
                                        activity.openChapter(chapter.getId() + ".pdf");
                                    }
                                });
                                // A new dialog is built on each tap while no mode is saved, using
                                // the chapter captured at bind time.
                                MessageDialog dialog = new MessageDialog(activity,
                                        activity.getString(R.string.select_translation_type),
                                        activity.getString(R.string.select_trans_type_desc),
                                        R.drawable.iv_chakra, leftButton, rightButton);
                                // showPlayLater() is called before show() so the dialog is prepared before
                                // it appears.
                                dialog.showPlayLater();
                                if (!activity.isFinishing()) {
                                    dialog.show();
                                }
                            }
                        } catch (Exception e) {
                            DialogUtils.reportError(e);
                        }
                    }
                });
            } else if (chapterType.equalsIgnoreCase(ActivityConstants.SectionTab.ALL_SLOKA.name())) {
                holder.innerContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            DialogUtils.logAnalyticsEvent("Chapter List", chapter.getId() + " Sloka");
                            // The first and last rows open a PDF without a network check, and the
                            // rest need a connection. With five chapters, positions 0 and 4 open
                            // "<id>.pdf". Positions 1 to 3 open "<id>_sloka.html" when online and
                            // show the network error dialog when offline.
                            if (holder.getAdapterPosition() == activity.storage.getChapters().size() - 1) {
                                activity.openChapter(chapter.getId() + ".pdf");
                            } else if (holder.getAdapterPosition() == 0) {
                                activity.openChapter(chapter.getId() + ".pdf");
                            } else if (DialogUtils.isNetworkConnected(activity)) {
                                if (!activity.isFinishing()) {
                                    activity.showLoading();
                                }
                                activity.openChapter(chapter.getId() + "_sloka.html");
                            } else {
                                DialogUtils.showNetworkErrorDialog(activity);
                            }
                        } catch (Exception e) {
                            DialogUtils.reportError(e);
                        }
                    }
                });
            } else if (chapterType.equalsIgnoreCase(ActivityConstants.SectionTab.ALL_AUDIO.name())) {
                holder.innerContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            DialogUtils.logAnalyticsEvent("Chapter List", chapter.getId() + " audio");
                            // The first row opens a PDF. The other rows need a connection and pass
                            // the chapter id to openAudioPlayer.
                            if (holder.getAdapterPosition() == 0) {
                                activity.openChapter(chapter.getId() + ".pdf");
                            } else if (DialogUtils.isNetworkConnected(activity)) {
                                if (!activity.isFinishing()) {
                                    activity.showLoading();
                                }
                                // Loading is shown before the player opens unless the activity is
                                // finishing; the player still opens either way.
                                activity.openAudioPlayer(chapter.getId());
                            } else {
                                DialogUtils.showNetworkErrorDialog(activity);
                            }
                        } catch (Exception e) {
                            DialogUtils.reportError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // A failure anywhere in binding is reported and leaves the row only as far as it got,
            // possibly still holding the previous chapter's listener.
            DialogUtils.reportError(e);
        }
    }

    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it, since RecyclerView attaches rows itself; the
        // holder constructor then applies all fixed styling.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_list_item, parent, false);
        return new ChapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns ChapterViewHolder.
        bindChapter((ChapterViewHolder) holder, position);
    }

    /**
     * An inner class, so it can read the adapter's sizes, activity and chapterType. Because
     * chapterType is fixed per adapter, styling is done once here rather than on every bind.
     */
    public class ChapterViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout innerContainer;
        public ImageView chapterIcon;
        public ImageView favIcon;
        public TextView chapterNumber;
        public TextView chapterName;
        public TextView chapterSubtitle;

        public ChapterViewHolder(View itemView) {
            super(itemView);
            // The layout must contain these ids with these view types, or the casts and later
            // calls fail.
            innerContainer = (RelativeLayout) itemView.findViewById(R.id.rlInnnerContainer);

            chapterIcon = (ImageView) itemView.findViewById(R.id.iv_chapter_icon);
            favIcon = (ImageView) itemView.findViewById(R.id.iv_fav_icon);

            chapterNumber = (TextView) itemView.findViewById(R.id.tv_chap_no);
            chapterName = (TextView) itemView.findViewById(R.id.tv_chapter_name);
            chapterSubtitle = (TextView) itemView.findViewById(R.id.tv_chapter_subtitl);

            chapterName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeL);
            // The typeface comes from storage, so storage and its typeface holder must be set
            // before any holder is created.
            chapterName.setTypeface(activity.storage.getTypefaceHolder().typeface);

            chapterSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeM);
            chapterSubtitle.setTextColor(activity.getColor(R.color.splashTextColor));

            chapterNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXL);
            innerContainer.setPadding(paddingStart, gapS, 0, gapS);

            // ALL_SLOKA gives a small dark number with bottom padding and an open-book icon.
            // ALL_AUDIO gives a small gold number with end padding and a play icon. Any other tab
            // keeps the layout's icon image with a medium dark number. All three branches size the
            // icon to an iconSize square.
            if (chapterType.equalsIgnoreCase(ActivityConstants.SectionTab.ALL_SLOKA.name())) {
                chapterNumber.setTextColor(activity.getColor(R.color.colorPrimaryDark));
                chapterNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeS);
                chapterNumber.setPadding(0, 0, 0, gapS);

                chapterIcon.getLayoutParams().height = iconSize;
                chapterIcon.getLayoutParams().width = iconSize;
                chapterIcon.setImageResource(R.drawable.open_book);
            } else if (chapterType.equalsIgnoreCase(ActivityConstants.SectionTab.ALL_AUDIO.name())) {
                chapterIcon.getLayoutParams().height = iconSize;
                chapterIcon.getLayoutParams().width = iconSize;
                chapterIcon.setImageResource(R.drawable.ic_play);

                chapterNumber.setTextColor(activity.getColor(R.color.yellow_gold));
                chapterNumber.setPadding(0, 0, gapL, 0);
                chapterNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeS);
            } else {
                chapterIcon.getLayoutParams().height = iconSize;
                chapterIcon.getLayoutParams().width = iconSize;

                chapterNumber.setPadding(0, 0, 0, gapM);
                chapterNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeM);
                chapterNumber.setTextColor(activity.getColor(R.color.colorPrimaryDark));
            }
        }
    }
}
