import java.io.IOException;
import java.io.Reader;

/**
 * <br>
 * Buffered reader with iterative readLine() 
 */
public final class LineReader extends Reader {

	private Reader in; 
	private char[] buffer;
	private int count;
	private int pos;
	/**
	 * Values of -1 and below both mean no mark: -1 is the initial state and fill() sets -2 once
	 * the read-ahead passes markLimit.
	 */
	private int markPos = -1;
	private int markLimit = 0;
	private static int defaultBufferSize = 8 * 1024;	
	private static int defaultLineLength = 80;	
	private boolean isSiemens = false;	


	private LineReader(Reader in, int size) {
		super(in); 
		if (size <= 0) {
			throw new IllegalArgumentException("Buffer size <= 0"); 
		} 

		this.in = in;		
		this.count = 0;
		this.pos = 0;
		// Siemens devices read lines directly from the underlying reader without a buffer
		try {
			// The class probe decides the mode. Only when it fails is a buffer allocated, so
			// buffer stays null on the line-by-line path.
			Class.forName("com.siemens.mp.game.Sound");
			isSiemens = true;
		}
		catch (Throwable t) {
		}
		if (!isSiemens) {
			this.buffer = new char[size]; 
		}
	}


	public LineReader(Reader reader) {
		this(reader, defaultBufferSize); 
	}
	

	private void ensureOpen() throws IOException {  
		if (in == null) {
			throw new IOException("Stream closed"); 
		} 
	} 


	/**
	 * Refills the buffer while keeping any marked chars. For example, with markPos 100, pos 150
	 * and markLimit 80, 50 chars move to the front and new data lands at index 50.
	 */
	private void fill() throws IOException {
		int dst;
		if (markPos <= -1) {
			dst = 0;
		}
		else {
			int delta = pos - markPos;
			if (delta >= markLimit) {
				markPos = -2;
				markLimit = 0;
				dst = 0;
			}
			else if (markLimit <= buffer.length) {
				System.arraycopy(buffer, markPos, buffer, 0, delta);
				markPos = 0;
				dst = delta;
			}	
			else {
				char nbuffer[] = new char[markLimit];
				System.arraycopy(buffer, markPos, nbuffer, 0, delta);
				buffer = nbuffer;

				markPos = 0;
				dst = delta;
			}
		}

		int n;
		// Repeats zero-length reads. At end of stream, count and pos are left unchanged, so
		// callers detect the end as pos >= count.
		do {
			n = in.read(buffer, dst, buffer.length - dst);
		} while (n == 0);
		if (n > 0) {
			count = dst + n;
			pos = dst;
		}
	}
	

	public final int read() throws IOException {
		synchronized (lock) {
			ensureOpen();		
			if (pos >= count) {
				fill();
				if (pos >= count) {
					return -1;
				}
			} 
			return buffer[pos++];
		}
	}


	public final int read(char dst[], int off, int len) throws IOException {
		synchronized (lock) {
			ensureOpen();
			if (pos >= count) {
				// An empty buffer, no mark and a request at least as large as the buffer go
				// straight to the underlying reader, skipping a copy.
				if (len >= buffer.length && markPos <= -1) {
					return in.read(dst, off, len);
				}
				fill();
			}
			if (pos >= count) {
				return -1; 
			}
			int n = Math.min(len, count - pos); 
			System.arraycopy(buffer, pos, dst, off, n);			
			pos += n;
			return n;			
		}
	}


	/**
	 * Reads a line of chars from the strem, terminated by CR, LF, or CRLF. 
	 * @return the line of chars read or <code>null</code> if the end of the stream has been reached.
	 * @throws java.io.IOException
	 */
	public final String readLine() throws IOException {
		if (isSiemens) {
			return readLineSiemens(); 
		}
		
		StringBuffer line = new StringBuffer(defaultLineLength);  
		synchronized (lock) {
			ensureOpen();
			for (;;) {
				if (pos >= count) {
					fill();
				}
				if (pos >= count) {
					return (line.length() > 0 ? line.toString() : null ); 
				}

				boolean isEOL = false;
				char ch = 0;
				int off = pos; 
				while (off < count  &&  !(isEOL = ((ch = buffer[off]) == '\n'  ||  ch == '\r'))) {
					off++;
				}
				line.append(buffer, pos, off - pos);
				pos = off;
				if (isEOL) { 
					pos++; 
					// CRLF counts as one terminator. The LF may sit past the buffer end, so a
					// refill is tried before checking for it.
					if (ch == '\r') { 
						if (pos >= count) {
							fill();
						}
						if (pos < count  &&  buffer[pos] == '\n') {
							pos++;
						}
					}
					break;				
				}
			} // for 		
			return line.toString();
		} // synchronized 
	}
	

  public final void close() throws IOException {
    synchronized(lock) {
			if (in == null) {
				return; 
			}
      in.close();
      in = null;
      buffer = null;
    }
  }
	
	
	/**
	 * Reads a line of chars directly from the underlying reader, terminated by LF; CR chars are skipped. 
	 * @return the line of chars read, or <code>null</code> if the end of the stream has been reached or reading failed before a char was read.
	 */
	private String readLineSiemens() { 	
		StringBuffer sb = new StringBuffer(defaultLineLength);
		
		int c = -1;
		char ch;

		try {
			do {
				c = in.read();
				if (c == -1) {
					break;	
				}
				ch = (char) c; 
				// CR is dropped wherever it appears and only LF ends the line.
				if (ch == '\r') {
					continue;	
				}
				if (ch == '\n') {
					break;
				}		
				sb.append(ch);
			} while (c != -1);
		}
		catch (Throwable t) {
			
		}
		
		// As in readLine(), null marks the end, so an empty line is told apart from it.
		return (c == -1 && sb.length() == 0) ? null : sb.toString();
	}


}
