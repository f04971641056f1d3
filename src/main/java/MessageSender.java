import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Sends messages to the receiver URL configured in the MIDlet properties
 * by HTTP POST, and keeps the sender name and phone in a record store.
 */
public final class MessageSender {
    
    static public String versionHeader = "X-CM-Version";
    public static MIDlet midlet = null;
    
    public int appId;
    public String recordUrl;
    public String senderName;
    public String phone;
    
    public String userAgent;
    
    public boolean queryPhone = true;
    public boolean ready = false;
        
    /**
     * Create a MessageSender configured from the MIDlet's application properties.
     */
    public MessageSender() throws IllegalStateException {
        // The constructor throws unless initialize() has already been given a non-null MIDlet,
        // because every setting below is read from that MIDlet's properties.
        if (midlet == null) {
            throw new IllegalStateException(
                "The profile cannot load because the system has not been " + 
                "initialized yet."
            );
        }
        
        // Builds "1.0 (midp1.0,build.27)". post() sends this value in the X-CM-Version header.
        final StringBuffer ua = new StringBuffer();
        ua.append("1.0");
        ua.append(' ');
        ua.append('(');
        ua.append("midp1.0");
        ua.append(',');
        ua.append("build.27");
        ua.append(')');
        userAgent = ua.toString();
           
        // read midlet properties from jad
        String value = midlet.getAppProperty("CM-App-ID");
        // Without CM-App-ID the constructor stops here, so ready stays false and senderName and
        // phone stay null. A value that is not a number makes parseInt throw NumberFormatException
        // out of the constructor.
        if (value == null) {
            return;
        }
        appId = Integer.parseInt(value);
        
        recordUrl = midlet.getAppProperty("CM-Rec-URL");

        senderName = "";
        phone = "";
        
        value = midlet.getAppProperty("CM-Query-Phone");
        if (value != null) {
            // Only "off", in any letter case, turns this off. Any other value, including an empty
            // one, leaves it on. buildSender() puts the sender name in SENDER only while this is
            // true.
            queryPhone = (value.toLowerCase().compareTo("off") != 0);
        } else {
            queryPhone = true;
        }
        
        // load settings
        loadSettings();
        
        // Set last, after the settings have loaded. sendAsync() refuses to send until this is
        // true.
        ready = true;
    }
    
    /** 
     * Initialize the class with a MIDlet object.
     * If the MIDlet object is null, this method does not set the MIDlet
     * Only the first non-null MIDlet object creates the initialization
     */
    public static final synchronized void initialize(MIDlet m) {
        if (m == null) {
            return;
        }
        // The first non-null MIDlet wins, and later calls never replace it.
        if (midlet == null) {
            midlet = m;
        }
    }
    
    public final void setSenderName(final String newSenderName) {
        // Null becomes "" so that saveSettings() has a string for writeUTF.
        senderName = (newSenderName == null) ? "" : newSenderName;
        saveSettings();
    }
    
    public final void setPhone(final String newPhone) {
        if (newPhone != null) {
            // Keeps at most 16 characters, so a 20-character number is cut to its first 16.
            phone = (newPhone.length() <= 16) ? newPhone : newPhone.substring(0, 16);
        } else {
            // Null becomes "" for the same reason as in setSenderName().
            phone = "";
        }
        saveSettings();
    }
    
    private void loadSettings() {
        RecordStore rs = null;
        try {
            // open or create the record store
            rs = RecordStore.openRecordStore("CM-RMS-Sender1.0", true);
            // Only the first record is read. saveSettings() overwrites that record, so the store
            // holds one record.
            final RecordEnumeration re = rs.enumerateRecords(null, null, true);
            if (re.hasNextElement()) {
                final ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                final DataInputStream dis = new DataInputStream(bais);
                
                // read version
                final int version = dis.readInt();
                
                // The field order must match saveSettings(): int version, then phone, then
                // senderName.
                phone = dis.readUTF();
                senderName = dis.readUTF();
            }
        } catch (Exception exception) {
            // use defaults
            phone = "";
            // Any failure resets both fields, so a phone read just before a failed name read is
            // discarded too.
            senderName = "";
        }
        // The store is closed whether or not loading failed, and errors from closing are ignored.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException rsnoe) { } 
        catch (RecordStoreException rse) { }
    }
    
    private void saveSettings() {
        RecordStore rs = null;
        try {
            // create record
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            
            // The write order must match loadSettings(): version, phone, senderName.
            final int version = 1;
            dos.writeInt(version);
            dos.writeUTF(phone);
            dos.writeUTF(senderName);
            
            final byte[] bytes = baos.toByteArray();
            
            // save record
            // open or create the record store
            rs = RecordStore.openRecordStore("CM-RMS-Sender1.0", true);
            final RecordEnumeration re = rs.enumerateRecords(null, null, true);
            // Overwrites the existing record so the store keeps a single record. The very first
            // save adds it.
            if (re.hasNextElement()) {
                rs.setRecord(re.nextRecordId(), bytes, 0, bytes.length);
            } else {
                rs.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception exception) {
            // On failure the store is closed and nothing is written, but the new in-memory value
            // stays.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException rsnoe) { }
            catch (RecordStoreException rse) { }
            return;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (Exception ex) { }
    }
    
    /**
     * Returns null when not ready, when there are no numbers, or when encoding fails. Otherwise it
     * returns the task running on its own thread.
     */
    private Object sendAsync(final String[] phoneNumbers, final Nsin nsin) {
        if (!ready) {
            return null;
        }
        if (phoneNumbers == null) {
            return null;
        }
        
        final byte[] requestData = buildRequestData(phoneNumbers);
        
        if (requestData == null) {
            return null;
        }
        
        final SendTask task = new SendTask(this, recordUrl, requestData, nsin);
        final Thread t = new Thread(task);
        t.start();
        
        return task;
    }
    
    /**
     * Sends a message to the given receiver asynchronously.
     * 
     * @param phoneNumber the receiver
     * @return the started task, or null if nothing was sent
     */
    public final Object send(final String phoneNumber, final Nsin nsin) {
        if (phoneNumber == null) {
            return null;
        }
        return sendAsync(new String[] { phoneNumber }, nsin);
    }
    
    private byte[] buildRequestData(final String[] phoneNumbers) {
        byte[] requestData = null;
        final FormEncoder fe = new FormEncoder();
        // add app id
        fe.addParameter("APPID", ("" + appId));
        
        final String senderString = buildSender();
        fe.addParameter("SENDER", senderString);
        
        // receiver
        for (int i = 0; phoneNumbers != null && i < phoneNumbers.length; i++) {
            final String phoneNumber = phoneNumbers[i];
            if (phoneNumber == null) {
                continue;
            }
            // add receiver
            final StringBuffer rs = new StringBuffer();
            rs.append("\"");
            rs.append(phoneNumber);
            rs.append("\"");
            fe.addParameter("RECEIVER", rs.toString());
        }
        
        // An encoding failure returns null, which sendAsync() treats as nothing to send.
        try {
            // created encoded message
            requestData = fe.encode();
        } catch (Exception ex) { }
        
        return requestData;
    }
    
    /**
     * Produces the quoted name, a space, then the phone. Name Sam with phone 123 gives "Sam" 123.
     * When queryPhone is off, it gives "" 123.
     */
    private String buildSender() {
        final StringBuffer sender = new StringBuffer();
        sender.append("\"");
        if (this.senderName != null && queryPhone) {
            sender.append(this.senderName);
        }
        sender.append("\" ");
        if (phone != null) {
            sender.append(phone);
        }
        return sender.toString();
    }
     
    /**
     * This method will set up a connection to the given URL and attempt to POST HTTP data.
     *
     * @param url The URL of the servlet or server to receive the data.
     * @param requestData The form-encoded request body.
     * @return data The data returned from the server as a result of the data sent to it.
     * We make the entire method synchronized since it is not thread-safe
     */
    public final synchronized byte[] 
    post(final String url, final byte[] requestData) 
    throws IOException, SecurityException {
        HttpConnection connection = null;
        OutputStream outputStream = null;
        InputStream iStrm = null;
        byte[] responseData = null;
        
        // The third argument asks for timeout exceptions.
        connection = 
            (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
        try {
            connection.setRequestMethod(HttpConnection.POST);
        
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded"
            );
            // requestData must be non-null, since its length sets Content-Length.
            connection.setRequestProperty(
                "Content-Length", Integer.toString(requestData.length)
            );
            connection.setRequestProperty(MessageSender.versionHeader, userAgent);

            outputStream = connection.openOutputStream();
            // Write the request body
            outputStream.write(requestData);
            outputStream.close();
       
            // The request body is already written and its stream closed before the response code is
            // read.
            final int retCode = connection.getResponseCode();
            switch (retCode) {
                case (HttpConnection.HTTP_OK):
                case (HttpConnection.HTTP_ACCEPTED): {
                    // Get the HTTP response stream
                    iStrm = connection.openInputStream();

                    // Get the length and process the data
                    int contentLength = (int)(connection.getLength());

                    if (contentLength > 0) {
                        int actual = 0;
                        responseData = new byte[contentLength];
                        // read until the buffer is full or the stream ends
                        while (actual < contentLength) {
                            final int bytesRead = iStrm.read(responseData, actual, contentLength - actual);
                            if (bytesRead == -1) {
                                break;
                            }
                            actual += bytesRead;
                        }
                    } else {
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int b = 0;
                        while ((b = iStrm.read()) != -1){
                            baos.write(b);
                        }
                        baos.close();
                        responseData = baos.toByteArray();
                    }
                    // A 202 body is read and then thrown as the IOException message, so only 200
                    // returns data.
                    if (retCode == HttpConnection.HTTP_ACCEPTED) {
                        throw new IOException(new String(responseData));
                    }
                    break;
                }
                // Server-side statuses (502, 504, 500, 505, 501) are logged to stderr before throwing.
                // Other statuses throw without logging.
                case (HttpConnection.HTTP_BAD_GATEWAY):
                case (HttpConnection.HTTP_GATEWAY_TIMEOUT):
                case (HttpConnection.HTTP_INTERNAL_ERROR):
                case (HttpConnection.HTTP_VERSION):
                case (HttpConnection.HTTP_NOT_IMPLEMENTED): {
                    System.err.print("WARNING: Server error status ["
                                           + retCode + "] ");
                    System.err.println("returned for url [" + url + "]");
                    throw new IOException("Response status not OK ["
                                           +  retCode + "]");
                }
                default: {
                    throw new IOException("Response status not OK ["
                                           +  retCode + "]");
                }
            }
        } finally {
            // Close the streams/connection network resources, also when a status throws
            if (iStrm != null) {
                iStrm.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        return responseData;
    }
       
}
