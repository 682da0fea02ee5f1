/*
 * Modal dialog that edits the Path property of the owning ptcrypt frame and is prefilled with its
 * current value. OK or Enter stores the text and rewrites PTCrypt.prefs, while Cancel only hides
 * the dialog.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;

class ptcrypttext extends Dialog implements ActionListener
{
    TextField textfield;
    Button setbutton;
    ptcrypt parent;

    ptcrypttext(Frame f, String caption, String prompt)
    {
        super(f, caption, true);
        // The owner must be a ptcrypt, because its properties field is used below.
        parent = (ptcrypt)f;
        this.add("North", new Label(prompt));

        textfield = new TextField(parent.properties.getProperty("Path"), 40);
        textfield.addActionListener(this);
        this.add("Center", textfield);

        Container p = new Panel();
        p.setLayout(new FlowLayout(FlowLayout.CENTER));
        Button b = new Button("Cancel");
        b.addActionListener(this);
        setbutton = new Button("OK");
        setbutton.addActionListener(this);
        p.add(b);
        p.add(setbutton);
        this.add("South", p);
        pack();
    }

    public void actionPerformed(ActionEvent e)
    {
        // Cancel skips this branch, so neither the property nor the file changes.
        if (e.getSource() == setbutton || e.getSource() == textfield)
        {
            parent.properties.put("Path", textfield.getText());

            try
            {
                FileOutputStream fos = new FileOutputStream("PTCrypt.prefs");
                parent.properties.save(fos, "PTCrypt Preferences");
                fos.close();
	    }
            catch(Exception ex)
            {
		// A failed save is only reported; the new text stays in memory and is still used as key
		// material for this run.
		System.err.println("Key text not saved: " + ex);
            }
        }

        textfield.selectAll();
        // Hiding the dialog lets the caller's blocking setVisible(true) return.
        setVisible(false);
    }
}
