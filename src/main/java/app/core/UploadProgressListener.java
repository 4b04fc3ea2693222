/*
 * Turns the bytes written by a ProgressOutputStream into a whole percentage of the task's
 * contentLength and passes it to the status listener, if there is one. Example: 512 of 2048 bytes
 * gives 25.
 */
package app.core;

import com.milatro.listener.StatusListener;

public class UploadProgressListener implements ProgressRequestBody.ProgressListener {

    public final FileUploadTask task;
    public final StatusListener statusListener;

    public UploadProgressListener(FileUploadTask task, StatusListener statusListener) {
        this.task = task;
        this.statusListener = statusListener;
    }

    public void updateProgress(long numBytes) {
        if (statusListener != null) {
            int progress = (int) ((float) numBytes / (float) task.contentLength * 100);
            statusListener.onProgress(progress);
        }
    }
}
