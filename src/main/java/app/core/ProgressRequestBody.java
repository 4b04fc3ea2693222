/*
 * Counts the bytes of a multipart body as it is written out, so upload progress can be reported.
 * writeTo wraps the destination stream in a ProgressOutputStream, which passes every write through
 * and then hands the running total to the listener. The listener interface declares no methods, so
 * the stream casts it to UploadProgressListener to call updateProgress.
 */
package app.core;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressRequestBody extends MultipartEntity {


    public final ProgressListener progressListener;

    public ProgressRequestBody(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        ProgressOutputStream progressOutputStream = new ProgressOutputStream(out, progressListener);
        super.writeTo(progressOutputStream);
    }

    public interface ProgressListener {
    }

    public static class ProgressOutputStream extends FilterOutputStream {
        public final ProgressListener listener;
        /**
         * The running total of bytes written through this stream, starting at 0 for each writeTo
         * call.
         */
        public long bytesWritten;

        public ProgressOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            bytesWritten = 0;
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            ((UploadProgressListener) listener).updateProgress(bytesWritten);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            bytesWritten += length;
            ((UploadProgressListener) listener).updateProgress(bytesWritten);
        }
    }
}
