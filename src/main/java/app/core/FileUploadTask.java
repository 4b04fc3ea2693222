/*
 * Runs a message's file upload off the main thread as an AsyncTask. doInBackground posts multipart
 * uploads to the API file endpoint, sending the client's session id as the auth header, and
 * onPostExecute applies the result on the main thread. The message, client and listener id come
 * from the constructor, not from execute's arguments. The listener id selects the StatusListener
 * in SdkState, which receives both progress and errors. Progress reaches that listener through
 * ProgressRequestBody and UploadProgressListener, which divide by contentLength.
 */
package app.core;

import android.os.AsyncTask;

import app.chat.db.ChatDatabase;
import app.chat.util.ChatUtils;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the message file, plus a thumbnail for types 2 and 3, then stores the returned names and
 * sends the message. A failed upload is reported to the message's status listener instead.
 */
public class FileUploadTask extends AsyncTask<Message, Integer, String[]> {
    public int listenerId;
    public Message message;
    public HttpClient httpClient;
    public MilatroClient milatroClient;
    public HttpPost uploadRequest;
    /**
     * The total size of the main file's multipart body, which UploadProgressListener uses to turn
     * bytes written into a percentage; it stays 0 until the body is built.
     */
    public long contentLength = 0;

    public FileUploadTask(MilatroClient milatroClient, int listenerId, Message message) {
        this.milatroClient = milatroClient;
        this.listenerId = listenerId;
        this.message = message;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String[] doInBackground(Message... msgs) {
        String fileResponse = null;
        String thumbResponse = null;
        try {
            // Kết nối upload file
            httpClient = new DefaultHttpClient();
            uploadRequest = new HttpPost(ApiConfig.getInstance().baseUrl + "/v1/file/upload?uploadType=multipart");
            uploadRequest.setHeader("X-MILATRO-AUTH", milatroClient.getSessionId());
            // May be null when no listener is registered under this id, in which case
            // UploadProgressListener reports nothing.
            StatusListener listener = SdkState.statusListeners.get(listenerId);
            MultipartEntity body = new ProgressRequestBody(new UploadProgressListener(this, listener));
            File file = new File(message.getFilePath());
            body.addPart("file", new FileBody(file));
            uploadRequest.setEntity(body);
            // Set before execute, because the body is written, and progress is computed from this
            // value, while execute runs.
            contentLength = body.getContentLength();
            HttpResponse response = httpClient.execute(uploadRequest);
            HttpEntity httpEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                fileResponse = EntityUtils.toString(httpEntity);
            } else {
                // This text is not JSON, so the parsing below fails and leaves the file name
                // empty.
                fileResponse = "Error occurred! Http Status Code: " + statusCode;
            }
            // TYPE_VIDEO and TYPE_PHOTO also need a thumbnail, sent in a second POST through the
            // same request object and auth header.
            int type = message.getType();
            if (type == Message.TYPE_VIDEO || type == Message.TYPE_PHOTO) {
                // Upload thumbnail
                File thumbFile = new File(message.getThumbnail());
                // A plain MultipartEntity, so the thumbnail upload reports no progress.
                MultipartEntity thumbBody = new MultipartEntity();
                thumbBody.addPart("file", new FileBody(thumbFile));
                uploadRequest.setEntity(thumbBody);
                response = httpClient.execute(uploadRequest);
                httpEntity = response.getEntity();
                statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    thumbResponse = EntityUtils.toString(httpEntity);
                } else {
                    thumbResponse = "Error occurred! Http Status Code: " + statusCode;
                }
            }
        } catch (IOException e) {
            // An IOException in either upload ends both, keeping any response read so far; a
            // response that was never read leaves its name empty.
            e.printStackTrace();
        }
        // Slot 0 is the file name and slot 1 the thumbnail name. Each stays "" unless its response
        // is JSON with result code 0.
        String[] files = new String[]{"", ""};
        if (fileResponse != null) {
            try {
                JSONObject jo = new JSONObject(fileResponse);
                int r = jo.getInt("r");
                if (r == 0) {
                    files[0] = jo.getString("filename");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (thumbResponse != null) {
            try {
                JSONObject jo = new JSONObject(thumbResponse);
                int r = jo.getInt("r");
                if (r == 0) {
                    files[1] = jo.getString("filename");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A name left "" means its upload failed (network, unreadable file or error reply).
        if (files[0].length() == 0 || ((message.getType() == Message.TYPE_VIDEO || message.getType() == Message.TYPE_PHOTO) && files[1].length() == 0)) {
            return null;
        }
        return files;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
    }

    @Override
    public void onPostExecute(String[] result) {
        // Null when an upload failed: the message is neither updated nor sent.
        if (result != null && result.length > 0) {
            // result[0] is the uploaded file name and result[1] the thumbnail name, which is ""
            // for types without a thumbnail.
            message.setFileUrl(result[0]);
            if (result.length > 1) {
                message.setThumbnailUrl(result[1]);
            }
            // The names are saved to the database before sending.
            ChatDatabase.getInstance(milatroClient.getContext()).updateMessageFiles(message);
            ChatUtils.sendChatMessage(milatroClient, listenerId, message);
        } else {
            StatusListener listener = SdkState.statusListeners.get(listenerId);
            if (listener != null) {
                // Reported with code -1 and a fixed text; if no listener is registered, the
                // failure goes unreported.
                listener.onError(new MilatroError(-1, "Failed to upload the file."));
            }
        }
    }
}
