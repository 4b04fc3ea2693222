package app.core;

import android.os.AsyncTask;

import app.chat.db.ChatDatabase;
import app.chat.util.ChatUtils;
import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import j.a.a.r;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the message file, plus a thumbnail for types 2 and 3, then stores the returned names and
 * sends the message.
 */
public class FileUploadTask extends AsyncTask<Message, Integer, String[]> {
    public int listenerId;
    public Message message;
    public HttpClient httpClient;
    public MilatroClient milatroClient;
    public j.a.a.h0.m.h_2 uploadRequest;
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
            httpClient = new j.a.a.m0.g.j_2();
            uploadRequest = new j.a.a.h0.m.h_2(ApiConfig.getInstance().baseUrl + "/v1/file/upload?uploadType=multipart");
            uploadRequest.q("X-MILATRO-AUTH", milatroClient.getSessionId());
            StatusListener listener = SdkState.statusListeners.get(listenerId);
            j.a.a.l0.g.j_2 body = new ProgressRequestBody(new UploadProgressListener(this, listener));
            File file = new File(message.getFilePath());
            body.i("file", new j.a.a.l0.g.m.c_2(file));
            uploadRequest.h = body;
            // Must be read before sending so the progress percentage has a denominator.
            contentLength = body.h();
            r response = ((j.a.a.m0.g.a) httpClient).G(uploadRequest);
            j.a.a.j_2 httpEntity = response.c();
            int statusCode = response.v().c();
            if (statusCode == 200) {
                fileResponse = j.a.a.r0.c_2.c(httpEntity);
            } else {
                fileResponse = "Error occurred! Http Status Code: " + statusCode;
            }
            int type = message.getType();
            // The thumbnail reuses the same request and auth header, only swapping the body. Its
            // body has no progress wrapper.
            if (type == 3 || type == 2) {
                // Upload thumbnail
                File thumbFile = new File(message.getThumbnail());
                j.a.a.l0.g.j_2 thumbBody = new j.a.a.l0.g.j_2();
                thumbBody.i("file", new j.a.a.l0.g.m.c_2(thumbFile));
                uploadRequest.h = thumbBody;
                response = ((j.a.a.m0.g.a) httpClient).G(uploadRequest);
                httpEntity = response.c();
                if (response.v().c() == 200) {
                    thumbResponse = j.a.a.r0.c_2.c(httpEntity);
                } else {
                    thumbResponse = "Error occurred! Http Status Code: " + statusCode;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Slot 0 is the file name and slot 1 the thumbnail name. Each stays "" unless its response
        // is JSON with r == 0.
        String[] files = new String[]{"", ""};
        if (fileResponse != null) {
            try {
                // Error strings are not JSON, so their parsing fails here and the slot stays "".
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
        return files;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
    }

    @Override
    public void onPostExecute(String[] result) {
        // Always true for this task's result, so the message is updated and sent even when names
        // are empty.
        if (result != null && result.length > 0) {
            message.setFileUrl(result[0]);
            if (result.length > 1) {
                message.setThumbnailUrl(result[1]);
            }
            ChatDatabase.getInstance(milatroClient.getContext()).updateMessageFiles(message);
            ChatUtils.sendChatMessage(milatroClient, listenerId, message);
        }
    }
}
