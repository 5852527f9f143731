/*
 * Array adapter for call dialog rows built on the platform's two-line list item. The number goes
 * on the first line and the address on the second. The second line is hidden when the address is
 * empty, so a number without an address takes a single-line row.
 */
package ua.com.quasano.yoo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ua.com.quasano.yoo.models.PhoneAddressModel;

// Rows of the call dialog: the phone number and, when known, its address
public class PhoneListAdapter extends ArrayAdapter<PhoneAddressModel> {

    public PhoneListAdapter(Context context, List<PhoneAddressModel> phones) {
        super(context, android.R.layout.simple_list_item_2, phones);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one, so the visibility below must be set on
        // every bind, not only on the hidden case.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        PhoneAddressModel item = getItem(position);
        TextView phone = (TextView) view.findViewById(android.R.id.text1);
        TextView address = (TextView) view.findViewById(android.R.id.text2);
        phone.setText(item.getPhone());
        address.setText(item.getAddress());
        // PhoneAddressModel turns a null address into "", so isEmpty() is safe here.
        address.setVisibility(item.getAddress().isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }
}
