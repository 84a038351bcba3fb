/*
 * Captures log4j output in a static text buffer that getLog reads. Every instance writes to one
 * shared SlothOutputStream, which keeps bytes only while setIsDebug(true) is in force and moves
 * them into the shared StringBuilder on each flush. shutdown empties the buffer and closes the
 * stream.
 */
package com.netease.sloth.flink.connector.filesystem.table.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Layout;
import org.apache.log4j.WriterAppender;

public class SlothLogAppender extends WriterAppender {

    /**
     * Static, so text from all appender instances accumulates in one buffer until shutdown clears
     * it.
     */
    private static StringBuilder sb = new StringBuilder();
    private static SlothOutputStream outputStream = new SlothOutputStream();

    public SlothLogAppender() {
    }

    /**
     * Calls activateOptions at once so the writer exists; the no-argument constructor leaves that
     * call to whoever configures the appender.
     */
    public SlothLogAppender(Layout layout) {
        setLayout(layout);
        activateOptions();
    }


    public static String getLog() {
        return sb.toString();
    }

    @Override
    public void activateOptions() {
        // The writer is attached before super.activateOptions runs, and it wraps the same shared
        // stream for every instance.
        setWriter(createWriter(outputStream));
        super.activateOptions();
    }

    public static void setIsDebug(boolean isDebug) {
        outputStream.setIsDebug(isDebug);
    }

    public static void shutdown() throws IOException {
        sb.delete(0, sb.length());
        outputStream.close();
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.WriterAppender#closeWriter()
     */
    @Override
    protected final void closeWriter() {
        super.closeWriter();
    }

    /**
     * Buffers written bytes only while debug mode is on and appends them to the shared log on flush.
     */
    private static class SlothOutputStream extends OutputStream {


        private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        private boolean isDebug;

        /**
         * The constructor.
         */
        SlothOutputStream() {
        }

        /**
         *
         * @param isDebug the isDebug to set
         */
        public final void setIsDebug(boolean isDebug) {
            this.isDebug = isDebug;
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#close()
         */
        @Override
        public void close() throws IOException {
            if (this.isDebug) {
                this.outputStream.close();
            }
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#flush()
         */
        @Override
        public void flush() throws IOException {
            // toString decodes the bytes with the platform default charset; the reset afterwards
            // keeps the same bytes from being appended again on the next flush.
            if (this.isDebug) {
                this.outputStream.flush();
                sb.append(this.outputStream.toString());
                this.outputStream.reset();
            }
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#write(byte[])
         */
        @Override
        public void write(byte[] b) throws IOException {
            // With debug off the bytes are dropped, not held, so switching debug on later does not
            // bring them back.
            if (this.isDebug) {
                this.outputStream.write(b);
            }
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        @Override
        public void write(byte[] b, int off, int len) {
            if (this.isDebug) {
                this.outputStream.write(b, off, len);
            }
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#write(int)
         */
        @Override
        public void write(int b) {
            if (this.isDebug) {
                this.outputStream.write(b);
            }
        }
    }

}
