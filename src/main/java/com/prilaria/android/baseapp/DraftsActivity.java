/*
 * Lists the user's saved drafts from the app database, split into topics and replies, with a
 * selector image that switches between the two lists and an edit button that turns rows into
 * delete targets. onResume reloads all drafts, sorts them by their "type" value and pads lists of
 * more than one item with an empty gap map; setListAdapter then either installs an ImageRowAdapter
 * or shows the "no items" panel. The static BaseApplication.topicsSelected flag is shared state
 * that the click, delete, adapter-rebuild and row-label code all read to pick the list. A normal
 * tap opens the reply or new-topic screen with the draft's fields as extras, while an edit-mode
 * tap asks for confirmation and deletes through okClickListener.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.TextColorTextView;
import com.prilaria.android.baseapp.templates.ActivityModuleHost;
import com.prilaria.android.baseapp.templates.ModuleListActivity;
import com.prilaria.android.wtebaby.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DraftsActivity extends ModuleListActivity
{
    /**
     * Dialog id passed to showDialog in onListItemClick and matched in onCreateDialog.
     */
    private static final int DIALOG_REMOVE_CONFIRM = 0;

    /**
     * Full draft list returned by getDrafts(-1); replaced on every onResume and only read there to
     * fill the two per-type lists.
     */
    private ArrayList<Map<String,Object>> listItems = null;

    /**
     * Reply drafts (type 1), possibly ending in an empty gap map; ListView positions index
     * straight into this list.
     */
    protected ArrayList<Map<String,Object>> replyItems;

    /**
     * Topic drafts (type 0), laid out the same way as replyItems, gap row included.
     */
    protected ArrayList<Map<String,Object>> topicItems;

    /**
     * Flipped by the edit button; each adapter copies it into a final field, so a change shows
     * only after the adapter is rebuilt.
     */
    protected boolean inEditMode = false;

    /**
     * Row chosen in edit mode, kept here because the dialog's OK callback receives no position and
     * must know which draft to delete.
     */
    private int itemClickPosition;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, this.getIntent(), R.layout.module_drafts, "drafts_setting_name");

        SharedPreferences sharedPreferences = getActivityPrefSet();

        ImageView imageView = (ImageView) findViewById(R.id.navigation_back_button);

        // Drawable names come from the activity preference set and are turned into resource ids at
        // run time.
        String backButtonName = sharedPreferences.getString("navigation_back_button", null);
        int backButtonResId = BaseApplication.getResourceFromDrawableName(backButtonName, this);
        imageView.setBackgroundResource(backButtonResId);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageView iv = (ImageView)v;
                // Multiplying by half-alpha white darkens the button as tap feedback before the
                // activity finishes.
                iv.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
                handleBackButton();
            }
        });

        ImageView draftsTopicsRepliesSelector = (ImageView) findViewById(R.id.drafts_topics_replies_selector);

        String topicsSelectedImageName = sharedPreferences.getString("drafts_topics_selected_image", null);
        Log.w("TESTING", "Resource="+topicsSelectedImageName);
        final int topicsSelectedImageId = BaseApplication.getResourceFromDrawableName(topicsSelectedImageName, this);
        String repliesSelectedImageName = sharedPreferences.getString("drafts_replies_selected_image", null);
        final int repliesSelectedImageId = BaseApplication.getResourceFromDrawableName(repliesSelectedImageName, this);

        // Forced back to topics on every creation so the static flag agrees with the selector
        // image set on the next line.
        BaseApplication.topicsSelected = true;
        draftsTopicsRepliesSelector.setImageResource(topicsSelectedImageId);
        draftsTopicsRepliesSelector.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageView iv = (ImageView)v;
                // Each tap flips the flag and swaps the image and list together, keeping the
                // current edit mode.
                if(BaseApplication.topicsSelected){
                    BaseApplication.topicsSelected = false;
                    iv.setImageResource(repliesSelectedImageId);
                    setListAdapter(DraftsActivity.this, replyItems, inEditMode);
                } else {
                    BaseApplication.topicsSelected = true;
                    iv.setImageResource(topicsSelectedImageId);
                    setListAdapter(DraftsActivity.this, topicItems, inEditMode);
                }
            }
        });

        String editButtonName = sharedPreferences.getString("edit_button", null);
        final int editButtonResId = BaseApplication.getResourceFromDrawableName(editButtonName, this);
        String doneButtonName = sharedPreferences.getString("done_button", null);
        final int doneButtonResId = BaseApplication.getResourceFromDrawableName(doneButtonName, this);

        ImageView editButton = (ImageView) findViewById(R.id.edit_button);
        editButton.setImageResource(editButtonResId);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v)
            {
                ((ImageView)v).setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
                // Toggles edit mode and swaps the icon between the edit and done images.
                if (inEditMode)
                {
                    ((ImageView) v).setImageResource(editButtonResId);
                    inEditMode = false;
                }
                else {
                    ((ImageView) v).setImageResource(doneButtonResId);
                    inEditMode = true;
                }
                // The adapter is rebuilt because its edit-mode flag is fixed at construction and
                // decides the row layout and remove-button visibility.
                if(BaseApplication.topicsSelected){
                    setListAdapter(DraftsActivity.this, topicItems, inEditMode);
                } else {
                    setListAdapter(DraftsActivity.this, replyItems, inEditMode);
                }
                // Clears the tap tint after 100 ms on a Handler created on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ((ImageView)v).clearColorFilter();
                    }
                }, 100);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume so drafts saved, posted or deleted in other screens are
        // reflected when returning here.
        listItems = BaseApplication.getInstance().getSbdDatabase().getDrafts(-1);

        replyItems = new ArrayList<Map<String,Object>>();
        topicItems = new ArrayList<Map<String,Object>>();
        for(Map<String,Object> item : listItems)
        {
            // Type 0 goes to topics and type 1 to replies; drafts with any other type are shown in
            // neither list.
            if(((Integer)item.get("type")) == 0)
            {
                topicItems.add(item);
            }
            if(((Integer)item.get("type")) == 1)
            {
                replyItems.add(item);
            }
        }

        // A trailing empty map gives the list a blank bottom row; for example 3 replies become 4
        // entries drawn as top, middle, bottom and blank. A single draft gets no gap so the
        // adapter can use the single-item background.
        if(replyItems.size() > 1) {
            Map<String,Object> emptyItemForBottomPageGap = new HashMap<String,Object>();
            replyItems.add(emptyItemForBottomPageGap);
        }
        if(topicItems.size() > 1) {
            Map<String,Object> emptyItemForBottomPageGap = new HashMap<String,Object>();
            topicItems.add(emptyItemForBottomPageGap);
        }

        // Shows whichever list the shared flag selects, using the current edit mode.
        if(BaseApplication.topicsSelected){
            setListAdapter(this, topicItems, inEditMode);
        } else {
            setListAdapter(this, replyItems, inEditMode);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // The trailing gap row is an empty map that holds no draft, so it opens and deletes nothing.
        if ((BaseApplication.topicsSelected ? topicItems : replyItems).get(position).isEmpty()) {
            return;
        }

        if(inEditMode)
        {
            // Saves the position for okClickListener before the confirmation dialog is shown.
            itemClickPosition = position;
            showDialog(DIALOG_REMOVE_CONFIRM);
        }
        else
        {
            final Map<String,Object> draft;
            if(BaseApplication.topicsSelected)
            {
                draft = topicItems.get(position);
            }
            else
            {
                draft = replyItems.get(position);
            }
            String topicName = (String)draft.get("topicName");
            // A row titled "No drafts found." opens nothing.
            if (topicName != null && topicName.equalsIgnoreCase("No drafts found.")) {
                return;
            }
            // Tints the row background for 100 ms as tap feedback, then clears it on the same
            // drawable.
            final Drawable d = v.getBackground();
            d.setColorFilter(Color.argb(127, 127, 127, 255), PorterDuff.Mode.MULTIPLY);
            v.setBackgroundDrawable(d);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    d.clearColorFilter();
                    v.setBackgroundDrawable(d);
                }
            }, 100);

            // Pass info on to the next activity to post the draft or continue editing.
            Intent intent;
            String parentId = (String)draft.get("parentId");
            // Both a null and an empty parentId count as a new topic, so only a non-empty parentId
            // opens the reply screen.
            if(parentId != null && parentId.length() > 0)
            {
                // A draft with a parentId is a reply.
                intent = new Intent (this, PostNewReplyActivity.class);
            }
            else
            {
                intent = new Intent (this, PostNewActivity.class);
            }
            // Each stored draft field is copied into an extra, so the posting screen starts with
            // the draft's folders, title, body and reply context.
            intent.putExtra("FolderIds", (String)draft.get("folderIds"));
            intent.putExtra("FolderNames", (String)draft.get("folderNames"));
            intent.putExtra("FolderDisplayNames", (String)draft.get("folderDisplayNames"));
            intent.putExtra("FolderIndex", (Integer)draft.get("folderIdIndex"));
            intent.putExtra("TopicName", (String)draft.get("topicName"));
            intent.putExtra("PostMessage", (String)draft.get("body"));
            // Carries the draft's database id along with its content.
            intent.putExtra("DraftId", (Long)draft.get("id"));
            intent.putExtra("post_message_id", parentId);
            intent.putExtra("post_creator", (String)draft.get("creator"));
            intent.putExtra("reply_to", (String)draft.get("repliedTo"));
            intent.putExtra("post_author", (String)draft.get("author"));
            intent.putExtra("glossary_list_item_title", topicName);
            intent.putExtra("ForumLink", (String)draft.get("link"));
            intent.putExtra("module_pname", (String)draft.get("module"));
            this.startActivity(intent);
        }
    }

    protected void setListAdapter(final ListActivity context, ArrayList<Map<String,Object>> items, final boolean inEditMode)
    {
        LinearLayout noItems = (LinearLayout) findViewById(R.id.no_items);
        // The empty check runs before any gap handling, so only a list with no entries at all
        // shows the placeholder panel.
        if (items.size() != 0) {
            // INVISIBLE hides the panel but keeps its layout space.
            noItems.setVisibility(View.INVISIBLE);
            setListAdapter(new ImageRowAdapter(context, items, inEditMode));
        } else {
            // Clearing the adapter empties the list so the panel is the only content shown.
            setListAdapter(null);
            //set no items drafted background and text
            String noItemsName = getSbdSettings().getApplicationPrefSet().getString("list_item_single", null);
            int noItemsResId = BaseApplication.getResourceFromDrawableName(noItemsName, this);
            noItems.setBackgroundResource(noItemsResId);
            TextColorTextView itemTitleTextView = (TextColorTextView) noItems.findViewById(R.id.item_title);

            // The panel message follows the shared flag, naming topics or replies.
            if (BaseApplication.topicsSelected)
            {
                SbdActivityHelper.setTextViewStyledText(this, itemTitleTextView, "No Topics Drafted", "list_title_font", "list_title_font_color", "list_title_font_size");
            }
            else
            {
                SbdActivityHelper.setTextViewStyledText(this, itemTitleTextView, "No Replies Drafted", "list_title_font", "list_title_font_color", "list_title_font_size");
            }

            noItems.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id) {
            case DIALOG_REMOVE_CONFIRM:
                // The OK button runs okClickListener; Cancel just dismisses.
                dialog = new AlertDialog.Builder(this)
                        .setMessage("Would you like to delete this draft?")
                        .setPositiveButton("OK", okClickListener)
                        .setNegativeButton("Cancel", null)
                        .create();
                break;
            default:
                // Any other id is handled by the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    protected DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if(BaseApplication.topicsSelected)
            {
                // The draft is deleted from the database first, then from the in-memory list at
                // the saved position.
                BaseApplication.getInstance().getSbdDatabase().deleteDraft((Long)topicItems.get(itemClickPosition).get("id"));
                topicItems.remove(itemClickPosition);
                // A size of 2 after removal means one draft plus the gap row, so the gap at index
                // 1 is dropped; for example 2 drafts plus gap is 3 entries, deleting one leaves 2,
                // and removing index 1 leaves a single row with the single-item background.
                if(topicItems.size()==2) topicItems.remove(1);
                setListAdapter(DraftsActivity.this, topicItems, inEditMode);
            }
            else
            {
                BaseApplication.getInstance().getSbdDatabase().deleteDraft((Long)replyItems.get(itemClickPosition).get("id"));
                replyItems.remove(itemClickPosition);
                if(replyItems.size()==2) replyItems.remove(1);
                setListAdapter(DraftsActivity.this, replyItems, inEditMode);
            }
        }
    };

    /**
     * Builds each draft row, choosing a top, middle, bottom, single or blank background by
     * position.
     */
    public static class ImageRowAdapter extends ArrayAdapter<Map<String,Object>>
    {
        final ListActivity context;
        final ActivityModuleHost activityModuleHost;
        final ArrayList<Map<String,Object>> items;
        /**
         * Fixed per adapter instance; toggling edit mode requires a new adapter.
         */
        final boolean inEditMode;

        ImageRowAdapter(ListActivity context, ArrayList<Map<String,Object>> items, boolean inEditMode)
        {
            super(context, R.layout.list_row_title_image, items);

            this.context = context;
            // The cast on the next line needs the host to implement ActivityModuleHost and throws
            // ClassCastException otherwise.
            assert(context instanceof ActivityModuleHost);

            this.activityModuleHost = (ActivityModuleHost)context;
            this.items = items;
            this.inEditMode = inEditMode;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            Map<String,Object> item = items.get(position);

            LayoutInflater inflater = context.getLayoutInflater();
            View view;
            // Edit mode uses the short-title layout, which leaves room for the remove button.
            if(inEditMode)
            {
                view = inflater.inflate(R.layout.list_row_shorttitle_subtitle, null, false);
            }
            else
            {
                view = inflater.inflate(R.layout.list_row_title_subtitle, null, false);
            }

            //overwrite the remove image button!
            ImageView imageView = (ImageView) view.findViewById(R.id.remove_button);

            // The remove image is resolved from the host's activity preferences for every row.
            String removeButtonName = activityModuleHost.getActivityPrefSet().getString("remove_button", null);
            int removeButtonResId = BaseApplication.getResourceFromDrawableName(removeButtonName, (Context) activityModuleHost);
            imageView.setImageResource(removeButtonResId);

            boolean blankCell = false;
            if(inEditMode)
            {
                // The remove button is made visible only in edit mode; otherwise it keeps the
                // visibility set in its layout.
                imageView.setVisibility(View.VISIBLE);
            }
            // A one-entry list never has a gap row, so its only row takes the single background.
            if(items.size() == 1)
            {
                //overwrite single background
                String backgroundName = getSbdSettings().getApplicationPrefSet().getString("list_item_single", null);
                int backgroundResId = BaseApplication.getResourceFromDrawableName(backgroundName, getContext());
                view.setBackgroundResource(backgroundResId);
            }
            else
            {
                if (position == 0) //first cell
                {
                    //overwrite top background
                    String backgroundName = getSbdSettings().getApplicationPrefSet().getString("list_item_top", null);
                    int backgroundResId = BaseApplication.getResourceFromDrawableName(backgroundName, getContext());
                    view.setBackgroundResource(backgroundResId);
                }
                else if (position >= context.getListAdapter().getCount() - 2) {
                    if (position == context.getListAdapter().getCount() - 2) { //second to last cell
                        //overwrite bottom background
                        String backgroundName = getSbdSettings().getApplicationPrefSet().getString("list_item_bottom", null);
                        int backgroundResId = BaseApplication.getResourceFromDrawableName(backgroundName, getContext());
                        view.setBackgroundResource(backgroundResId);
                    } else { //last cell
                        // The gap row is transparent and marked blank so it draws nothing.
                        blankCell = true;
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }

                }
                else
                {
                    //overwrite middle background
                    String backgroundName = getSbdSettings().getApplicationPrefSet().getString("list_item_middle", null);
                    int backgroundResId = BaseApplication.getResourceFromDrawableName(backgroundName, getContext());
                    view.setBackgroundResource(backgroundResId);
                }
            }

            // Blank rows are hidden and skip the text setup, which would otherwise read a
            // dateCreated value that the empty gap map lacks.
            if (blankCell) {
                view.setVisibility(View.INVISIBLE);
            } else {
                // dateCreated must be a Long holding epoch milliseconds for the Date constructor.
                Date date = new Date((Long)item.get("dateCreated"));
                setupListItemView(view, (String)item.get("topicName"), date, activityModuleHost);
            }

            return view;
        }

        /**
         * The title goes in the subtitle view and the "drafted" date label in the title view; a
         * null date hides the title view with GONE, though getView always passes a date.
         */
        protected void setupListItemView(View view, String title, Date date, ActivityModuleHost activityModuleHost)
        {
            TextColorTextView itemSubTitleTextView = (TextColorTextView) view.findViewById(R.id.item_subtitle);
            SbdActivityHelper.setTextViewStyledText(activityModuleHost, itemSubTitleTextView, title, "list_title_font", "list_title_font_color", "list_title_font_size");

            TextColorTextView itemTitleTextView = (TextColorTextView) view.findViewById(R.id.item_title);
            if(date != null)
            {
                SimpleDateFormat formatterDate = SbdActivityHelper.getDraftsDateFormat();
                String formattedDate = formatterDate.format(date);
                // The label prefix follows the shared flag, so every row in a list reads "Topic:"
                // or "Reply:" with the date formatted by the helper's drafts format.
                SbdActivityHelper.setTextViewStyledText(activityModuleHost, itemTitleTextView, (BaseApplication.topicsSelected ? "Topic:" : "Reply:")+" drafted ["+formattedDate+"]", "list_date_font", "list_date_font_color", "list_date_font_size");
                itemTitleTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                itemTitleTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean handleBackButton() {
        // Back finishes the activity without a transition and reports the press as handled.
        finishWithoutTransition();
        return true;
    }

    @Override
    public boolean showAds() {
        // Always returns true, so the base class treats this screen as showing ads.
        return true;
    }
}
