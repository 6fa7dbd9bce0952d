/*
 * Shows a list of Address items in a RecyclerView, giving each row a ChooseAddressViewHolder that
 * is told whether the row is a history entry and that receives the selection listener.
 * getItemViewType maps each address's isHistory flag to one of two type codes, and
 * onCreateViewHolder turns that code back into a boolean, so the two methods must agree on the
 * constants. The list is held by reference: addAddress appends to it, while setAddressList swaps
 * in a new list and redraws everything.
 */
package it.cnr.iit.smartmobility.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.ChooseAddressViewHolder;

import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<ChooseAddressViewHolder> {

    public final static int ADDRESS_TYPE_HISTORY = 1000;
    public final static int ADDRESS_TYPE_AUTOCOMPLETE = 1001;
    private List<Address> addressList;
    private OnAddressSelectedListener listener;

    public AddressAdapter(List<Address> addressList, OnAddressSelectedListener listener) {
        this.addressList = addressList;
        this.listener = listener;
    }


    @Override

    public ChooseAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_address, parent, false);
        boolean isHistory = ADDRESS_TYPE_HISTORY == viewType;
        return new ChooseAddressViewHolder(view, isHistory, listener);
    }

    @Override
    public void onBindViewHolder(ChooseAddressViewHolder holder, int position) {
        Address address = addressList.get(position);
        holder.setAddress(address);
    }

    @Override
    public int getItemCount() {
        return addressList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return addressList.get(position).isHistory ? ADDRESS_TYPE_HISTORY : ADDRESS_TYPE_AUTOCOMPLETE;
    }

    public void addAddress(Address address) {
        addressList.add(address);
        // After the append the new item sits at size - 1, so that index is the one announced;
        // adding to a three-item list reports position 3.
        notifyItemInserted(addressList.size() - 1);
    }

    public void setAddressList(List<? extends Address> addresses) {
        // The caller's list object itself is kept, so later addAddress calls append to that same
        // list.
        addressList = (List<Address>) addresses;
        notifyDataSetChanged();
    }

    public interface OnAddressSelectedListener {
        void onSelect(Address address);
    }
}
