/*
 * Lists order favourites by name and description. A tap opens an ActionPopup with Edit and Delete
 * that hides itself after 5 seconds. Edit shows a rename dialog that updates OrderFavourites
 * through AppSettings.database and changes the in-memory row. Delete asks for confirmation, then
 * deletes or marks the database rows and removes the item from the list. The adapter holds the
 * current popup, rename dialog and two shared ActionItems; each tap replaces the popup and rebinds
 * both items' listeners to the tapped row. Successful edits and deletes set the activity's
 * favouritesChanged flag.
 */
package app.list2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.Row;

import com.zalvevel.common.AppSettings;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.kit.CyKitOrderFavourites;
import com.zalvevel.kit.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.ArrayList;

public class FavouriteListAdapter extends BaseAdapter
{
    /**
     * Typed as CyKitOrderFavourites so the listeners can set its favouritesChanged flag.
     */
    CyKitOrderFavourites activity;
    public ArrayList<Row> items;
    private LayoutInflater inflater;
    /**
     * The popup from the most recent tap; hideTask and the edit and delete listeners dismiss
     * whichever popup is stored here.
     */
    ActionPopup popupMenu;

    /**
     * One pair of ActionItems is reused by every popup, and each tap replaces their click
     * listeners.
     */
    ActionItem editItem;
    ActionItem deleteItem;
    /**
     * A single runnable per adapter, so removeCallbacks can cancel a hide that is still queued.
     */
    FavouriteHideTask hideTask = new FavouriteHideTask();
    /**
     * The most recent rename dialog; Save and Cancel close whatever dialog is stored here.
     */
    Dialog renameDialog = null;

    public FavouriteListAdapter(CyKitOrderFavourites activity, ArrayList<Row> items)
    {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(activity);

        editItem = new ActionItem();
        editItem.setTitle("Edit");
        editItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_edit));

        deleteItem = new ActionItem();
        deleteItem.setTitle("Delete");
        deleteItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_delete));
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Row getItem(int index)
    {
        return items.get(index);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FavouriteViewHolder viewHolder;
        if (convertView == null)
        {
            // inflate the layout
            if (AppSettings.largeLayout)
                convertView = inflater.inflate(R.layout.list_favourite_tab, null, false);
            else
                convertView = inflater.inflate(R.layout.list_favourite, null, false);

            viewHolder = new FavouriteViewHolder();
            viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.list_layout);

            viewHolder.nameView = convertView.findViewById(R.id.namefield);
            viewHolder.descView = convertView.findViewById(R.id.descfield);
            viewHolder.dateView = convertView.findViewById(R.id.datefield);

            convertView.setTag(viewHolder);
        }
        else
        {
            // recycle the already inflated view
            viewHolder = (FavouriteViewHolder) convertView.getTag();
        }

        // update the item view
        final Row row = items.get(position);

        viewHolder.nameView.setText(row.getValue("Name"));
        viewHolder.descView.setText(row.getValue("Description"));
        // The date field is always left blank for favourites.
        viewHolder.dateView.setText("");

        // A fresh listener per bind ties the tap to this row, even on a recycled view.
        convertView.setOnClickListener(new FavouriteClickListener(this, row));

        return convertView;
    }

    static class FavouriteClickListener implements View.OnClickListener
    {
        final FavouriteListAdapter adapter;
        final Row item;

        FavouriteClickListener(FavouriteListAdapter adapter, Row item)
        {
            this.adapter = adapter;
            this.item = item;
        }

        public void onClick(View v)
        {
            // Each tap builds a new popup and overwrites the adapter's reference to the previous
            // one.
            adapter.popupMenu = new ActionPopup(v);
            // Both listeners point back to this row, so Edit and Delete act on the favourite that
            // was tapped last.
            adapter.editItem.setOnClickListener(new EditFavouriteClickListener(this));
            adapter.deleteItem.setOnClickListener(new DeleteFavouriteClickListener(this));

            adapter.popupMenu.addActionItem(adapter.editItem);
            adapter.popupMenu.addActionItem(adapter.deleteItem);

            adapter.popupMenu.setAnimStyle(4);
            adapter.popupMenu.setOnDismissListener(new PopupDismissListener());

            adapter.popupMenu.show();

            // hide it after a certain amount of time
            v.removeCallbacks(adapter.hideTask);
            // Any queued hide is removed first, so the 5000 ms timer restarts from this tap.
            v.postDelayed(adapter.hideTask, 5000);
        }

        static class EditFavouriteClickListener implements View.OnClickListener
        {
            final FavouriteClickListener owner;

            EditFavouriteClickListener(FavouriteClickListener owner)
            {
                this.owner = owner;
            }

            @Override
            public void onClick(View view)
            {
                LayoutInflater inflater = LayoutInflater.from(owner.adapter.activity);
                @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.kit_input_dialog, null);

                final EditText nameInput = (EditText) layout.findViewById(R.id.txt_input);
                final Button okButton = (Button) layout.findViewById(R.id.okbutton);
                final Button cancelButton = (Button) layout.findViewById(R.id.cancelbutton);

                InputFilter[] FilterArray = new InputFilter[1];
                // Names typed in the dialog are capped at 20 characters.
                FilterArray[0] = new InputFilter.LengthFilter(20);

                nameInput.setFilters(FilterArray);
                // Text input with sentence capitalisation.
                nameInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);

                owner.adapter.renameDialog = new Dialog(owner.adapter.activity);
                owner.adapter.renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                TextView blurb = layout.findViewById(R.id.blurb);
                blurb.setText(R.string.txtNewName);
                owner.adapter.renameDialog.setContentView(layout);

                // The field starts with the favourite's current name.
                nameInput.setText(owner.item.getValue("Name"));

                okButton.setOnClickListener(new SaveFavouriteNameClickListener(this, nameInput));
                cancelButton.setOnClickListener(new CancelEditClickListener(this));

                owner.adapter.renameDialog.show();

                // hide popup
                owner.adapter.popupMenu.dismiss();
            }

            static class SaveFavouriteNameClickListener implements View.OnClickListener
            {
                final EditText nameInput;
                final EditFavouriteClickListener edit;

                SaveFavouriteNameClickListener(EditFavouriteClickListener edit, EditText nameInput)
                {
                    this.edit = edit;
                    this.nameInput = nameInput;
                }

                public void onClick(View v)
                {
                    // The name is trimmed, so a name made only of spaces goes to the "please enter
                    // a name" toast.
                    String favouriteName = nameInput.getText().toString().trim();

                    if (favouriteName.length() > 0)
                    {
                        // Rec_Status -1 becomes 4 on rename; any other status is kept. On a
                        // database error a toast shows the error, and neither the row nor
                        // favouritesChanged is updated.
                        try
                        {
                            // quotes in the name are doubled for the SQL literal
                            String sql = "UPDATE OrderFavourites SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, Name = '" + favouriteName.replace("'", "''") + "' WHERE FavouriteGuid = '" + edit.owner.item.getValue("FavouriteGuid") + "'";
                            // Example: the name O'Neill is written as 'O''Neill' inside the SQL
                            // literal.
                            AppSettings.database.executeNonQuery(sql);

                            // flag the favourites as changed
                            edit.owner.adapter.activity.favouritesChanged = true;

                            // The row is changed in memory, so notifyDataSetChanged shows the new
                            // name without reloading from the database.
                            edit.owner.item.setValue("Name", favouriteName);
                            edit.owner.adapter.notifyDataSetChanged();
                        }
                        catch (final CypDatabase.DatabaseException ex)
                        {
                            // The message comes from the exception's message field.
                            Toast.makeText(edit.owner.adapter.activity, ex.message, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The dialog closes after success; on a database error it stays open.
                        edit.owner.adapter.renameDialog.cancel();
                    }
                    else
                    {
                        Toast.makeText(edit.owner.adapter.activity, R.string.txtNewNamePlease, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            static class CancelEditClickListener implements View.OnClickListener
            {
                final EditFavouriteClickListener edit;

                CancelEditClickListener(EditFavouriteClickListener edit)
                {
                    this.edit = edit;
                }

                @Override
                public void onClick(View view)
                {
                    edit.owner.adapter.renameDialog.cancel();
                }
            }
        }

        static class DeleteFavouriteClickListener implements View.OnClickListener
        {
            final FavouriteClickListener owner;

            DeleteFavouriteClickListener(FavouriteClickListener owner)
            {
                this.owner = owner;
            }

            public void onClick(View v)
            {
                // The popup closes before the confirmation dialog appears.
                owner.adapter.popupMenu.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(owner.adapter.activity);
                builder.setTitle(R.string.txtDeleteFavourite);
                builder.setMessage(R.string.confirm_delete_favourite);

                builder.setPositiveButton(R.string.button_ok, new ConfirmDeleteClickListener(this));
                builder.setNegativeButton(R.string.button_cancel, new CancelDeleteClickListener(this));

                builder.show();
            }

            static class ConfirmDeleteClickListener implements DialogInterface.OnClickListener
            {
                final DeleteFavouriteClickListener owner;

                ConfirmDeleteClickListener(DeleteFavouriteClickListener owner)
                {
                    this.owner = owner;
                }

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // rows with Rec_Status 3 are deleted outright
                        String sql = "DELETE FROM OrderFavourites WHERE FavouriteGuid = '" + owner.owner.item.getValue("FavouriteGuid") + "' AND Rec_Status = '3'";
                        AppSettings.database.executeNonQuery(sql);

                        // any remaining rows are marked with Rec_Status 5
                        sql = "UPDATE OrderFavourites SET Rec_Status = '5' WHERE FavouriteGuid = '" + owner.owner.item.getValue("FavouriteGuid") + "'";
                        AppSettings.database.executeNonQuery(sql);

                        // flag the favourites as changed
                        owner.owner.adapter.activity.favouritesChanged = true;
                        // The item leaves the list only after both statements succeed; on a
                        // DatabaseException the list stays as it was and no message is shown.
                        owner.owner.adapter.items.remove(owner.owner.item);
                        owner.owner.adapter.notifyDataSetChanged();
                    }
                    catch (final CypDatabase.DatabaseException ex)
                    {
                    }
                }
            }

            static class CancelDeleteClickListener implements DialogInterface.OnClickListener
            {
                final DeleteFavouriteClickListener owner;

                CancelDeleteClickListener(DeleteFavouriteClickListener owner)
                {
                    this.owner = owner;
                }

                /**
                 * Nothing to do: the AlertDialog closes itself when a button is pressed.
                 */
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            }
        }

        /**
         * Empty listener; dismissing the popup needs no follow-up.
         */
        static class PopupDismissListener implements PopupWindow.OnDismissListener
        {
            @Override
            public void onDismiss()
            {

            }
        }
    }

    /**
     * An inner class, so it reads popupMenu when it runs and dismisses the popup from the latest
     * tap; the null check covers the case where none exists yet.
     */
    class FavouriteHideTask implements Runnable
    {
        public void run()
        {
            if (popupMenu != null)
                popupMenu.dismiss();
        }
    }

    /**
     * Holds the views looked up once per inflated favourite item.
     */
    public static class FavouriteViewHolder
    {
        public RelativeLayout layout;

        public TextView nameView;
        public TextView descView;
        public TextView dateView;
    }
}
