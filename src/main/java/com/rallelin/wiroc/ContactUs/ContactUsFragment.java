package com.rallelin.wiroc.ContactUs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Form for sending a contact query to the contact-us service.
 */
public class ContactUsFragment extends Fragment {

    EditText queryField;
    Button submitButton;
    MainActivity mainActivity;

    /**
     * Runs on API 23 and later. The Activity overload below skips its own assignment there, so the
     * host is recorded once.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachActivity(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 this overload records the host. From 23 on, onAttach(Context) already did
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachActivity(activity);
        }
    }

    /**
     * mainActivity stays null if the host is not a MainActivity.
     */
    protected void attachActivity(Context context) {
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    /**
     * Tries the store app's market URI first and falls back to the web page when no activity can
     * handle it.
     */
    private void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.consultant")));

        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.consultant")));
        }
    }

    private Menu menu;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        // findItem returns null for an id the menu lacks, so the host's menu resource must contain
        // all three items.
        menu.findItem(R.id.menuLogin).setVisible(true);
        menu.findItem(R.id.menuLogout).setVisible(false);
        menu.findItem(R.id.menuProfile).setVisible(true);
    }

    @SuppressWarnings("all")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through this wrapper gives the form the AgendaTheme styling instead of the
        // activity's theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AgendaTheme);
        // Inflate the layout for this fragment
        View rootView = inflater.cloneInContext(ctw).inflate(R.layout.form, container, false);

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        // This must run before the listeners below, because it assigns submitButton and
        // queryField.
        bindViews(rootView);
        // Set listeners.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this check fails, the tap does nothing and shows no message.
                if (AppConstant.isNetworkAvailable(getActivity())) {
                    if (queryField.getText().toString().length() == 0) {
                        AppConstant.showToast(getActivity(), "Please fill details");
                    } else {
                        // The text is handed to the task before the field is cleared. The task
                        // thanks the user once the query is sent, or puts it back if it is not.
                        new ContactUsTask(queryField.getText().toString()).execute();
                        queryField.setText("");
                    }
                }

            }
        });
        ImageView imageStar = (ImageView) rootView.findViewById(R.id.imageStar);
        imageStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayStore();
            }
        });

        return rootView;
    }

    /**
     * Get the widget shortcuts from the xml files.
     */
    private void bindViews(View view) {
        queryField = (EditText) view.findViewById(R.id.QueryField);
        submitButton = (Button) view.findViewById(R.id.SubmitButton);
        queryField.requestFocus();

    }


    private class ContactUsTask extends AsyncTask<Void, Void, Void> {

        // Query text read on the UI thread, before the field is cleared.
        private final String queryText;
        // The host, kept for the request and its message even if the fragment detaches meanwhile.
        private final Context context = getActivity();
        // True once the server has taken the query.
        private boolean sent;

        ContactUsTask(String queryText) {
            this.queryText = queryText;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return sendContactRequest(params);
        }

        @Override
        protected void onPostExecute(Void param) {
            handlePostResult(param);
        }

        /**
         * Runs off the UI thread. Each listed exception is only logged and leaves sent false. The
         * result is always null.
         */
        protected Void sendContactRequest(Void... params) {
            JSONParser jsonParser = new JSONParser(context);
            try {
                JSONStringer query = new JSONStringer()
                        .object()
                        .key("user_id").value(UserDataPreferences.getUserId(context))
                        .key("conference_id").value(UserDataPreferences.getConferenceId(context))
                        .key("query").value(queryText)
                        .endObject();

                sent = new JSONObject(jsonParser.postJson("https://api.conference.example:1344/contact-us", query.toString())[1]).getBoolean("flag");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Thanks the user for a query the server took; else puts the query back in the form and
         * says it was not sent.
         */
        protected void handlePostResult(Void param) {
            super.onPostExecute(param);
            if (sent) {
                AppConstant.showToast(context, "Thank you for Contacting Us!");
            } else {
                queryField.setText(queryText);
                AppConstant.showToast(context, "Your query could not be sent.\nPlease try again.");
            }
        }

    }

}
