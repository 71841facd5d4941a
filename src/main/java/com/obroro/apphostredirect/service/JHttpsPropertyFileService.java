/*
 * Reads and writes a properties file under the user's home directory that holds HTTPS keystore
 * settings and a database address.
 */
package com.obroro.apphostredirect.service;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JHttpsPropertyFileService {
    private static final String FILE_PATH =  System.getProperty("user.home")+"/.obroro/iphost-redirect/config.properties";

    /**
     * Writes a fresh set of exactly three keys that replaces the whole file, so a db.addr stored
     * earlier is not kept.
     */
    public void saveProps(boolean https, String jksFile, String jksPassword){
        Properties props = new Properties();
        props.put("https.enabled", String.valueOf(https));
        props.put("server.ssl.key-store", jksFile);
        props.put("server.ssl.key-store-password", jksPassword);
        saveProps(props);
    }

    /**
     * Errors, such as a missing parent directory, are printed and not rethrown.
     */
    private  void saveProps(Properties props){
        try (OutputStream out = new FileOutputStream(FILE_PATH)) {                        
            props.store(out, null);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public  Properties loadProps() throws Exception{
        try (InputStream is = new FileInputStream(FILE_PATH)) {
            Properties props = new Properties();
            props.load(is);
            return props;
        }catch(Exception e){
            throw e;
        }
    }
    
    /**
     * Read-modify-write keeps the existing keys and adds or replaces db.addr; if the file cannot
     * be read, the error is logged and nothing is written.
     */
    public void saveDatabaseAddress(String dbAddr){
        try {
            Properties props  = loadProps();
            props.setProperty("db.addr", dbAddr);
            saveProps(props);
        } catch (Exception ex) {
            Logger.getLogger(JHttpsPropertyFileService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
