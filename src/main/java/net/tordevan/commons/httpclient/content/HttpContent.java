/*
 * Wraps a body whose bytes come from a subclass-supplied stream and lets them be copied to an
 * output stream or read as a cached byte array. getContent buffers writeTo's output once into
 * content. After that, writeTo replays the cached bytes. Before that, writeTo opens a new stream
 * through openStream and refuses a second open when the subclass reports the content as not
 * repeatable.
 */
package net.tordevan.commons.httpclient.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import source.ContentSource;

public abstract class HttpContent {

    public final ContentSource source;
    public boolean streamed = false;
    public byte[] content;

    public HttpContent(final ContentSource source) {
        this.source = source;
    }

    /**
     * @return Is the content repeatable
     */
    public abstract boolean isRepeatable();

    /**
     * @return The length of the content
     */
    public abstract int getLength();

    /**
     * Open the stream for this content.
     *
     * @return A new stream
     * @throws IOException If an error occurs while opening the stream
     */
    public abstract InputStream openStream() throws IOException;

    /**
     * @return The content of this content
     * @throws IOException If an error occurs while reading the content
     */
    public final byte[] getContent() throws IOException {
        if (this.content == null) {
            // getLength is only a size hint: a non-positive length falls back to a 1024-byte
            // initial buffer, which ByteArrayOutputStream grows as needed.
            int length = this.getLength() > 0 ? this.getLength() : 1024;
            try (ByteArrayOutputStream out = new ByteArrayOutputStream(length)) {
                this.writeTo(out);
                this.content = out.toByteArray();
            }
        }
        return this.content;
    }

    /**
     * Write the content to the given stream.
     *
     * @param out The stream to write to
     * @throws IOException If an error occurs while writing the content
     */
    public final void writeTo(final OutputStream out) throws IOException {
        InputStream in;
        if (this.content != null) in = new ByteArrayInputStream(this.content);
        else {
            // streamed is set before openStream runs, so even a failed open counts as the one
            // allowed use for non-repeatable content.
            if (this.streamed && !this.isRepeatable()) throw new IOException("This content cannot be streamed multiple times");
            this.streamed = true;
            in = this.openStream();
        }

        try (InputStream input = in) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) >= 0) out.write(buffer, 0, read);
        }
    }

}
