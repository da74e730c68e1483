/*
 * Binds attachment rows and runs their downloads. A row shows an open button when its file is
 * marked as downloaded, a download icon otherwise, and a progress pie while a download runs.
 * Tapping download starts a per-row task that streams the file into the Conference folder. The
 * task writes the percentage into the row's AttachmentData, rebinds the list, and finally records
 * the result in the local table. Open starts an ACTION_VIEW intent whose MIME type comes from the
 * stored file type. filter rebuilds the visible list from the copy made by setAttachments and
 * switches the activity's static list and empty views.
 */
package com.rallelin.wiroc.DashBoardData;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.customcontroll.ProgressPieView;
import com.rallelin.wiroc.db.CommonTables;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

public class DashBoardAttachmentAdapter extends RecyclerView.Adapter<DashBoardAttachmentAdapter.RecyclerViewHolder> {
    DashBoardAttachment activity;
    /**
     * attachments is the same list object the activity passed in, so filter's clear and add also
     * change the activity's list; allAttachments is the adapter's own full copy.
     */
    private ArrayList<AttachmentData> attachments = new ArrayList<>(),
            allAttachments = new ArrayList<>();
    /**
     * The adapter opens its own table connection; an open failure is only printed.
     */
    CommonTables tables;

    public DashBoardAttachmentAdapter(ArrayList<AttachmentData> attachments, DashBoardAttachment activity){
        this.activity = activity;
        this.attachments = attachments;

        tables = new CommonTables(activity);

        try {
            tables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Must be called before filter, otherwise filter clears the visible list and finds nothing to
     * restore.
     */
    public void setAttachments(ArrayList<AttachmentData> attachments){
        this.allAttachments.clear();
        this.allAttachments.addAll(attachments);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_download_list, viewGroup, false));

    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder recyclerViewHolder, int position) {
        recyclerViewHolder.titleText.setText(attachments.get(position).getName());
        recyclerViewHolder.descText.setText(attachments.get(position).getDescription());
        recyclerViewHolder.downloadIcon.setTag(position);
        recyclerViewHolder.progressPie.setTag(position);
        recyclerViewHolder.openButton.setTag(position);

        // downloaded == 1 shows the open button in place of the download icon.
        if(attachments.get(position).getDownloaded()==1){
            recyclerViewHolder.openButton.setVisibility(View.VISIBLE);
            recyclerViewHolder.progressPie.setVisibility(View.GONE);
            recyclerViewHolder.downloadIcon.setVisibility(View.GONE);
        }else{
            recyclerViewHolder.openButton.setVisibility(View.GONE);
            recyclerViewHolder.downloadIcon.setVisibility(View.VISIBLE);
        }

        // A running download overrides the state above, showing the pie with the stored progress
        // so rebinding during a download keeps it visible.
        if(attachments.get(position).isDownloadStarted()){
            recyclerViewHolder.progressPie.setProgress(attachments.get(position).getProgress());
            recyclerViewHolder.downloadIcon.setVisibility(View.GONE);
            recyclerViewHolder.progressPie.setVisibility(View.VISIBLE);
        }
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText, descText;
        ImageView downloadIcon, statusIcon;
        Button openButton;
        private ProgressPieView progressPie;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            openButton = (Button) itemView.findViewById(R.id.open_button);
            titleText = (TextView) itemView.findViewById(R.id.video_title_text);
            descText = (TextView) itemView.findViewById(R.id.video_desc_text);
            downloadIcon = (ImageView) itemView.findViewById(R.id.download_icon);
            downloadIcon.setOnClickListener(this);
            progressPie = (ProgressPieView) itemView.findViewById(R.id.progress_pie);
            statusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
            statusIcon.setOnClickListener(this);
            openButton.setOnClickListener(this);
            statusIcon.setVisibility(View.GONE);
            progressPie.setVisibility(View.GONE);
            progressPie.setOnProgressListener(new ProgressPieView.OnProgressListener(){
                @Override
                public void onProgressChanged(int progress, int max) {
                    // On the first progress update the pie switches from image to text once. The
                    // list refresh is posted to the window's handler, so it runs after this
                    // callback returns rather than inside it.
                    if(!progressPie.isTextShowing()){
                        progressPie.setShowText(true);
                        progressPie.setShowImage(false);

                        activity.getWindow().getDecorView().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
                @Override
                public void onProgressCompleted() {
                    if(!progressPie.isImageShowing()){
                        progressPie.setShowImage(true);
                    }
                    progressPie.setShowText(false);
                    progressPie.setImageResource(R.drawable.ic_action_share);
                    openButton.setVisibility(View.VISIBLE);
                }
            });
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.download_icon){
                if (AppConstant.isNetworkAvailable(activity)) {
                    if (AppConstant.isNetworkAvailable(activity)) {
                        progressPie.setVisibility(View.VISIBLE);
                        // The flag is set before the task starts, so any rebind during the
                        // download keeps the pie showing.
                        attachments.get(getLayoutPosition()).setDownloadStarted(true);
                        // execute() uses AsyncTask's serial executor, so several download taps
                        // queue and run one after another.
                        new DownloadAttachmentTask(getLayoutPosition()).execute();
                        downloadIcon.setVisibility(View.GONE);

                    } else {
                        AppConstant.showNoInternetMessage(activity);
                    }
                }
            }else if(v.getId()==R.id.open_button){

                String fileURL= attachments.get(getLayoutPosition()).getFileUrl();
                // The name is the URL's last path segment, matching where DownloadAttachmentTask
                // wrote the file, e.g. "/docs/report.pdf" opens Conference/report.pdf.
                String fName = fileURL.substring(fileURL.lastIndexOf('/') + 1);
                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Conference"+"/"+fName;

                File openFile = new File(filePath);

                String extension = attachments.get(getLayoutPosition()).getFileType();


                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri pathUri = Uri.fromFile(openFile);

                Log.d("File filename",openFile.toString());
                Log.d("File type",extension);

                // The checks use contains and run in order, so "docx" matches the "doc" branch and
                // gets application/msword, "pptx" matches "ppt", and "png" gets image/jpeg.
                if(extension.contains("jpg") || extension.contains("jpeg") || extension.contains("png")) {
                    // Selected file is an image
                    intent.setDataAndType(pathUri, "image/jpeg");
                }else if(extension.contains("doc") || extension.contains("docx")){
                    intent.setDataAndType(pathUri, "application/msword");
                } else if(extension.contains("xlsx") || extension.contains("xls")){
                    intent.setDataAndType(pathUri, "application/vnd.ms-excel");
                }else if(extension.contains("pdf")) {
                    // Selected file is a PDF
                    intent.setDataAndType(pathUri, "application/pdf");
                }else if(extension.contains("txt")){
                    // Selected file is a text file
                    intent.setDataAndType(pathUri,"text/plain");
                }else if(extension.contains("ppt") || extension.contains("pptx")) {
                    // Selected file is a PPT
                    intent.setDataAndType(pathUri,"application/vnd.ms-powerpoint");
                }else if(extension.contains("gif")) {
                    // Selected file is a GIF
                    intent.setDataAndType(pathUri, "image/gif");
                }else {
                    // Any other type: let the user pick an app that opens any file
                    intent.setDataAndType(pathUri, "*/*");
                }

                // NEW_TASK lets the viewer app start in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                activity.startActivity(intent);
            }
        }


        public class DownloadAttachmentTask extends AsyncTask<String, String, String> {
            boolean succeeded;
            AttachmentData attachment;
            String fileName;

            public DownloadAttachmentTask(int position){
                // The AttachmentData is captured at construction, so later filtering that shifts
                // positions does not send progress to another row.
                this.attachment = attachments.get(position);
            }

            @Override
            protected String doInBackground(String... f_url) {
                int count;
                try {
                    URL url = new URL("https://api.conference.example:1344"+attachment.getFileUrl());
                    // This connection is used only to read the content length; openStream below
                    // opens a second connection for the bytes.
                    URLConnection conection = url.openConnection();
                    conection.connect();

                    // this will be useful so that you can show a tipical 0-100% progress bar
                    int lenghtOfFile = conection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream());

                    String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Conference";

                    fileName = url.getFile();
                    fileName = fileName.substring(fileName.lastIndexOf('/') + 1);

                    // A file with the same name in the folder is overwritten.
                    OutputStream output = new FileOutputStream(path+"/"+fileName);

                    byte data[] = new byte[1024];

                    long total = 0;

                    // Progress is total*100 divided by the length in long arithmetic, e.g. 512 of
                    // 2048 bytes gives 25.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        publishProgress(""+(int)((total*100)/lenghtOfFile));

                        // writing data to file
                        output.write(data, 0, count);
                    }
                    succeeded = true;

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    // A partial file would count as downloaded at the next sync
                    if (fileName != null) {
                        new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Conference/"+fileName).delete();
                    }
                }

                return null;
            }

            protected void onProgressUpdate(String... progress) {
                // Runs on the main thread; each chunk updates the row's progress and rebinds the
                // whole list.
                attachment.setProgress(Integer.parseInt(progress[0]));
                notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(String file_url) {
                onDownloadFinished(file_url);
            }

            protected void onDownloadFinished(String file_url){
                if(succeeded){
                    // Only the table flag is updated here, keyed by the attachment id; the next
                    // onCreate reads it back from the cursor.
                    tables.markAttachmentDownloaded(attachment.getId(), 1);
                }else{
                    tables.markAttachmentDownloaded(attachment.getId(), 0);
                    AppConstant.showRequestFailedMessage(activity);
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    public void filter(String text) {
        attachments.clear();
        // null restores every row; an empty string also keeps all rows, because every name
        // contains "".
        if(text == null){
            attachments.addAll(allAttachments);
        }
        else {
            // Matching is a case-insensitive substring test on the name in the default locale,
            // e.g. "rep" keeps "Quarterly Report".
            String lowertext = text.toLowerCase(Locale.getDefault());
            for (int i =0 ; i<allAttachments.size();i++) {
                try {

                    if (allAttachments.get(i).getName().toLowerCase(Locale.getDefault()).contains(lowertext)) {
                        attachments.add(allAttachments.get(i));
                    }
                }catch (Exception e){
                    // An item whose name throws, for example a null name, is skipped, and the rest
                    // are still checked.
                    e.printStackTrace();
                }
            }
        }

        if(attachments.size()==0) {
            // Uses the activity's static views, so an empty filter result shows the empty text in
            // place of the list.
            DashBoardAttachment.recyclerView.setVisibility(View.GONE);
            DashBoardAttachment.emptyText.setVisibility(View.VISIBLE);
        } else {
            DashBoardAttachment.recyclerView.setVisibility(View.VISIBLE);
            DashBoardAttachment.emptyText.setVisibility(View.GONE);
        }
        notifyDataSetChanged();
    }
}
