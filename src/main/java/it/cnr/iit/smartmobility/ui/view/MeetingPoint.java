/*
 * Compound view that inflates the meeting-point layout into itself and exposes its address, time
 * and passenger image views as public fields for callers to fill in.
 */
package it.cnr.iit.smartmobility.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import it.cnr.iit.smartmobility.R;

public class MeetingPoint extends RelativeLayout {

    public TextView address;
    public TextView time;
    public CircleImageView passengerImage;

    public MeetingPoint(Context context) {
        super(context);
        this.createView(context);
    }

    public MeetingPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.createView(context);
    }

    private void createView(Context context) {
        // With attachToRoot true, the inflated children are added to this layout. The lookups
        // below search those children, so the three fields are set once construction finishes.
        View v = LayoutInflater.from(context).inflate(R.layout.include_meeting_point, this, true);

        this.address = (TextView) v.findViewById(R.id.meeting_point);
        this.time = (TextView) v.findViewById(R.id.meeting_time);
        this.passengerImage = (CircleImageView) v.findViewById(R.id.meeting_passenger_image);
    }
}
