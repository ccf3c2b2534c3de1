/*
 * Builds a fresh row for each position, choosing the layout by isSection(): headers show
 * SectionItem titles and every other row shows the title of a HelpItem or VenueProfileItem.
 * convertView is ignored, so no row view is reused.
 */
package ch.ixvevan.listview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ixvevan.ixvevan.R;

import java.util.ArrayList;

/**
 * Renders SectionItem headers and titled rows: HelpItem rows of the help screen and
 * VenueProfileItem rows of the venue profile.
 */
public class HelpItemAdapter extends ArrayAdapter<ILItem> {
    private LayoutInflater inflater;
    private ArrayList<ILItem> items;

    public HelpItemAdapter(Context context, ArrayList<ILItem> objects) {
        // Resource 0 is passed because getView inflates its own layouts.
        super(context, 0, objects);
        // The caller's list is kept as it is, so rows the caller adds or removes appear after
        // notifyDataSetChanged.
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        final ILItem i = items.get(position);
        if (i.isSection()) {
            // Inflated with a null parent, so a new view is built on every call.
            v = inflater.inflate(R.layout.list_item_section, null);
            // Header rows respond to neither clicks nor long clicks.
            v.setOnClickListener(null);
            v.setOnLongClickListener(null);
            v.setLongClickable(false);
            ((TextView) v.findViewById(R.id.list_item_section_text)).setText(((SectionItem) i).getTitle());
        } else {
            v = inflater.inflate(R.layout.list_item_help, null);
            final TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
            // Any non-section row that is not a HelpItem is cast to VenueProfileItem; another
            // ILItem type would throw ClassCastException.
            if (i instanceof HelpItem)
                title.setText(((HelpItem) i).title);
            else
                title.setText(((VenueProfileItem) i).title);
        }
        return v;
    }
}
