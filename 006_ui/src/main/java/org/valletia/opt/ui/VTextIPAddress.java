/*
 * Turns the formatted field into a four-part IP address entry with mask "###.###.###.###" that
 * accepts digits only. Values going in are padded to three digits per part and clamped to 0..255,
 * while values coming out drop the padding. The field re-runs its own text through getText and
 * setText on focus loss, and typing '.' completes the current part and moves to the next one.
 */
package org.valletia.opt.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

import org.valletia.util.StringTools;

public class VTextIPAddress
    extends VTextField
{

    private static final int    IP_SIZE         = 4;

    public  VTextIPAddress()
    {
        this(null, null, false);
    }
    
    public  VTextIPAddress(String title, String label, boolean bordered)
    {
        super(title, label, bordered, VTextField.TYPE_FORMATTED);
        // For IP_SIZE 4 this gives "###.###.###.###", 15 columns.
        String format = "###" + StringTools.replicateString(".###",IP_SIZE-1);
        super.setFormatMask(format, "0123456789");
        super.setColumns(format.length());
        // reformat the address when focus is lost
        super.getJTextField().addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent fe) {
                // This round trip normalises what was typed; for example, a part of 300 comes back
                // as 255, padded as "255".
                VTextIPAddress.this.setText(VTextIPAddress.this.getText());
            }
        });
    }

    // ------------------------------------------------------------------------

    protected JTextField createTextField(String fieldType)
    {
        // Every IP field uses the key-handling field, whatever type string was passed.
        return new VIPAddrTextField();
    }

    protected class VIPAddrTextField
        extends VTextField.VJFormattedTextField
    {
        public VIPAddrTextField()
        {
            super();
        }
        protected void processKeyEvent(KeyEvent ke)
        {
            int type = ke.getID();
            if (type == KeyEvent.KEY_TYPED) {
                char ch = ke.getKeyChar();
                if (ch == '.') {
                    String text = this.getText();
                    int pos     = this.getCaretPosition();
                    int lastPos = text.lastIndexOf('.', pos);
                    lastPos = (lastPos >= 0)? (lastPos + 1) : 0;
                    int nextPos = text.indexOf('.', pos);
                    if (nextPos < 0) { nextPos = text.length(); }
                    if ((pos - lastPos) > 0) {
                        int len = pos - lastPos;
                        StringBuffer sb = new StringBuffer();
                        sb.append(text.substring(0,lastPos)); // part before current
                        if (len < 3) {
                            sb.append(StringTools.replicateString("0", 3 - len));
                        }
                        sb.append(text.substring(lastPos,lastPos+len)); // current part
                        sb.append(text.substring(nextPos)); // part after current
                        this.setText(sb.toString().replace(' ','0'));
                    }
                    this.setCaretPosition(nextPos);
                }
            }
            super.processKeyEvent(ke);
        }
    };

    // ------------------------------------------------------------------------

    protected String formatIPAddress(Object ip, boolean expand)
    {
        String ipAddr = (ip != null)? ip.toString() : "";
        String format = expand? "000" : "0";
        String n[] = StringTools.parseStringArray(ipAddr,'.');
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < IP_SIZE; i++) {
            if (i > 0) { sb.append("."); }
            int v = (i < n.length)? StringTools.parseInt(n[i],0) : 0;
            if (v < 0) { v = 0; } else 
            if (v > 255) { v = 255; }
            sb.append(StringTools.format(v,format));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------

    public void setText(String ipAddr)
    {
        super.setText(this.formatIPAddress(ipAddr,true));
    }

    public void setValue(Object ipAddr)
    {
        super.setValue(this.formatIPAddress(ipAddr,true));
    }

    // ------------------------------------------------------------------------

    public String getText()
    {
        return this.formatIPAddress(super.getText(), false);
    }

    public Object getValue()
    {
        return this.formatIPAddress(super.getValue(),false);
    }

    // ------------------------------------------------------------------------

}
