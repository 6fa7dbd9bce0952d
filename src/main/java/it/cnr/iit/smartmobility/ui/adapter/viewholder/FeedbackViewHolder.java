/*
 * Shows a Feedback: its star score, its text, the author's full name and, in the full layout, the
 * author's picture. compact() inflates a smaller layout, adds it hidden to a given parent and
 * returns a holder for it, which callers reveal or hide with showCompactView and hideCompactView.
 * Both constructors pass no item listener, so clicks on these rows do nothing.
 */
package it.cnr.iit.smartmobility.ui.adapter.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Feedback;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.ui.view.FiveStarsView;

public class FeedbackViewHolder extends BaseViewHolder<Feedback>
{
    private FiveStarsView score;
    private TextView text;
    private TextView user;
    private CircleImageView image;

    /**
     * Always the root view, so showing or hiding it toggles the whole row.
     */
    private View compactView;
    private boolean isCompact;
    private Feedback feedback;
    private Context context;

    public FeedbackViewHolder(View root) {
        this(root, false);
    }

    /**
     * Private. Only compact() passes true, and the public constructor passes false.
     */
    private FeedbackViewHolder(View root, boolean isCompact) {
        super(root);
        compactView = root;
        this.isCompact = isCompact;
        this.context = root.getContext();
    }

    public static FeedbackViewHolder compact(ViewGroup parent) {
        // The view is inflated with attachToRoot false and then added to the parent explicitly.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_feedback_compact, parent, false);
        // Starts GONE, so the compact view takes no space until showCompactView is called.
        root.setVisibility(View.GONE);
        parent.addView(root);
        return new FeedbackViewHolder(root, true);
    }

    @Override
    protected void bindToViews(View root)
    {
        score = (FiveStarsView) root.findViewById(R.id.feedback_score);
        text = (TextView) root.findViewById(R.id.feedback_text);
        user = (TextView) root.findViewById(R.id.feedback_user);
        if (!isCompact) image = (CircleImageView) root.findViewById(R.id.feedback_user_image);
    }

    @Override
    public void populate(Feedback item) {
        this.feedback = item;
        // Math.floor drops the fraction, so a score of 3.7 shows 3 stars.
        score.setValue((int) Math.floor(item.score));
        this.text.setText(item.text);
        user.setText(item.from.fullName());
        // The picture is loaded only when isCompact is false.
        if(!isCompact) Tools.loadUserImageInView(context, item.from, image);
    }

    @Override
    protected Feedback getViewItem() {
        return feedback;
    }

    public void hideCompactView() {
        compactView.setVisibility(View.GONE);
    }

    public void showCompactView() {
        compactView.setVisibility(View.VISIBLE);
    }
}
