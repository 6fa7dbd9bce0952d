/*
 * Shows one address entry and reports the chosen Address to an AddressAdapter listener when the
 * row is clicked. The type icon is shown or removed once, at construction, from the enabled flag.
 * setAddress can be called again each time the row is reused for another address.
 */
package it.cnr.iit.smartmobility.ui.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.ui.adapter.AddressAdapter;

public class ChooseAddressViewHolder extends RecyclerView.ViewHolder {

    private Address address;
    public TextView descriptionTextView;

    /**
     * With enabled false the icon is set to GONE, so it takes no space in the layout. With enabled
     * true it is VISIBLE.
     */
    public ChooseAddressViewHolder(View itemView, boolean enabled, AddressAdapter.OnAddressSelectedListener listener) {
        super(itemView);

        ImageView addressTypeImageView = (ImageView) itemView.findViewById(R.id.address_type_icon);
        descriptionTextView = (TextView) itemView.findViewById(R.id.address_description);

        if (enabled) {
            addressTypeImageView.setVisibility(View.VISIBLE);
        } else  {
            addressTypeImageView.setVisibility(View.GONE);
        }


        itemView.setOnClickListener(new View.OnClickListener() {
            /**
             * Listener for the press on a list entry.
             */
            @Override
            public void onClick(View listEntryLayout) {
               // Reads the address field at click time, so it reports whatever setAddress stored
               // last, or null before the first call.
               listener.onSelect(address);
            }
        });

    }

    public void setAddress(Address address) {
        this.address = address;
        // The address must not be null, because its description is read right away.
        this.descriptionTextView.setText(this.address.description);
    }

}
