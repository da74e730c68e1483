/*
 * Draws MemberListItem rows for the members screen and handles taps on them. Each bind parses the
 * item's stored JSON text for reg_id and city, then shows the name, an optional registration-id
 * line and a photo that Universal Image Loader fetches from the server by the item's image path.
 * The list is the fragment's items object passed by reference, so filtering or reloading there
 * changes what getItemCount and binding see after a notify. The holder sends taps on the menu,
 * phone and email views to the popup, dialler and mail helpers. The popup's save button writes the
 * member into the device contacts once WRITE_CONTACTS is granted.
 */
package com.rallelin.wiroc.MembersArea;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.model.MemberListItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MemberslistAdapter extends RecyclerView.Adapter<MemberslistAdapter.RecyclerViewHolder> {
    /**
     * Used for the popup's inflater, permission calls, toasts and the content resolver. It is cast
     * to Activity for permission requests, so it must be an Activity when the save button is
     * tapped.
     */
    Context context;
    /**
     * The same list instance as the fragment's items; the constructor stores the reference without
     * copying.
     */
    ArrayList<MemberListItem> items;
    DisplayImageOptions imageOptions;
    /**
     * Used here only to anchor the permission Snackbar to the fragment's RecyclerView.
     */
    MembersAreaFragment fragment;
    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MemberslistAdapter(Context context, ArrayList<MemberListItem> items, MembersAreaFragment membersAreaFragment) {
        this.context = context;
        this.items = items;
        // Shared display options for every row: a placeholder while loading, memory and disk
        // caching, rotation from EXIF data, and RGB_565 bitmaps at 2 bytes per pixel instead of 4.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_photo_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        this.fragment = membersAreaFragment;
    }

    public  RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_directory, parent, false);
        return new RecyclerViewHolder(view);
    }

    /**
     * Reads reg_id and city from the item's raw JSON, each defaulting to "" when missing or null,
     * then fills the recycled holder's views.
     */
    public void bindHolder(RecyclerViewHolder holder, int position) {
        try {
            JSONObject dataObject = new JSONObject(items.get(position).getJson());
            String regId = "", city = "";
            if (dataObject.has("reg_id"))
                regId = dataObject.isNull("reg_id") ? "" : dataObject.getString("reg_id");
            if (dataObject.has("city"))
                city = dataObject.isNull("city") ? "" : dataObject.getString("city");
            holder.nameText.setText(items.get(position).getName());
            // An empty reg id hides the line, while reg_id 1042 shows "(Reg-id : 1042)".
            // Visibility is set in both branches because a recycled holder may still carry the
            // previous row's state.
            if (regId.equals("")) {
                holder.regIdText.setVisibility(View.GONE);
            } else {
                holder.regIdText.setVisibility(View.VISIBLE);
                holder.regIdText.setText("(Reg-id : " + regId + ")");
            }

            // The phone, secondary phone and email views are always hidden in this list; only the
            // name, reg id and photo are shown.
            holder.phoneText.setVisibility(View.GONE);
            holder.secondaryPhoneText.setVisibility(View.GONE);
            holder.emailText.setVisibility(View.GONE);
            // An empty image value or the text "false" shows the placeholder; any other value is
            // appended to the server root as a path.
            if (items.get(position).getImage().isEmpty() || items.get(position).getImage().equals("false")) {
                holder.photoView.setImageResource(R.drawable.no_photo_icon);
            } else {
                ImageLoader.getInstance().displayImage("https://api.members.example:1344/" + items.get(position).getImage(),
                        holder.photoView, imageOptions);
            }
            holder.menuButton.setVisibility(View.GONE);

        } catch (Exception e) {
            // Any failure, such as JSON that does not parse, is only logged, and the views set
            // before that point keep their values.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Shows a drop-down under the tapped view with one save-contact button for the row at pos.
     * Outside touch and focus let the popup close when the user taps elsewhere.
     */
    @SuppressLint("NewApi")
    protected void showPopupMenu(final int pos, View view) {

        final PopupWindow popup = new PopupWindow(context);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(R.layout.layout_save_options, null);
        popup.setContentView(layout);
        // Set content width and height
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

        // Closes the popup window when touch outside of it - when looses focus
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // Show anchored to button
        if (AppConstant.isLollipopOrLater())
            popup.setElevation(5.0f);
        popup.showAsDropDown(view);
        popup.setBackgroundDrawable(new BitmapDrawable());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(10.0f);
        }

        Button saveContact = (Button) layout.findViewById(R.id.btn_save_contact);
        saveContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and later, saving needs WRITE_CONTACTS. If it is granted, the contact
                // is saved at once. If the system asks for a rationale, a Snackbar's ok action
                // requests the permission; otherwise it is requested directly. Either request uses
                // code 5, and its result goes to the activity, not to this method.
                popup.dismiss();
                if (AppConstant.isMarshmallowOrLater()) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_CONTACTS)) {
                            Snackbar.make(fragment.recyclerView, "Contact permission is needed to save contacts.",
                                    Snackbar.LENGTH_INDEFINITE)
                                    .setAction("ok", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_CONTACTS},
                                                    5);
                                        }
                                    }).show();
                        } else {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_CONTACTS},
                                    5);
                        }
                    } else {
                        saveContact(pos);
                    }
                } else {
                    saveContact(pos);
                }
            } // End of onClick(View v)
        }); // End of popup menu item onClick
    }

    /**
     * Writes one contact as a batch of inserts: the raw contact comes first, and the data rows
     * point back to it by its position in the batch, so the raw contact insert must stay at the
     * front.
     */
    private void saveContact(int pos) {
        // The name comes from the item's raw JSON rather than getName, and it stays "" if parsing
        // fails.
        String memberName = "";
        try {
            JSONObject dataObject = new JSONObject(items.get(pos).getJson());

            memberName = dataObject.has("name") ? (dataObject.isNull("name") ? ""
                    : dataObject.getString("name")) : "";

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<ContentProviderOperation> op_list = new ArrayList<>();
        // index is 0 here, the position of the raw contact insert; each back reference to it
        // resolves to the id that insert creates.
        int index = op_list.size();
        // A null account type and name make a device-local contact that is not tied to any sync
        // account.
        op_list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, index)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, memberName).build());


        // The primary number is always added, as a mobile number, even when it is empty.
        op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, index)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, items.get(pos).getCell())
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        // The second number and the email are each added only when they are non-empty.
        if (items.get(pos).getCell2().length() > 0) {
            // Secondary number, saved as home phone.
            op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, index)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, items.get(pos).getCell2())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                    .build());
        }

        if (items.get(pos).getEmail().length() > 0) {
            // For Work Email.
            op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, items.get(pos).getEmail())
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }

        // All inserts go in one applyBatch call. An OperationApplicationException shows a failure
        // toast, while a RemoteException is only logged and shows no toast.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, op_list);
            Toast.makeText(context, "Contact Saved", Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Toast.makeText(context, "An error occured.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Looks up the row views once per holder and sends taps on the menu, phone and email views to
     * onClick.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText, emailText, phoneText, secondaryPhoneText, detailText, regIdText;
        ImageView menuButton, photoView;
        public RecyclerViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            phoneText = (TextView) itemView.findViewById(R.id.tv_primary_phone);
            emailText = (TextView) itemView.findViewById(R.id.tv_email);
            secondaryPhoneText = (TextView) itemView.findViewById(R.id.tv_secondary_phone);
            detailText = (TextView) itemView.findViewById(R.id.tv_details);
            regIdText = (TextView) itemView.findViewById(R.id.tv_reg_id);
            menuButton = (ImageView) itemView.findViewById(R.id.btn_menu);
            photoView = (ImageView) itemView.findViewById(R.id.imageView);

            menuButton.setOnClickListener(this);
            phoneText.setOnClickListener(this);
            secondaryPhoneText.setOnClickListener(this);
            emailText.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The row is found by getLayoutPosition at tap time, so it follows the current
            // contents of the shared list rather than the contents when the row was bound.
            int id = view.getId();
            if (id == R.id.btn_menu) {
                showPopupMenu(getLayoutPosition(), view);
            } else if (id == R.id.tv_primary_phone) {
                AppConstant.callNumber(context, items.get(getLayoutPosition()).getCell());
            } else if (id == R.id.tv_secondary_phone) {
                AppConstant.callNumber(context, items.get(getLayoutPosition()).getCell2());
            } else if (id == R.id.tv_email) {
                AppConstant.sendEmail(context, items.get(getLayoutPosition()).getEmail());
            }
        }
    }
}
