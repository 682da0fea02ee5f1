/*
 * Reads a user-chosen image file, scrambles its bytes in place, and writes them to a second chosen
 * file. The bytes are scrambled with a fixed block permutation and then a repeating XOR. Key text
 * from a modal dialog is kept in the shared properties and appended to the built-in keyword bytes.
 * Preferences are loaded from PTCrypt.prefs at startup and rewritten by the dialog when it is
 * confirmed.
 */
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

// This is a little program for encoding images.

public class ptcrypt extends Frame
{
    public Properties properties;

    public static void main(String p[])
    {
        new ptcrypt();
    }

    public ptcrypt()
    {
        super();

        // The empty default means getProperty("Path") never returns null, even when no prefs file
        // exists.
        Properties defaults = new Properties();
        defaults.put("Path","");
        properties = new Properties(defaults);

        try
        {
            FileInputStream fis = new FileInputStream("PTCrypt.prefs");
            properties.load(fis);
            fis.close();
        }
        catch(Exception e)
        {
            // That's okay, we'll create when we actually save them
        }

        ptcrypttext tempdlg = new ptcrypttext(this, "Path",
            "Enter path to image (optional)");
        // The dialog is modal, so this blocks until it hides itself; Path then holds the confirmed
        // text or the loaded value.
        tempdlg.setVisible(true);

        FileDialog FD;
        FD = new FileDialog(this, "Select Image to Encode", FileDialog.LOAD);
        FD.show();

        String fnIn = FD.getFile();
        // Cancelling either file dialog ends the program without writing anything.
        if (fnIn == null) System.exit(0);
        
        byte[] imageIn = new byte[(int)(new File(FD.getDirectory()+fnIn)).length()];
        
        try
        {
            FileInputStream fis = new FileInputStream(FD.getDirectory()+fnIn);
            fis.read(imageIn);
            fis.close();
        }
        catch(Exception e)
        {
            System.err.println("Image not read: " + e);
            System.exit(1);
        }

        byte[] keyword = {
            (byte)0x00   // placeholder key
       };

        // The key is the keyword bytes followed by the Path text bytes, so it always has at least
        // one byte.
        byte newkey[] = new byte[keyword.length+properties.getProperty("Path").getBytes().length];
        System.arraycopy(keyword, 0, newkey, 0, keyword.length);
        System.arraycopy(properties.getProperty("Path").getBytes(), 0, newkey, keyword.length,
            properties.getProperty("Path").getBytes().length);

        ptc(imageIn, newkey);   // encode it

        FD = new FileDialog(this, "Save Encoded Image as...", FileDialog.SAVE);
        FD.show();
        
        String fnOut = FD.getFile();
        if (fnOut == null) System.exit(0);

        try
        {
            FileOutputStream fos = new FileOutputStream(FD.getDirectory()+fnOut);
            fos.write(imageIn);
            fos.close();
        }
        catch(Exception e)
        {
            System.err.println("Encoded image not saved: " + e);
            System.exit(1);
        }

        System.exit(0);
    }

    // The encoding routine.  Shuffles each block of bytes by the number sequence,
    // then XORs the whole buffer with the repeating keyword.
    void ptc(byte target[], byte keyword[])
    {
        int numbers[] = {
            4, 0, 10, 2, 15, 11, 13, 12, 17, 19, 18, 7, 20, 14, 6, 21, 22,
            5, 3, 9, 1, 16, 8
        };

        // Only blocks starting below target.length minus 23 are shuffled: with 46 bytes, length is
        // 23, so only bytes 0-22 move, and inputs under 24 bytes are not shuffled at all.
        int index=0, loop, offset, length=target.length-numbers.length;
        byte[] buffer = new byte[numbers.length];
        
        
        for (offset = 0; offset<length; offset+=numbers.length)
        {
            System.arraycopy(target, offset, buffer, 0, numbers.length);

            // Numbers is a permutation of 0..22, so no byte is lost; for example, target[offset]
            // gets the old byte at offset+4.
            for (loop=0; loop<numbers.length; loop++)
                target[loop+offset] = buffer[numbers[loop]];
        }

        loop=0;
        while (loop<target.length)
        {
            // Wraps the key so that byte i is XORed with key[i mod key length].
            if (index>=keyword.length) index=0;
            target[loop] ^= keyword[index];
            loop++;
            index++;
         }
    }

}
