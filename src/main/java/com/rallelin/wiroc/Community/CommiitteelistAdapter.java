/*
 * Shows a RecyclerView list of members with name, designation, email, mobile and photo, hiding
 * each optional text view when its value is an empty string. Each row's button opens a popup whose
 * save button checks the write-contacts permission and, when it is granted, inserts the member
 * into the device contacts as one batch. The batch holds a raw contact followed by name, phone,
 * optional second phone and optional email rows that point back to it. Photos load through
 * Universal Image Loader, with a default drawable while loading or when no path is set.
 */
package com.rallelin.wiroc.Community;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Covers the inflate with a null root in showContactPopup.
 */
@SuppressLint("InflateParams")
public class CommiitteelistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<MemberListItem> members;
    Context context;

    /**
     * The list is kept by reference, not copied, so positions and getItemCount always refer to the
     * caller's list.
     */
    public CommiitteelistAdapter(Context context, ArrayList<MemberListItem> members) {
        this.context = context;

        this.members = members;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        return createHolder(parent, viewType);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Every holder comes from createHolder, so this cast always holds.
        bindHolder((RecyclerViewHolder) holder, position);
    }

    public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {

        // attachToRoot false lets RecyclerView attach the row itself while the parent still
        // supplies layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_item, parent, false);
        return new RecyclerViewHolder(v);
    }

    public void bindHolder(RecyclerViewHolder holder, final int position) {

        try {

            holder.nameText.setText(members.get(position).getName());
            holder.addContactText.setVisibility(View.GONE);
            // Visibility is set in both branches because holders are recycled and may still carry
            // another row's state; a field is hidden only when it is exactly the empty string.
            if (members.get(position).getDesignation().equals("")) {
                holder.designationText.setVisibility(View.GONE);
            } else {
                holder.designationText.setVisibility(View.VISIBLE);
                holder.designationText.setText(members.get(position).getDesignation());
            }
            if (members.get(position).getEmail().equals("")) {
                holder.emailText.setVisibility(View.GONE);
            } else {
                holder.emailText.setVisibility(View.VISIBLE);
                holder.emailText.setText(members.get(position).getEmail());
            }

            if (members.get(position).getCell().equals("")) {
                holder.mobileText.setVisibility(View.GONE);
            } else {
                holder.mobileText.setVisibility(View.VISIBLE);
                holder.mobileText.setText(members.get(position).getCell());
            }

            holder.deleteButton.setTag(position);
            // An empty image path shows the default drawable directly; a non-empty one goes to
            // loadImage.
            if (!members.get(position).getImage().isEmpty()) {

                loadImage(members.get(position).getImage(), holder.memberImage);
            } else {

                holder.memberImage.setImageResource(R.drawable.mic_default);
            }
            // The button that opens the contact popup is hidden for every row.
            holder.deleteButton.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Caches the row's views and acts as the click listener for the button.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        TextView emailText;
        TextView mobileText;
        TextView addContactText;
        TextView designationText;

        ImageView deleteButton;
        ImageView memberImage;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.committee_user_name);
            emailText = (TextView) itemView.findViewById(R.id.email_text);
            mobileText = (TextView) itemView.findViewById(R.id.mobile_text);
            addContactText = (TextView) itemView.findViewById(R.id.add_contact);
            designationText = (TextView) itemView.findViewById(R.id.committee_user_designation);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete_button);
            memberImage = (ImageView) itemView.findViewById(R.id.sponsor_landscape_image);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.delete_button) {

                // getLayoutPosition gives the row's position at click time, which can differ from
                // the bind-time position if items have moved.
                showContactPopup(getLayoutPosition(), v);
            }
        }
    }
    @SuppressLint("NewApi")
    protected void showContactPopup(final int position, View v) {

        // Outside-touchable plus focusable lets a tap outside the popup or the back key dismiss
        // it.
        final PopupWindow popup = new PopupWindow(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_contact_layout, null);
        popup.setContentView(layout);
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        if (AppConstant.isLollipopOrLater()) {

            popup.setElevation(5.0f);
        }
        // Anchored directly below the clicked button.
        popup.showAsDropDown(v);
        popup.setBackgroundDrawable(new BitmapDrawable());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(10);
        }
        Button saveButton = (Button) layout.findViewById(R.id.save_button);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                popup.dismiss();

                if (AppConstant.isMarshmallowOrLater()) {

                    // On Marshmallow or later the permission is checked at click time. If it is
                    // missing, either a rationale toast is shown or the permission is requested
                    // with code 5, and the contact is not saved on that click. These casts require
                    // the context to be an Activity.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_CONTACTS)) {

                            Toast.makeText(context, "Contact permission is needed to save contacts.", Toast.LENGTH_SHORT).show();
                        } else {

                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_CONTACTS}, 5);
                        }
                    } else {
                        saveContact(position);
                    }
                } else {
                    saveContact(position);
                }
            }
        });
    }

    private void saveContact(int position) {

        // The member's name is parsed as a JSON object and its "name" field used. Plain text fails
        // to parse and userName stays empty; {"name":"A"} gives "A" and {"name":null} gives "".
        String userName="";
        try {
            JSONObject jobject = new JSONObject(members.get(position).getName());
            if (jobject.has("name")) {
                if (jobject.isNull("name")) {
                    userName = "";
                } else {
                    userName = jobject.getString("name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // ops is empty here, so the raw contact insert lands at index 0, and every later data row
        // links to the new contact's id through a back reference to that index.
        int rawContactInsertIndex = ops.size();
        // Null account type and name create a device-local contact that is not tied to a sync
        // account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, userName)
                .build());
        // The first number is always added as a mobile phone, even when it is empty.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, members.get(position).getCell())
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        // The second number is added, as a home phone, only when it is non-empty.
        if (members.get(position).getCell2().length() > 0) {
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, members.get(position).getCell2())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                    .build());
        }

        if (members.get(position).getEmail().length() > 0) {
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, members.get(position).getEmail())
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
        }

        try {

            // applyBatch runs all inserts against the contacts provider; a RemoteException is only
            // printed, while an OperationApplicationException also shows an error toast.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Toast.makeText(context, "Contact Saved", Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            e.printStackTrace();

        } catch (OperationApplicationException e) {

            Toast.makeText(context, "An error occured.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void loadImage(String url, ImageView imageView) {

        // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving bitmap memory. Memory
        // and disk caching stop recycled rows from fetching the same image again. EXIF orientation
        // is applied when decoding.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.mic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The path is relative and gets the server origin prepended, so "/img/a.png" is loaded
        // from the server's "/img/a.png".
        if (!url.equals("")) {
            ImageLoader.getInstance().displayImage("https://api.conference.example:1344" + url, imageView, options);
        } else {
            imageView.setImageResource(R.drawable.mic_default);
        }
    }
}
