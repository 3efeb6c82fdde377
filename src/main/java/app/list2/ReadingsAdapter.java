/*
 * Binds Row records into RecyclerView items for measurement readings. Each item shows lower and
 * upper limits, the reading value, a shortened date, a description, a name and a pass or fail
 * icon. onCreateViewHolder inflates one row layout and caches its views in ReadingViewHolder, and
 * onBindViewHolder fills them from the Row at the given position.
 */
package app.list2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util2.Row;

import java.util.ArrayList;

public class ReadingsAdapter extends RecyclerView.Adapter<ReadingsAdapter.ReadingViewHolder> {



    public class ReadingViewHolder extends RecyclerView.ViewHolder {

        TextView readingDate,  description, name, lowerLimit, upperLimit, reading;
        ImageView passedIcon;

        public ReadingViewHolder(View itemView) {
            super(itemView);

            readingDate = (TextView) itemView.findViewById(R.id.readingDate_text);
            description = (TextView) itemView.findViewById(R.id.description_text);
            name = (TextView) itemView.findViewById(R.id.name_text);
            lowerLimit = (TextView) itemView.findViewById(R.id.lowerLimit_text);
            upperLimit = (TextView) itemView.findViewById(R.id.upperLimit_text);
            passedIcon = (ImageView) itemView.findViewById(R.id.status_image);
            reading = (TextView) itemView.findViewById(R.id.reading_text);
        }
    }
    /**
     * Raw list whose elements must be Row. It is kept as passed in, not copied, so changes to it
     * show only after the adapter is notified.
     */
    private ArrayList items;

    public ReadingsAdapter (ArrayList readingItems) {

        items = readingItems;
    }

    @Override
    public ReadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false, so the RecyclerView's layout
        // parameters apply and the RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_reading, parent, false);

        ReadingViewHolder viewHolder = new ReadingViewHolder(view);
        return viewHolder;



    }

    @Override
    public void onBindViewHolder(final ReadingViewHolder holder, int position) {

        Row row = (Row)items.get(position);
        String limitText =  row.getValue("LowerLimit");
        // Each field is cleared first so a recycled row never keeps the previous reading's value
        // when this one is missing or empty. Non-empty values are printed with two decimals in the
        // device locale, so 12.5 becomes 12.50. A non-number throws NumberFormatException out of
        // the bind.
        holder.lowerLimit.setText("");
        if (limitText != null && limitText.length() > 0) {
            limitText =  String.format("%.2f", (Double.parseDouble(limitText)));
            holder.lowerLimit.setText(limitText);
        }

        limitText = row.getValue("UpperLimit");
        holder.upperLimit.setText("");
        if (limitText != null && limitText.length() > 0) {
            limitText =  String.format("%.2f", (Double.parseDouble(limitText)));
            holder.upperLimit.setText(limitText);
        }

        limitText = row.getValue("Reading");
        holder.reading.setText("");
        if (limitText != null && limitText.length() > 0) {
            limitText =  String.format("%.2f", (Double.parseDouble(limitText)));
            holder.reading.setText(limitText);
        }

        try {

            String readingDate= row.getValue("ReadingDate");

            // Keeps the first ten characters and characters 11 to 15, joined by a space, dropping
            // the character at index 10 and everything from index 16 on. A null or shorter value
            // lands in the catch and leaves the date blank.
            String newDate = readingDate.substring(0, 10) + " " + readingDate.substring(11, 16);
            holder.readingDate.setText(newDate);
        } catch (Exception e) {
            e.printStackTrace();
            holder.readingDate.setText("");
        }

        holder.description.setText(row.getValue("Description"));
        holder.name.setText(row.getValue("Name"));

        // neutral icon until the pass/fail result is applied
        holder.passedIcon.setImageResource(R.drawable.ic_status_neutral);
        try {
            // Boolean.parseBoolean never throws and returns true only for the text true in any
            // letter case, so a null or any other value shows the red cross.
            if (Boolean.parseBoolean(row.getValue("Passed"))) {
                holder.passedIcon.setImageResource(R.drawable.ic_green_tick_48);
            } else {
                holder.passedIcon.setImageResource(R.drawable.ic_red_cross_48);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {

        return items.size();
    }


}
