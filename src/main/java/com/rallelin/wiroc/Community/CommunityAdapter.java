/*
 * Adapter for a three-column card grid built from a list of JSON strings, each parsed again on
 * every bind and every click. Binding sets each card's margins from its row and column, then loads
 * the photo and name. Tapping a name opens a contact popup if the user is authenticated, or a
 * dialog leading to UpdateProfileActivity if not. The popup's save button checks WRITE_CONTACTS on
 * newer releases and writes a new contact through one ContactsContract batch.
 */
package com.rallelin.wiroc.Community;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.loginandupdate.UpdateProfileActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityAdapter extends RecyclerView.Adapter{
    private ArrayList<String> selectedItems;
    Context context;
    /**
     * Bind state shared across calls: when an item yields no JSON, the bind keeps the name and
     * imageUrl set by the previous bind.
     */
    private JSONObject currentItem;
    private ArrayList<String> items;
    private Boolean highlightName=false;
    private String name, imageUrl;
    int margin;
    public CommunityAdapter(ArrayList<String> items, Context context,Boolean highlightName){
        this.selectedItems = new ArrayList<>();
        this.items = items;
        this.context = context;
        this.highlightName=highlightName;
        // Card spacing is 8 dp converted to pixels once, for use on every side a margin applies.
        margin= AppConstant.dpToPx(8,context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public RecyclerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_directory_view, parent, false);
        return new RecyclerViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((RecyclerViewHolder) holder, position);
    }
    /**
     * One params object is reused for every bind. Each card gets its own copy at the
     * setLayoutParams call, so later binds do not move earlier cards.
     */
    FrameLayout.LayoutParams itemParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

    public void bindViewHolder(RecyclerViewHolder holder, int position) {
        // Finds where the last row starts. For 7 items, 7 % 3 = 1, so the last row starts at 6.
        // For 9 items, lastColCount is 3 and the last row is positions 6 to 8.
        int maxCount=getItemCount();
        int lastColCount=(maxCount%3==0)?3:maxCount%3;
        int lastrowStart=maxCount-lastColCount;

        // Only last-row cards get a bottom margin. Other rows rely on the next row's top margin
        // for spacing, so gaps are never doubled.
        if(position>lastrowStart-1){
            // Only the first column gets a left margin, and every card has a right margin, so
            // adjacent cards are exactly one margin apart.
            if(position%3==0){
                itemParams.setMargins(margin,margin,margin,margin);
            }else{
                itemParams.setMargins(0,margin,margin,margin);
            }
        }else{
            if(position%3==0){
                itemParams.setMargins(margin,margin,margin,0);
            }else{
                itemParams.setMargins(0,margin,margin,0);
            }
        }

        this.currentItem = getItemJson(position);
        if (this.currentItem != null) {
            try {

                // A missing or JSON-null name or image becomes "", which loadImage treats as "use
                // the default picture".
                this.name = (currentItem.has("name") ? (currentItem
                        .isNull("name") ? "" : currentItem
                        .getString("name")) : "");
                this.imageUrl = (currentItem
                        .has("image") ? (currentItem
                        .isNull("image") ? "" : currentItem
                        .getString("image")) : "");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        holder.cardView.setLayoutParams(new FrameLayout.LayoutParams(itemParams));
        loadImage(imageUrl,holder.photoView);
        holder.nameText.setText(name);
        // Highlighting only sets the name color and never resets it. This is consistent because
        // the flag is fixed for the adapter's lifetime.
        if (this.highlightName) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.highlight_text));
        }
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView nameText;
        private CardView cardView;
        ImageView photoView;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.card);
            nameText = (TextView) itemView.findViewById(R.id.name_txt);
            photoView = (ImageView) itemView.findViewById(R.id.photo);

            // Only the name text is clickable. The card and photo have no click handling.
            nameText.setOnClickListener(this);
            if (highlightName) {
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.name_txt:

                    try {
                        // Re-parses the item at its current layout position. If parsing fails,
                        // currentJson is null and the resulting exception is caught below.
                        JSONObject currentJson = getItemJson(getLayoutPosition());
                        String userName = currentJson.has("name")?(currentJson.getString("name")):"";
                        String userCell = currentJson.has("cell")?(currentJson.getString("cell")):"";
                        String userLandLine = currentJson.has("cell2")?(currentJson.getString("cell2")):"";
                        String userEmail = currentJson.has("email")?(currentJson.getString("email")):"";

                        // Contact details are offered only to authenticated users. Others get a
                        // prompt to authenticate instead.
                        if(UserDataPreferences.isAuthenticated(context)){
                            showContactPopup(view,userName,userCell,userLandLine,userEmail);
                        }else{
                            showAuthDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
    /**
     * Returns null when the string is not valid JSON, so callers must check before use.
     */
    public JSONObject getItemJson(int pos) {
        JSONObject json = null;
        try {
            json = new JSONObject(items.get(pos));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Images are cached in memory and on disk and decoded as RGB_565, using half the memory of
     * ARGB_8888. The placeholder shows while loading.
     */
    private void loadImage(String imagePath, ImageView photo) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.list_default_directory_pic)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // A non-empty path is treated as relative and prefixed with the server base address. An
        // empty one shows the bundled default picture directly.
        if (!imagePath.equals(""))
            ImageLoader.getInstance().displayImage(
                    "https://api.conference-app.example:1344/" + imagePath, photo,
                    defaultOptions);
        else
            photo.setImageResource(R.drawable.list_default_directory_pic);

    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    protected void showContactPopup(View v, final String contactName,final String contactCell,final String contactLandLIneStr,final String contactEmail){
        final PopupWindow popWindow = new PopupWindow(this.context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.popup_user_contact, null);
        popWindow.setContentView(layout);
        popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWindow.setOutsideTouchable(true);
        popWindow.setFocusable(true);
        // The popup drops down under the tapped name. Outside touches dismiss it because it is
        // outside-touchable and has a background.
        popWindow.showAsDropDown(v);
        popWindow.setBackgroundDrawable(new BitmapDrawable());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popWindow.setElevation(10);
        }
        Button saveContactTV=(Button) layout.findViewById(R.id.saveContactTV);
        saveContactTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popWindow.dismiss();
                // On Android 6.0 and later the runtime permission is checked first. Without it,
                // permission is requested with request code 5 and nothing is saved in this tap.
                if (AppConstant.isMarshmallowOrLater()) {

                    int hasWriteContactsPermission = ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_CONTACTS);
                    if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                        // Casts the adapter's context to Activity, so the adapter must have been
                        // built with an Activity.
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[] {Manifest.permission.WRITE_CONTACTS},
                                5);
                        return;

                    } else {
                        saveContact(contactName,contactCell,contactLandLIneStr,contactEmail);
                    }

                } else {
                    saveContact(contactName,contactCell,contactLandLIneStr,contactEmail);
                }
            }
        });

    }

    /**
     * The first operation inserts a raw contact with null account type and name, and refIndex is 0
     * because the list is empty at that point. Each later row back-references index 0 to receive
     * that new raw contact id.
     */
    private void saveContact(String name,String cell,String landline,String email){
        ArrayList<ContentProviderOperation> op = new ArrayList<ContentProviderOperation>();
        int refIndex = op.size();
        op.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        op.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                        refIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME,name)
                .build());
        // The mobile number is always inserted, even when cell is "".
        op.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                        refIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, cell)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        // Landline and email rows are added only when non-empty. Both still point at operation 0,
        // the raw contact.
        if(landline.length()>0){
            op.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                            refIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, landline)
                    .withValue(Phone.TYPE, Phone.TYPE_HOME).build());

        }
        if (email.length() > 0) {
            op.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.DATA, email)
                    .withValue(CommonDataKinds.Email.TYPE,
                            CommonDataKinds.Email.TYPE_WORK).build());
        }

        // applyBatch runs all operations together. A RemoteException is only printed and shows no
        // toast, while a failed operation shows the error toast.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                    op);
            Toast.makeText(context, "Contact Saved", Toast.LENGTH_SHORT)
                    .show();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {

            Toast.makeText(context, "An error occured.", Toast.LENGTH_SHORT)
                    .show();
            e.printStackTrace();
        }
    }

    private void showAuthDialog() {
        new AlertDialog.Builder(context)
                .setTitle(
                        "Authentication")
                .setMessage(
                        "You have not Authenticated. Please Authenticate now ")
                .setPositiveButton("AUTHENTICATE",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Intent i = new Intent(
                                        context,
                                        UpdateProfileActivity.class);

                                // The "isMemberArea" extra is set to true for
                                // UpdateProfileActivity when it opens from this prompt.
                                i.putExtra("isMemberArea", true);
                                context.startActivity(i);
                            }
                        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).setCancelable(true).show();

    }

}
