/*
 * Opens a row's options popup anchored to its menu button. It passes itself to MenuItemListener so
 * the menu handlers can reach the row's Folder, the adapter and its activity.
 */
package app.util2;

import android.util.Log;
import android.view.View;
import android.widget.PopupMenu;

class PopupClickListener implements View.OnClickListener {

    final GroupArrayAdapter.ViewHolder holder;
    final GroupArrayAdapter adapter;
    final Folder folder;

    PopupClickListener(GroupArrayAdapter adapter, Folder f, GroupArrayAdapter.ViewHolder holder){
        this.adapter = adapter;
        this.folder = f;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        Log.v("ZalvevelSQM", "Clicked on "+folder.name);

        PopupMenu popup = new PopupMenu(adapter.activity, holder.menuButton);
        popup.getMenuInflater().inflate(R.menu.group_options_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new MenuItemListener(this));
        popup.show();
    }
}
