/*
 * Shows the conference's attachment list and keeps a local table of it in step with the web API.
 * On creation it loads cached rows from the attachment table. If there are none and the network is
 * up, GetAttachment fetches the list in the background, rewrites the table and the in-memory list,
 * and marks an entry as downloaded when a file of the same name is already in the Conference
 * folder on external storage. Its onPostExecute then builds a fresh adapter on the main thread.
 * Swipe-to-refresh reruns the fetch alongside a last-sync task, and each change to the search
 * query is passed to the adapter's filter.
 */
package com.rallelin.wiroc.DashBoardData;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallelin.wiroc.AsyncTask.GetLastSyncTask;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class DashBoardAttachment extends AppCompatActivity {
    ProgressBar progressBar;
    private Toolbar toolbar;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Static so DashBoardAttachmentAdapter.filter can switch between the list and the empty text;
     * setupViews reassigns both on every onCreate, so they point at the newest instance's views.
     */
    public static RecyclerView recyclerView;
    public static TextView emptyText;
    /**
     * Filled from the cursor in onCreate or rebuilt by GetAttachment; showAttachments hands this
     * same list object to the adapter.
     */
    public ArrayList<AttachmentData> attachments;
    DashBoardAttachmentAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    CommonTables commonTables;
    SearchView searchView;
    public MenuItem shareItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_board_attachment);

        // Failures here are only printed, so the screen still opens.
        try {
            AppConstant.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // setupViews must run before the cursor loop, because it creates the attachments list and
        // the progress bar that the loop uses.
        setupToolbar();

        setupViews();

        commonTables=new CommonTables(this);

        // An open failure is only printed; getAttachments is still called on commonTables
        // afterwards.
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Cursor cs=commonTables.getAttachments();

        if(cs.moveToFirst()){
            progressBar.setVisibility(View.GONE);
            do{
                // Columns are read by position 0 to 7 into the constructor, in the same argument
                // order GetAttachment uses for insertAttachment.
                attachments.add(new AttachmentData(cs.getString(0),cs.getString(1),cs.getString(2), cs.getString(3),cs.getString(4),cs.getString(5),cs.getInt(6),cs.getInt(7)));
            }while (cs.moveToNext());
            showAttachments();
        }else {
            // Only an empty cache triggers a fetch; a non-empty cache is shown without contacting
            // the server until the user swipes to refresh.
            if (AppConstant.isNetworkAvailable(this)) {
                new GetAttachment().execute();
            }else {
                AppConstant.showNoInternetMessage(this);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dash_board, menu);

        // The dashboard menu is shared with other screens; only search is shown here.
        menu.findItem(R.id.share).setVisible(false);
        menu.findItem(R.id.search).setVisible(true);
        menu.findItem(R.id.add).setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.search);
        shareItem = menu.findItem(R.id.share);


        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        shareItem.setVisible(false);
        // Returning false lets SearchView run its default close behaviour as well.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                shareItem.setVisible(false);
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                shareItem.setVisible(false);
                searchView.requestFocus();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit is consumed with no action, because filtering already happens on every
                // text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // adapter stays null until showAttachments has run, for example while the first
                // fetch is in flight, so typing then does nothing.
                if (adapter != null)  adapter.filter(s);

                return true;
            }
        });

        return true;
    }

    private void setupViews(){
        attachments = new ArrayList<AttachmentData>();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        emptyText = (TextView) findViewById(R.id.empty_text);
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).build());
        refreshLayout=(SwipeRefreshLayout)findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned off right after the tasks start, so GetAttachment's
                // progress bar is the feedback the user sees during the fetch.
                refreshLayout.setRefreshing(true);
                if (AppConstant.isNetworkAvailable(DashBoardAttachment.this)) {
                    // The thread-pool executor lets the fetch and the last-sync task run at the
                    // same time instead of queueing on the serial executor.
                    new GetAttachment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    new GetLastSyncTask(DashBoardAttachment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    refreshLayout.setRefreshing(false);

                }
                else {
                    refreshLayout.setRefreshing(false);
                    // Without network the empty state replaces any list already on screen.
                    showEmptyState();
                    AppConstant.showNoInternetMessage(DashBoardAttachment.this);
                }
            }
        });

        // Creates the download folder up front, so the existence checks in GetAttachment and the
        // adapter's downloads have a directory to use; the mkdirs result is ignored.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Conference";
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The title text comes from AppConstant.getLabel rather than a fixed string.
            getSupportActionBar().setTitle(AppConstant.getLabel("Attachment", this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    private void showEmptyState(){
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void showAttachments(){
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A new adapter is made on every call, so a list rebuilt by GetAttachment replaces the old
        // one. setAttachments then copies the list into the adapter's unfiltered set that filter
        // restores from.
        adapter = new DashBoardAttachmentAdapter(attachments, this);
        recyclerView.setAdapter(adapter);
        adapter.setAttachments(attachments);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Search and share are consumed here because their behaviour lives in the action view;
        // home closes with the shared-element transition.
        switch (id) {
            case R.id.search:
                break;
            case R.id.share:
                break;
            case android.R.id.home:
                supportFinishAfterTransition();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes; closeActivity adds the slide-back animation.
        closeActivity();
    }

    private void closeActivity(){
        finish();
        overridePendingTransition(R.anim.back_slide_in, R.anim.back_slide_out);
    }

    //This task will get data from the web api
    private class GetAttachment extends AsyncTask<Void,Void,Void> {
        /**
         * Per-item scratch fields, overwritten on each loop pass before being stored.
         */
        URL fileUrlObject;
        String index;
        String name;
        String description;
        String fileUrl;
        String fileName;
        String fileType;
        int downloadState;
        int downloaded;

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes those writes
         * visible to the main thread.
         */
        private boolean requestFlag,failed;
        private int responseCode;

        @Override
        protected Void doInBackground(Void... params) {
            JSONParser parser = new JSONParser(DashBoardAttachment.this);
            try {
                // The request body is a JSON object holding only the conference id. The result is
                // used as a pair of HTTP status code at index 0 and response body at index 1.
                String result[]=parser.postJson("https://api.conference.example:1344/dashboard/list", new JSONStringer().object().key("conference_id").value(UserDataPreferences.getConferenceId(DashBoardAttachment.this)).endObject().toString());
                // A non-numeric status throws, which goes to the catch and sets failed.
                responseCode = Integer.valueOf(result[0]);
                if(responseCode==HttpURLConnection.HTTP_OK){
                    JSONObject response = new JSONObject(result[1]);
                    // A missing flag leaves requestFlag false, so nothing is stored and
                    // onPostExecute reports failure.
                    if (response.has("flag")) {
                        requestFlag = response.getBoolean("flag");
                    }

                    if (requestFlag) {

                        JSONArray attachmentsArray = response.getJSONObject("data").getJSONArray("attachments");

                        // The table is cleared only after the attachments array was read
                        // successfully; a malformed response before this point leaves the cached
                        // rows untouched.
                        commonTables.resetTable("attachment");

                        // Replaces the list reference; the adapter keeps the previous list until
                        // onPostExecute calls showAttachments.
                        attachments=new ArrayList<AttachmentData>(attachmentsArray.length());

                        for (int i = 0; i < attachmentsArray.length(); i++) {

                            JSONObject attachmentJson = attachmentsArray.getJSONObject(i);
                            // The array position becomes the row's index string, e.g. the third
                            // entry gets "2".
                            index=i+"";

                            // A missing key and a JSON null both give an empty name; desc and file
                            // below follow the same rule.
                            if (attachmentJson.has("name")) {
                                if (attachmentJson.isNull("name")) {
                                    name = "";
                                } else {
                                    name = attachmentJson.getString("name");
                                }
                            }else name="";


                            if (attachmentJson.has("desc")) {
                                if (attachmentJson.isNull("desc")) {
                                    description = "";
                                } else {
                                    description = attachmentJson.getString("desc");
                                }
                            }else description="";

                            if (attachmentJson.has("file")) {
                                if (attachmentJson.isNull("file")) {
                                    fileUrl = "";
                                } else {
                                    fileUrl = attachmentJson.getString("file");
                                }
                            }else fileUrl="";

                            // fileUrl is appended to the server base and then cut at the last '/',
                            // e.g. "/docs/report.pdf" gives fileName "report.pdf" and fileType
                            // "pdf".
                            fileUrlObject = new URL("https://api.conference.example:1344"+fileUrl);
                            fileName = fileUrlObject.getFile().substring(fileUrlObject.getFile().lastIndexOf('/') + 1);

                            // With no dot, lastIndexOf returns -1, so fileType is the whole name,
                            // e.g. "README" stays "README".
                            fileType = fileName.substring(fileName.lastIndexOf(".")+1,fileName.length());

                            downloadState = 0;

                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Conference/",fileName);
                            // An entry counts as downloaded whenever a file of the same name
                            // already exists in the Conference folder.
                            if (file.exists()){
                                downloaded = 1;
                            }else{
                                downloaded = 0;
                            }


                            attachments.add(new AttachmentData(index, name, description, fileUrl, fileName, fileType, downloadState, downloaded));
                            // The list and the table get identical values, so the next onCreate
                            // rebuilds the same rows from the cursor.
                            commonTables.insertAttachment(index,name,description,fileUrl,fileName,fileType, downloadState, downloaded);
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including one partway through the loop, marks the fetch as
                // failed; rows inserted before it stay in the table and the list.
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //showing the progress bar and hiding the recycler view
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                progressBar.setVisibility(View.GONE);

                // Success needs no exception, HTTP 200 and a true flag; an empty attachments array
                // still counts as success and shows the empty state.
                if(!failed&&responseCode==HttpURLConnection.HTTP_OK&&requestFlag) {
                    if(requestFlag) {
                        if (attachments.size() == 0) {
                            showEmptyState();
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            showAttachments();
                        }
                    }
                } else {
                    // On failure the message is shown and the list view is left visible when the
                    // current list has entries; otherwise the empty state is shown.
                    AppConstant.showRequestFailedMessage(DashBoardAttachment.this);
                    if(attachments.size()==0) {
                        showEmptyState();
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
