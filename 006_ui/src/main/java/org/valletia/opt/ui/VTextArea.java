package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;

import org.valletia.util.Print;

/**
*** Multi-line text area for the custom VPanel dialog panel. (extends VBox)
**/

public class VTextArea 
    extends VBox
{
    
    // ------------------------------------------------------------------------
    
    /* Text "Read-Only" background color */
    public static final Color READONLY_BACKGROUND_COLOR = new Color(245,245,245);

    // ------------------------------------------------------------------------
    
    public interface VTextInterface
    {
        /* Standard JTextComponent methods */
        public Document getDocument();
        public void setRows(int row);
        public void setColumns(int col);
        public void setLineWrap(boolean wrap);
        public void setWrapStyleWord(boolean wrap);
        public int  getLineCount();
        public int  getLineEndOffset(int line) throws BadLocationException;
        public int  getLineOfOffset(int ofs)   throws BadLocationException;
        public int  getCaretPosition();
        public void setCaretPosition(int caretPos);
        public void insert(String text, int pos);
        public void append(String text);
        public void replaceRange(String str, int start, int end);
        /* Standard JComponent methods */
        public void setText(String text);
        public String getText();
        public void setFont(Font font);
        public void setEditable(boolean editable);
        public void setEnabled(boolean enable);
        public void setBackground(Color bg);
        public void setForeground(Color fg);
    }
    
    // ------------------------------------------------------------------------
    
    private VTextInterface  textArea    = null;
    private JScrollPane     scrollPane  = null;

    // ------------------------------------------------------------------------
    
    /**
    *** Constructor
    **/
    public VTextArea(int rows)
    {
        this();
        this.setRows(rows);
    }

    /**
    *** Constructor
    **/
    public VTextArea(int rows, int cols)
    {
        this();
        this.setRows(rows);
        this.setColumns(cols);
    }

    /**
    *** Constructor
    **/
    public VTextArea()
    {
        this(null, null, false);
    }

    /**
    *** Constructor
    **/
    public VTextArea(String title, String label, boolean bordered)
    {
        super(title, label, bordered);
        // JTextArea
        this.textArea = this.createTextArea();
        // Every insert or removal marks the field dirty, including those made by setValue,
        // appendText, setLineCount and setTextLength, not only those made by user typing.
        this.textArea.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent ev) {
                // attribute changes do not mark the field dirty
            }
            public void insertUpdate(DocumentEvent ev) {
                VTextArea.this.setDirty();
            }
            public void removeUpdate(DocumentEvent ev) {
                VTextArea.this.setDirty();
            }
        });
        // The cast requires createTextArea to return a Component. An override returning only a
        // VTextInterface fails here with a ClassCastException.
        super.setComponentListeners((Component)this.textArea);
        // scrollPane
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.5, 0, 1);
        this.scrollPane = new JScrollPane((Component)this.textArea);
        this.add(this.scrollPane, this.getDefaultGBC());
    }

    // ------------------------------------------------------------------------

    /* return Text Component */
    public VTextInterface getTextInterface()
    {
        return this.textArea;
    }

    // ------------------------------------------------------------------------

    /* set preferred text display Rows */
    public void setRows(int rows)
    {
        this.textArea.setRows(rows);
        // Pins the minimum height to the preferred height for the new row count so the layout
        // cannot shrink the box below the requested rows.
        this.setMinimumHeight(this.getPreferredSize().height);
    }

    /* set preferred text display Columns */
    public void setColumns(int cols)
    {
        this.textArea.setColumns(cols);
        // Pins the minimum width to the preferred width for the new column count, as setRows does
        // for height.
        this.setMinimumWidth(this.getPreferredSize().width);
    }

    /**
    *** Sets the line-wrapping policy of the text area: if the value is 
    *** true, structural lines are displayed as a series of wrapped "virtual"
    *** lines, "word-wrapping" paradigm is used:  lines will wrap at word 
    *** boundarie (whitespace) if they extend beyond the width of the viewport.
    **/
    public void setLineWrap(boolean wrap)
    {
        this.textArea.setLineWrap(wrap);
        // Word-boundary wrapping is always turned on whatever wrap is, so the wrap style only
        // matters once line wrap itself is enabled.
        this.textArea.setWrapStyleWord(true);
    }

    /* set vertical scrolling */
    public void setVerticalScrolling(boolean enable)
    {
        if (enable) {
            this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        } else {
            this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        }
    }

    /* set horizontal scrolling */
    public void setHorizontalScrolling(boolean enable)
    {
        if (enable) {
            this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        } else {
            this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }
    }
    
    // ------------------------------------------------------------------------
    
    /* get text line count */
    public int getLineCount()
    {
        return this.textArea.getLineCount();
    }

    /* set text line count */
    // -- remove lines from beginning of the buffer if exceeding supplied count
    public void setLineCount(int lineCount)
    {
        // Zero or a negative count clears all text.
        if (lineCount <= 0) {
            this.textArea.setText("");
        } else {
            int lc = this.getLineCount();
            if (lineCount < lc) {
                try {
                    // Removes every line before the last lineCount lines. With lc=10 and
                    // lineCount=3 this is the end offset of line 6, so lines 0 to 6 (7 lines) are
                    // deleted and 3 remain.
                    int end = this.textArea.getLineEndOffset(lc - lineCount - 1);
                    this.textArea.replaceRange("", 0, end);
                } catch (BadLocationException ble) {
                    // error
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    /* replacements:
     *   <newline> == "\n"
     *   "\"       == "\\"
     *
     * "\n\r\\\t" => "\\n\\\\\\t"
     * "\n"       => "\\n"
     * "\r"       => ""
     * "\\\\"     => "\\\\\\\\"
     * '\t'       => "\\t"
     *
     * "\\n\\r\\\\\\t" => "\n\\\t"
     * "\\n"           => "\n"
     * "\\\\"          => "\\"
     * "\\t"           => "\t"
     */

    private boolean encodedText = true;

    /**
    *** Sets the encoded-text state for this text field. <br>
    *** If the text state is "true" (the default), characters sent are first "encoded" before
    *** sending to the owner, and text received from the owner is passed through a "decoder".
    *** @param flag  True if the text field contains encoded text, false otherwise
    **/
    public void setEncodedText(boolean flag)
    {
        this.encodedText = flag;
    }
    
    /**
    *** Gets the encoded-text state for this text field.
    *** @return  True if the text field contains encoded text, false otherwise
    **/
    public boolean isEncodedText()
    {
        return this.encodedText;
    }
   
    /**
    *** Encode text, which will (in this implementation) escape the following
    *** characters;<br>'\\','\n','\t' ==> "\\\\","\\n","\\t"
    *** @param text  The text to encode
    *** @return The encoded text String
    **/
    public static String encodeText(String text)
    {
        // A tab becomes backslash-t, a newline becomes backslash-n and a backslash is doubled. A
        // null input returns null.
        if (text == null) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            for (int c = 0; c < text.length(); c++) {
                char ch = text.charAt(c);
                if (ch == '\\') {
                    sb.append("\\\\");
                } else
                if (ch == '\n') {
                    sb.append("\\n");
                } else
                if (ch == '\r') {
                    // Ignored/Removed
                } else
                if (ch == '\t') {
                    sb.append("\\t");
                } else {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }
    }

    /**
    *** Decode text, which will (in this implementation) replace any of the following
    *** character sequences;<br>"\\\\","\\n","\\t" ==> '\\','\n','\t'
    *** @param text The encoded text to decode
    *** @return The decoded text String
    **/
    public static String decodeText(String text)
    {
        // A null input returns null. This reverses encodeText except for carriage returns, which
        // encodeText already removed.
        if (text == null) {
            return null;
        } else {
            int len = text.length();
            StringBuffer sb = new StringBuffer();
            for (int c = 0; c < len; c++) {
                char ch = text.charAt(c);
                if (ch == '\\') {
                    if ((c + 1) < len) {
                        // Consumes the character after a backslash as part of the escape. Any
                        // other second character is dropped together with the backslash, so "a\qb"
                        // decodes to "ab".
                        char ch2 = text.charAt(++c);
                        if (ch2 == '\\') {
                            sb.append("\\");
                        } else
                        if (ch2 == 'n') {
                            sb.append("\n");
                        } else
                        if (ch2 == 'r') {
                            // Ignored/Removed
                        } else
                        if (ch2 == 't') {
                            sb.append("\t");
                        } // else unrecognized (omitted)
                    } else {
                        // trailing backslash is kept as-is
                        sb.append(ch);
                    }
                } else {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }
    }

    // ------------------------------------------------------------------------

    /* insert text at cursor point */
    public void insertTextAtCursor(String text)
    {
        // The caret is read before the null check. Only non-null text fires an action; appendText
        // never fires one.
        int pos = this.textArea.getCaretPosition();
        if (text != null) {
            if (this.isEncodedText()) {
                this.textArea.insert(decodeText(text), pos);
                this.fireAction();
            } else {
                this.textArea.insert(text, pos);
                this.fireAction();
            }
        }
    }

    /* append text to end of existing text block */
    public void appendText(String text)
    {
        this.appendText(text, false);
    }

    /* append text to end of existing text block */
    public void appendText(String text, boolean moveCaret)
    {
        if (text != null) {
            // With encoding on, escapes such as backslash-n in the supplied text are turned into
            // real characters before they are appended.
            String tx = this.isEncodedText()? decodeText(text) : text;
            this.textArea.append(tx);
            if (moveCaret) {
                try {
                    // The end of the text is the position just after the last appended character.
                    // Any failure to move the caret is ignored.
                    int caretPos = textArea.getText().length();
                    this.textArea.setCaretPosition(caretPos);
                } catch (Throwable th) {
                    // continue
                }
            }
        }
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Prints the specified text to the end of existing text
    *** where the "caret" is moved to the end of the added text.
    *** No line-end character is added to the end of the specified text.
    *** @param text  The text to print 
    **/
    public void print(String text)
    {
        this.appendText(text, true);
    }

    /**
    *** Prints the specified text to the end of existing text 
    *** where the "caret" is moved to the end of the added text.
    *** A newline character is added to the end of the specified text.
    *** @param text  The text to print
    **/
    public void println(String text)
    {
        this.appendText(text, true);
        // The newline is appended even when text is null, because appendText skips only the null
        // text.
        this.appendText("\n", true);
    }

    // ------------------------------------------------------------------------

    /* set text value */
    public void setValue(Object text)
    {
        String t1 = (text != null)? text.toString() : "";
        String t2 = this.isEncodedText()? decodeText(t1) : t1;
        int caretPos = Math.min(t2.length(), this.textArea.getCaretPosition());
        // setText moves the caret, so the old caret is read first and clamped to the new length
        // before it is restored. For example, caret 50 with new text of 20 characters ends at 20.
        // A failed restore is ignored.
        this.textArea.setText(t2); // updates Caret position!!!
        try { this.textArea.setCaretPosition(caretPos); } catch (Throwable t) {}
    }

    /* get text value */
    public Object getValue()
    {
        // Leading and trailing whitespace, including newlines, is trimmed before encoding, so the
        // returned value never keeps them.
        String t = this.textArea.getText().trim();
        return this.isEncodedText()? encodeText(t) : t;
    }
    
    // ------------------------------------------------------------------------

    public void setTextFont(Font f)
    {
        this.textArea.setFont(f);
    }

    // ------------------------------------------------------------------------

    /* get actual text length */
    public int getTextLength()
    {
        return this.textArea.getText().length();
    }

    /* set text length */
    // -- remove lines from beginning of the buffer if exceeding supplied length
    public void setTextLength(int textLen)
    {
        // Zero or a negative length clears all text.
        if (textLen <= 0) {
            this.textArea.setText("");
        } else {
            int tl = this.getTextLength();
            if (textLen < tl) {
                try {
                    // Finds the line holding the first character that must go and deletes through
                    // the end of that line. Only whole lines are dropped, so the result is at most
                    // textLen characters. With tl=100 and textLen=30, the line holding offset 70
                    // and everything before it is removed.
                    int lineNum  = this.textArea.getLineOfOffset(tl - textLen);
                    int delLen = this.textArea.getLineEndOffset(lineNum);
                    this.textArea.replaceRange("", 0, delLen);
                } catch (BadLocationException ble) {
                    // error
                }
            }
        }
    }
    
    // ------------------------------------------------------------------------

    /* set cursor position */
    public void setCursorPosition(int caretPos)
    {
        try {
            int maxLen = this.textArea.getText().length();
            // Any position outside 0 to the text length, such as -1, moves the caret to the end of
            // the text.
            if ((caretPos < 0) || (caretPos > maxLen)) { caretPos = maxLen; }
            this.textArea.setCaretPosition(caretPos);
        } catch (Throwable th) {
            // continue
        }
    }
    
    // ------------------------------------------------------------------------

    /* copy data to clipboard */
    public void copyToClipboard()
    {
        String text = this.textArea.getText();
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection ss = new StringSelection(text);
        // The selection is also passed as clipboard owner, so it is the object notified when its
        // contents are replaced.
        clipboard.setContents(ss, ss);
    }

    // ------------------------------------------------------------------------
    
    /* 'readOnly' state has changed for this component, update UI accordingly */
    public void readOnlyStateChanged(boolean readOnly)
    {
        // The field stays read-only if either the new state or the component's own read-only flag
        // says so.
        boolean R = readOnly || this._isReadOnly();
        this.textArea.setEditable(!R);
        // The background is changed only while enabled, so the light gray set for the disabled
        // state is not overwritten here.
        if (this.isEnabled()) {
            this.textArea.setBackground(R? READONLY_BACKGROUND_COLOR : Color.white);
        }
    }

    /* 'enabled' state has changed for this component, update UI accordingly */
    protected void enabledStateChanged(boolean enabled)
    {
        // textArea stays null until the constructor body assigns it, so this guard covers any call
        // made while the VBox constructor runs.
        if (this.textArea != null) {
            // The field is enabled only when both the new state and the component's own enabled
            // flag allow it.
            boolean E = enabled && this._isEnabled();
            this.textArea.setEnabled(E);
            // A read-only field keeps its read-only background; only editable fields switch
            // between white and light gray.
            if (!this.isReadOnly()) {
                this.textArea.setBackground(E? Color.white : Color.lightGray);
            }
        }
    }

    // ------------------------------------------------------------------------

    protected VTextInterface createTextArea()
    {
        return new VJTextArea();
    }

    // ------------------------------------------------------------------------
    // private JTextArea extension

    protected static class VJTextArea
        extends JTextArea
        implements VTextInterface
    {
        public VJTextArea()
        {
            // Leaves 2 pixels above and below the text, 4 on the left and none on the right.
            this.setMargin(new Insets(2,4,2,0)); // top, left, bottom, right
        }
        public void setRows(int row) {
            super.setRows(row);
        }
        public int getLineCount() {
            return super.getLineCount();
        }
        public int  getLineEndOffset(int line) throws BadLocationException {
            return super.getLineEndOffset(line);
        }
        public int  getLineOfOffset(int ofs) throws BadLocationException {
            return super.getLineOfOffset(ofs);
        }
    }

    // ------------------------------------------------------------------------
    // private JTextPane extension

    protected static class VJTextPane
        extends JTextPane
        implements VTextInterface
    {
        public VJTextPane()
        {
        }
        public void setRows(int row) {
            // not implemented
        }
        public void setColumns(int col) {
            // not implemented
        }
        public void setLineWrap(boolean wrap) {
            // not implemented
        }
        public void setWrapStyleWord(boolean wrap) {
            // not implemented
        }
        public void insert(String text, int pos) {
            StyledDocument doc = this.getStyledDocument();
            try {
                doc.insertString(pos, text, null);
            } catch (BadLocationException lde) {
                Print.logError("Unable to insert text at this location: " + pos);
            }
        }
        public void append(String text) {
            StyledDocument doc = this.getStyledDocument();
            try {
                doc.insertString(doc.getLength(), text, null);
            } catch (BadLocationException lde) {
                Print.logError("Unable to append text to this location: " + doc.getLength());
            }
        }
        public void replaceRange(String str, int start, int end) {
            // not implemented
        }
        public int getLineCount() {
            return -1; // not implemented
        }
        public int  getLineEndOffset(int line) throws BadLocationException {
            return -1; // not implemented
        }
        public int  getLineOfOffset(int ofs) throws BadLocationException {
            return -1; // not implemented
        }
        public StyledDocument getStyledDocument() {
            return super.getStyledDocument();
        }
    }

    // ------------------------------------------------------------------------

}
