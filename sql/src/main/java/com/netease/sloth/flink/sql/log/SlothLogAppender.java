/*
 * A log4j appender whose writer targets one static stream shared by every instance. In debug mode,
 * bytes are buffered and moved into a static StringBuilder on each flush, and getLog returns that
 * text. Otherwise every write, flush and close is dropped. Debug starts as false, so
 * setIsDebug(true) must come before logging for anything to be captured. shutdown clears the
 * gathered text and closes the stream.
 */
package com.netease.sloth.flink.sql.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Layout;
import org.apache.log4j.WriterAppender;

/**
 * log4j的appender 收集job执行日志,以字符串的格式收集
 *
 */
public class SlothLogAppender extends WriterAppender {

  /**
   * Static, so text from all appender instances accumulates in one place until shutdown empties
   * it.
   */
  private final static StringBuilder sb = new StringBuilder();

  private static final SlothOutputStream outputStream = new SlothOutputStream();

  public SlothLogAppender(){

  }

  /**
   * @param layout pattern layout
   */
  public SlothLogAppender(Layout layout) {
    setLayout(layout);
    // Must follow setLayout so the writer is installed with the layout already set.
    activateOptions();
  }

  public static String getLog(){
    return sb.toString();
  }


  @Override
  public void activateOptions() {
    // Each activation wraps the same static stream in a new writer, so reactivating never loses
    // the shared buffer.
    setWriter(createWriter(outputStream));
    super.activateOptions();
  }

  public static void setIsDebug(boolean isDebug){
    outputStream.setIsDebug(isDebug);
  }

  static public void shutdown() throws IOException {
    // Clears the text first; the close that follows is ignored unless debug is on.
    sb.delete(0, sb.length());
    outputStream.close();
  }


  /**
   * 内部类
   */
  private static class SlothOutputStream extends OutputStream{

        private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();


        private boolean isDebug;


        SlothOutputStream(){

        }

        public final void setIsDebug(boolean isDebug){
          this.isDebug = isDebug;
        }

        @Override
        public void close() throws IOException {
            // Closing a ByteArrayOutputStream has no effect, so the buffer stays usable after
            // shutdown in debug mode too.
            if (!isDebug) {
              return;
            }
          outputStream.close();
          }

        @Override
        public void flush() throws IOException {
          if (!isDebug) {
            return;
          }
          outputStream.flush();
          // Decodes the buffered bytes with the platform default charset and appends them; reset
          // then ensures the next flush adds only newer bytes.
          sb.append(outputStream.toString());
          outputStream.reset();
        }

        @Override
        public void write(byte[] b) throws IOException {
          if (!isDebug) {
            return;
          }
          outputStream.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
          if (!isDebug) {
            return;
          }
          outputStream.write(b, off, len);
        }

        @Override
        public void write(int b) {
          if (!isDebug) {
            return;
          }
          outputStream.write(b);
        }
    }

  @Override
  protected final void closeWriter() {
    super.closeWriter();

  }

}
