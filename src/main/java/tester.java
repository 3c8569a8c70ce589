/*
 * Reads user.password from rally2.properties. If the value lacks the "encrypted-" prefix,
 * pwd_encrypt rewrites it as the prefix plus Base64 text, and main reloads it. The prefix is then
 * removed and the rest decoded, and the plain password is printed.
 */
import net.iharder.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class tester {
    public static void pwd_encrypt() throws IOException {
        Properties props = new Properties();
        File f = new File("rally2.properties");
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
        }

        String s = props.getProperty("user.password");
        System.out.println("unencrypted: " + s);
        // The prefix marks the stored value as encoded, so main can tell whether it still needs
        // encoding.
        String newpw = "encrypted-" + Base64.encodeObject(s);
        System.out.println("excrypted: " + newpw);
        props.setProperty("user.password", newpw);
        OutputStream out = new FileOutputStream(f);
        props.store(out, "Rally login details");
        out.close();
    }


    public static void main(String[] args) throws IOException, ClassNotFoundException {

        Properties props = new Properties();
        InputStream inp = null;
        File f = new File("rally2.properties");
        inp = new FileInputStream(f);
        props.load(inp);
        inp.close();

        String pw = props.getProperty("user.password");
        if (!pw.contains("encrypted-")) {

            pwd_encrypt();
            // Reload the password that was just encoded and stored
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            }
            pw = props.getProperty("user.password");
        }

        // decodeToObject reverses encodeObject by Base64-decoding and then deserializing, so the
        // result casts back to the String that was stored.
        pw = (String) Base64.decodeToObject(pw.replace("encrypted-", ""));
        System.out.println(pw);
    }

}
