/*
 * Loads a JKS keystore named by an XML element's file attribute. The password comes from the first
 * available source in this order: a password file named by the password attribute, a default
 * password in the shared id map, or up to three console prompts. The password that works is kept
 * in keystorePass, so getKeyStorePass and getKeyStoreFile give meaningful values only after
 * initializeKeyStore has run. Each call reads the attributes again and reloads the file.
 */
package common;

import config.xml.XMLConfigurationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class KeyStoreFactory {

    private static final Logger log = Logger.getLogger(KeyStoreFactory.class.getName());

    private static final String ATTR_FILE = "file";
    private static final String ATTR_PASSWORD = "password";
    private static final String MSG_PROMPT_SUFFIX = ": ";
    private static final int MAX_PASS_LENGTH = 512;

    private String keyStoreFile;
    private String keyStorePasswordFile;

    private Element keyStore;
    private char[] keystorePass;
    private Map<String,Object> idMap;


    public KeyStoreFactory(Element keyStore, Map<String, Object> idMap) {
        this.keyStore = keyStore;
        this.idMap = idMap;
    }

    public KeyStore initializeKeyStore() throws XMLConfigurationException {

        KeyStore jks = null;

        // Unboxing requires the id map to hold a Boolean under this key; a missing entry throws
        // NullPointerException here.
        boolean promptingForPass = (boolean) idMap.get(InternalId.PWD_PROMPT_FLAG);
        boolean usingDefault = false;
        boolean keystoreInitialized = false;

        keyStoreFile = keyStore.getAttribute(ATTR_FILE);

        // DOM getAttribute returns an empty string for an absent attribute, so this test catches a
        // missing file attribute.
        if(keyStoreFile.equals("")) {
            throw new XMLConfigurationException("Keystore has missing file attribute", keyStore);
        }

        log.log(Level.FINE, "Initializing keystore {0}", keyStoreFile);

        keyStorePasswordFile = keyStore.getAttribute(ATTR_PASSWORD);

        try {

            // Attempt to initialize keystore with the password read from the password file
            if (!keyStorePasswordFile.equals("")) {

                // A password file takes precedence over the default password; a failure here
                // leaves usingDefault false, so it is rethrown as a configuration error and no
                // prompt follows.
                getPasswordFromFile();
                jks = loadKeyStore();
                keystoreInitialized = true;
            }
            // Attempt to initialise keystore with default password.
            // Will loop onto initialize using user entered password if incorrect password supplied
            else if (idMap.containsKey(InternalId.DEFAULT_PWD)) {
                // Set before loading so the catch below can tell a wrong default password apart
                // from other errors.
                usingDefault = true;
                keystorePass = (char[])idMap.get(InternalId.DEFAULT_PWD);
                jks = loadKeyStore();
                keystoreInitialized = true;
            }
            // No password supplied, no interactive prompting available, exit
            else if (!promptingForPass) {

                System.err.println("No password supplied for keystore " + keyStoreFile);
                // When prompting is allowed, control instead reaches the prompt loop below with
                // keystoreInitialized still false.
                System.exit(ExitCode.NEED_JKS_PASS);
            }

        } catch(Exception ex) {
            // Incorrect password supplied
            if(usingDefault && ex.getCause() instanceof UnrecoverableKeyException) {
                // A wrong password shows up as an exception whose cause is
                // UnrecoverableKeyException; with the default password this ends the process
                // instead of prompting.
                System.err.println("Incorrect password supplied for keystore " + keyStoreFile);
                System.exit(ExitCode.WRONG_JKS_PASS);
            }
            else {
                ex.printStackTrace();
                // Other failures keep the original message and stack trace but become
                // configuration errors on the keystore element.
                XMLConfigurationException xce = new XMLConfigurationException(ex.getMessage(), keyStore);
                xce.setStackTrace(ex.getStackTrace());
                throw xce;
            }
        }

        // The loop runs only when no earlier source succeeded. With wrong entries on attempts 1
        // and 2 and the right one on attempt 3, it loads three times and stops; a fourth attempt
        // is never offered.
        int passAttempts = 1;

        while(passAttempts <= 3 && !keystoreInitialized) {

            if(passAttempts == 1)
                promptForPass("Enter password for keystore "+keyStoreFile);
            else
                promptForPass("Re-enter password for keystore "+keyStoreFile);

            try {

                jks = loadKeyStore();
                keystoreInitialized = true;

            } catch(Exception ex) {

                // A wrong password is reported and retried; any other load error leaves the loop
                // by throwing.
                if(ex.getCause() instanceof UnrecoverableKeyException) {
                    System.out.println("Password incorrect");
                }
                else {
                    ex.printStackTrace();
                    XMLConfigurationException xce = new XMLConfigurationException(ex.getMessage(), keyStore);
                    xce.setStackTrace(ex.getStackTrace());
                    throw xce;
                }
            }

            passAttempts++;
        }

        if(!keystoreInitialized) {
            // Reached after three wrong passwords.
            throw new XMLConfigurationException("Maximum password attempts exceeded", keyStore);
        }

        return jks;
    }


    public char[] getKeyStorePass() {
        return keystorePass;
    }


    public String getKeyStoreFile() {
        return keyStoreFile;
    }


    /**
     * Reads the file path fixed in initializeKeyStore using the current keystorePass, which
     * callers set before each call.
     */
    private KeyStore loadKeyStore() throws IOException, Exception {

        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(new FileInputStream(keyStoreFile), keystorePass);

        return jks;
    }

    private void getPasswordFromFile() throws XMLConfigurationException {

        try {

            InputStreamReader in = new InputStreamReader(new FileInputStream(keyStorePasswordFile), "UTF-8");

            char[] pBuff = new char[MAX_PASS_LENGTH];

            int ch;
            char c;
            int pos = 0;

            // Read up to the first CR or LF, or the end of the file
            while((ch = in.read()) != -1 && (c = (char)ch) != '\n' && (c != '\r')) {

                // Characters beyond the maximum length are dropped
                if(pos < MAX_PASS_LENGTH) {

                    // Only the first line counts, because reading stops at the first CR or LF. For
                    // example, "abc\r\n" yields the three characters a, b, c. Characters past 512
                    // are read but dropped.
                    pBuff[pos++] = c;
                }
            }

            // Copies into an array sized exactly to the characters kept, so unused buffer slots
            // never become part of the password.
            keystorePass = new char[pos];
            System.arraycopy(pBuff, 0, keystorePass, 0, pos);
            in.close();

        } catch(FileNotFoundException fnfx) {

            throw new XMLConfigurationException("Keystore password file "+keyStorePasswordFile+
                    " could not be found for keystore "+keyStoreFile, keyStore);

        } catch(IOException iox) {

            XMLConfigurationException xce = new XMLConfigurationException(iox.toString(),keyStore);
            xce.setStackTrace(iox.getStackTrace());
            throw xce;
        }
    }

    private void promptForPass(String message) {
        if (System.console() == null) {
            // Without a console each attempt uses an empty password, so all three attempts run
            // without waiting for input.
            keystorePass = new char[0];
        } else {
            keystorePass = System.console().readPassword(message + MSG_PROMPT_SUFFIX);
            // readPassword returns null at end of input; an empty password is used instead.
            if (keystorePass == null) {
                keystorePass = new char[0];
            }
        }
    }
}
