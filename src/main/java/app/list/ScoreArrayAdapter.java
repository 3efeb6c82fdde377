/*
 * Lists score groups, choosing each row's style from its IsQuestionnaire value. 0 is a plain row
 * with score, max score and percent. 1 is a bold heading with no scores. 2 is a bold sub-heading
 * with scores. Rows are reused through a view holder kept in the view's tag.
 */
package app.list;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvevel.sqm.R;

import java.util.ArrayList;

import app.util2.Logger;
import app.util2.Row;

public class ScoreArrayAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    public ArrayList items;

    public static class ScoreViewHolder {
        public TextView groupNameView;
        public TextView maxScoreView;
        public TextView percentView;
        public TextView scoreView;
    }

    public ScoreArrayAdapter(Activity activity, ArrayList items) {
        Logger.log("ScoreArrayAdapter ScoreArrayAdapter");
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
    }

    public final Row getItem(int position) {
        return (Row) this.items.get(position);
    }

    public final long getItemId(int position) {
        return (long) position;
    }

    public final int getCount() {
        return this.items.size();
    }

    public View getView(int position, View convertView, ViewGroup arg2) {
        ScoreViewHolder holder;
        View view;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_score, null, true);
            holder = new ScoreViewHolder();
            holder.groupNameView = (TextView) convertView.findViewById(R.id.group_name);
            holder.scoreView = (TextView) convertView.findViewById(R.id.score_score);
            holder.maxScoreView = (TextView) convertView.findViewById(R.id.score_maxscore);
            holder.percentView = (TextView) convertView.findViewById(R.id.score_percent);
            view = convertView;
            convertView.setTag(holder);
        } else {
            view = convertView;
            holder = (ScoreViewHolder) convertView.getTag();
        }
        // Every styled property is reset on each bind, because a recycled view may have been a
        // heading or scored row before.
        holder.scoreView.setVisibility(View.GONE);
        holder.maxScoreView.setVisibility(View.GONE);
        holder.percentView.setVisibility(View.GONE);
        Row row = (Row) this.items.get(position);
        // A value that is not an integer throws NumberFormatException and stops the bind.
        int isQuestionnaire = Integer.parseInt(row.getValue("IsQuestionnaire"));
        String groupName = row.getValue("GroupName");
        holder.groupNameView.setText(groupName);
        holder.groupNameView.setTypeface(null, Typeface.NORMAL);
        convertView.setBackgroundResource(R.drawable.surface_one_gradient_portrait);
        // Values other than 0, 1 or 2 keep the defaults: scores hidden, normal typeface, portrait
        // background.
        switch (isQuestionnaire) {
            case 0:
                holder.scoreView.setVisibility(View.VISIBLE);
                holder.maxScoreView.setVisibility(View.VISIBLE);
                holder.percentView.setVisibility(View.VISIBLE);
                holder.scoreView.setText(row.getValue("GScore"));
                holder.maxScoreView.setText(row.getValue("MaxScore"));
                // Only plain rows add the percent sign, e.g. GPercent "75" shows as "75%".
                holder.percentView.setText(new StringBuilder(String.valueOf(row.getValue("GPercent"))).append("%").toString());
                break;
            case 1:
                holder.groupNameView.setTypeface(null, Typeface.BOLD);
                convertView.setBackgroundResource(R.drawable.surface_one_gradient_heading);
                break;
            case 2:
                holder.scoreView.setVisibility(View.VISIBLE);
                holder.maxScoreView.setVisibility(View.VISIBLE);
                holder.percentView.setVisibility(View.VISIBLE);
                holder.scoreView.setText(row.getValue("GScore"));
                holder.maxScoreView.setText(row.getValue("MaxScore"));
                // Sub-headings show GPercent as stored, e.g. "75" without a sign.
                holder.percentView.setText(row.getValue("GPercent"));
                holder.groupNameView.setTypeface(null, Typeface.BOLD);
                convertView.setBackgroundResource(R.drawable.surface_one_gradient_sub_heading);
                break;
        }
        return view;
    }
}
