/*
 * Tees everything printed through it into a Swing text area and, when one is given, into a second
 * PrintStream. Byte writes go through an anonymous OutputStream that appends the bytes as text to
 * the area and forwards the same bytes. The append overrides skip that stream and send the
 * characters straight to both targets.
 */
package jp.ac.valrivex.eng.kagawa_lab.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;

class JTextAreaStream extends PrintStream {
    private JTextArea textArea;
    private PrintStream another;
    /**
     * A null another is allowed; output then reaches only the text area. The inner stream uses the
     * constructor parameters, not the fields, because it is built in the super call before the
     * fields are assigned.
     */
    public JTextAreaStream(JTextArea textArea, PrintStream another) {
        super(new OutputStream() {

            @Override
            public void write(int b) throws IOException {
                textArea.append(new String(new byte[] { (byte) b }));
                if (another != null) another.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                textArea.append(new String(b, off, len));
                if (another != null) another.write(b, off, len);
            }
        });
        this.textArea = textArea;
        this.another = another;
    }
    @Override
    public PrintStream append(char c) {
        textArea.append(new String(new char[] { c }));
        if (another != null) another.append(c);
        return this;
    }
    @Override
    public PrintStream append(CharSequence csq) {
        textArea.append(csq.toString());
        if (another != null) another.append(csq);
        return this;
    }
    @Override
    public PrintStream append(CharSequence csq, int start, int end) {
        textArea.append(csq.subSequence(start, end).toString());
        if (another != null) another.append(csq, start, end);
        return this;
    }
}
