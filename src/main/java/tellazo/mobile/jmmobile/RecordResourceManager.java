/*
 * Downloads a packed document over HTTP, splits it into record-store records, and later reads
 * those records back for a controller. loadDocument fetches the bytes and hands them to
 * restoreRecords. restoreRecords writes a header and tagged tables into "<doc>_RS", while
 * storeResource downloads each referenced resource into "<doc>_RES_RS" and numbered overflow
 * stores and replaces the reference with a global record index. backupStores and restoreStores
 * copy both stores to and from one byte array. loadRecordStores must run before findRecordIndex or
 * readRecord, because it opens the resource stores in order into recordStores, and those lookups
 * number records continuously across them.
 */
package tellazo.mobile.jmmobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.ContentController;

/**
 * All load state sits in instance fields that methods reset or overwrite at their start, such as
 * indexCache, bytesDone and the store counters, so calls on one instance depend on the ones made
 * before them.
 */
public class RecordResourceManager {

    /**
     * Written by backupStores and required by restoreStores as the opening token of the section
     * holding the document store's records; endStringMarker closes that section.
     */
    private String beginStringMarker = "_B_STR";

    private String endStringMarker = "_E_STR";

    /**
     * beginResourceMarker and endResourceMarker bracket the optional section that holds the base
     * resource store's records, in the same backup format.
     */
    private String beginResourceMarker = "_B_RES";

    private String endResourceMarker = "_E_RES";

    /**
     * Precedes every record in both backup sections and is followed by an int size and that many
     * bytes; any other token ends the section's loop in restoreStores.
     */
    private String recordMarker = "_B_RR";

    /**
     * Inside records tagged with arrayMarker, this token is followed by one UTF string of
     * ';'-terminated resource names for loadArrayResources to download.
     */
    private String arrayIndexMarker = "_AR_I";

    /**
     * Tag of downloaded records whose only use is to register resources; restoreRecords does not
     * copy them into the document store.
     */
    private String arrayMarker = "_AR";

    /**
     * Terminates every token list read by loadArrayResources, loadFontResources, readStringTable
     * and readRows; readStringTable writes it back so the rewritten record stays readable by
     * readRows.
     */
    private String endFilePointerMarker = "_EFP";

    /**
     * Tag that ends the record sequence in restoreRecords, and the last token of a backup.
     */
    private String endOfDataMarker = "_EOD";

    /**
     * Initial size of the scratch buffer in restoreRecords. It grows to the largest record read,
     * and because it is a field, the larger size also carries into later loads on this instance.
     */
    private int bufferSize = 10240;

    /**
     * The five row markers from here down start a row in readRows and pick tableKind: font 1, view
     * 2, canvas 3, string 4, text 5 or 7. In loadFontResources the font marker is also followed by
     * a font name.
     */
    private String fontIndexMarker = "_FNT_I";

    /**
     * restoreRecords keeps a "_V" record only if this marker appears near the record's start.
     */
    private String viewIndexMarker = "_V_I";

    private String canvasIndexMarker = "_C_I";

    private String stringIndexMarker = "_S_I";

    private String textIndexMarker = "_T_I";



    /**
     * Document directory ending in '/', used as the prefix for resource downloads and "{URI}"
     * references; when it is null, loadResourceBytes asks resourceSource instead.
     */
    protected String baseUrl;
    /**
     * Resource stores opened by openRecordStores in the order base, "_1", "_2" and so on;
     * findRecordIndex and readRecord number records continuously across this order.
     */
    private Vector recordStores = new Vector(3);
    /**
     * Resource store being appended to during restoreRecords. It is null outside that call, and
     * storeResource then stores nothing and returns 0.
     */
    private RecordStore currentStore;
    /**
     * Count of records in the stores filled before currentStore; adding it to a local record ID
     * gives the global index.
     */
    private int storeBaseIndex;
    /**
     * Suffix number of currentStore, 0 for the base store; advanceRecordStore moves it to the next
     * one.
     */
    private int storeCounter;
    /**
     * Base resource store name, "<doc>_RES_RS"; overflow stores append "_" and a number.
     */
    private String storeName;
    /**
     * Divisor of progress percentages. restoreRecords takes it from the size announced in the
     * document; restoreStores uses the byte array length.
     */
    private int totalBytes;
    /**
     * Sum of the record sizes consumed so far in restoreRecords, the numerator of its progress.
     */
    private int bytesDone;
    /**
     * Shared by openConnection and fetchBytes; fetchBytes, closeStream and restoreRecords close it
     * and set it to null.
     */
    private StreamConnection connection;
    /**
     * Stream opened by openConnection for callers that read it directly; closeStream closes it.
     */
    protected DataInputStream inputStream;
    /**
     * Table kind of the last marker read by readRows, used by loadRecordStores to choose the
     * controller call. It carries over between records, which is how text tables before and after
     * the timeline are told apart.
     */
    private int tableKind;
    /**
     * Maps resource names to global record indexes. storeResource fills it while writing, so a
     * repeated name is downloaded once; findRecordIndex fills it in one scan when it is empty.
     */
    private Hashtable indexCache = new Hashtable(5);
    
    /**
     * Source of resource bytes, used only when baseUrl is null.
     */
    ServerSearch resourceSource = null;
    
    /**
     * Needed to reach the Display for the error alerts shown by storeResource.
     */
    private Cjmmobile midlet;
    /**
     * Reused by resolveUrl; each call clears it first and returns a String built from it.
     */
    private StringBuffer workBuffer;

    public RecordResourceManager(Cjmmobile m)
	{
    	midlet=m;
    	workBuffer=new StringBuffer();
	}

    /** Sends the loading progress to the given gauge and returns the one it went to. */
    protected static Gauge swapProgressGauge(Gauge gauge) {
        Gauge previous = ContentBrowser.progressGauge;
        ContentBrowser.progressGauge = gauge;
        return previous;
    }

    /**
     * Closes the stream before its connection and sets each field to null, so a second call does
     * nothing; errors are printed, not thrown.
     */
    protected final void closeStream() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Opens the URL read-only with timeouts requested. On IOException only the trace is printed,
     * so inputStream can be null afterwards and callers need to check it.
     */
    protected final void openConnection(String url) {
        try {
            connection = (StreamConnection) Connector.open(url, Connector.READ, true);
            inputStream = connection.openDataInputStream();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns true only if the bytes were fetched and restoreRecords accepted them; any exception
     * is printed and gives false.
     */
    protected final boolean loadDocument(String path, String p_DocName) {
        boolean result = false;
        System.out.println("storeDocument Path = " + path + " p_DocName=" + p_DocName);
        if (!path.startsWith("http://") && !path.startsWith("https://"))
            path = "http://" + path;

        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
        	System.out.println(path);
            baseUrl = path.substring(0, path.lastIndexOf('/') + 1);
            byte ab_RMBytes[];
            if ((ab_RMBytes = fetchBytes(path)) != null) {
                bais = new ByteArrayInputStream(ab_RMBytes);
                dis = new DataInputStream(bais);
                result = restoreRecords(dis, p_DocName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            if (bais != null)
                try {
                    bais.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
        return result;
    }

    /**
     * Parses a downloaded document whose first byte is 'G' and rebuilds "<doc>_RS" from it,
     * storing referenced resources in "<doc>_RES_RS" along the way; any other first byte stores
     * nothing and returns false. After the header come an int total size, then repeated triples of
     * UTF tag, int size and that many bytes, until endOfDataMarker. Any exception makes the result
     * false.
     */
    protected final boolean restoreRecords(DataInputStream docStream,
            String p_DocName) {
        boolean result = false;
        RecordStore entryRs = null;
        bytesDone = 0;
        // Clearing the cache and closing already opened stores first means every resource of this
        // load is downloaded and stored again, rather than matched to indexes from an earlier
        // document.
        indexCache.clear();
        closeRecordStores();
        try {
            if (docStream.readByte() == 'G') {
                String docRsName = p_DocName + "_RS";
                String rsName = p_DocName + "_RES_RS";
                try {
                    // Deleting both stores before reopening them makes record IDs start at 1, so
                    // the header becomes record 1 and resource IDs line up with storeBaseIndex.
                    RecordStore.deleteRecordStore(docRsName);
                } catch (Exception ignore) {
                }
                try {
                    RecordStore.deleteRecordStore(rsName);
                } catch (Exception ignore) {
                }
                entryRs = RecordStore.openRecordStore(docRsName, true);
                currentStore = RecordStore.openRecordStore(rsName, true);
                storeBaseIndex = 0;
                storeCounter = 0;
                storeName = rsName;
                byte ab_Buffer[] = new byte[bufferSize];
                // Version byte of the header, which sets its length: 14 bytes from 'C' up, 10
                // bytes for 'A' and 'B', and 6 bytes below 'A'. These match the fields
                // loadRecordStores reads back.
                docStream.readFully(ab_Buffer, 0, 1);
                if (ab_Buffer[0]>= 'A') {
                    if (ab_Buffer[0]>= 'B') {
                        // From 'B' up, a long and a string follow the version byte; they are read
                        // only to skip them and are not stored.
                        docStream.readLong();
                        docStream.readUTF();
                    }
                    if (ab_Buffer[0]>= 'C') {
                        docStream.readFully(ab_Buffer, 1, 9);
                        docStream.readFully(ab_Buffer, 10, 4);
                    } else {
                        docStream.readFully(ab_Buffer, 1, 5);
                        docStream.readFully(ab_Buffer, 6, 4);
                    }

                    // The header ends with a resource reference that is resolved now, so the
                    // stored header holds a record index, a URL or a literal instead of the
                    // original text.
                    String itemRef = resolveResourceRef(docStream.readUTF());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    if (ab_Buffer[0]>= 'C') {
                        dos.write(ab_Buffer, 0, 14);
                    } else {
                        dos.write(ab_Buffer, 0, 10);
                    }
                    dos.writeUTF(itemRef);
                    dos.flush();
                    byte[] ab_Header = baos.toByteArray();
                    dos.close();
                    // Stored first, so it becomes record 1, which loadRecordStores treats as the
                    // header.
                    entryRs.addRecord(ab_Header, 0, ab_Header.length);
                } else {
                    docStream.readFully(ab_Buffer, 1, 5);
                    entryRs.addRecord(ab_Buffer, 0, 6);
                }

                String nextTag = null;
                totalBytes = docStream.readInt();
                nextTag = docStream.readUTF();
                ContentBrowser.progressGauge.setValue(1);
                while (!nextTag.equals(endOfDataMarker)) {
                    int recordSize;
                    // A negative size is rejected here as an IOException before any bytes are read
                    // for it.
                    if ((recordSize = docStream.readInt()) < 0) {
                        throw new IOException("Invalid record size " + recordSize);
                    }
                    // A record larger than the buffer gets a new, exactly sized array, and
                    // bufferSize follows it so smaller later records reuse that array. Bytes after
                    // recordSize may be left over from an earlier record, so each branch below
                    // either passes recordSize or stops at the end marker.
                    if (recordSize > bufferSize) {
                        ab_Buffer = readSized(docStream, recordSize);
                        bufferSize = recordSize;
                    } else {
                        docStream.readFully(ab_Buffer, 0, recordSize);
                    }
                    // String table records are rewritten by readStringTable, so their ":Res/"
                    // references become record indexes before storing.
                    if (nextTag.equals("_C")) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(ab_Buffer);
                        DataInputStream dis = new DataInputStream(bais);
                        byte[] ab_LocalBuffer = readStringTable(dis);
                        dis.close();
                        bais.close();
                        entryRs.addRecord(ab_LocalBuffer, 0,
                                ab_LocalBuffer.length);
                    } else if (nextTag.equals("_V")) {
                        int maxLen;
                        // maxLen is twice the marker length, 8 bytes, which covers the 2-byte
                        // length prefix and the characters of a leading UTF token. Records no
                        // longer than that, or without the marker there, are not stored.
                        if ((maxLen = viewIndexMarker.length()<< 1)
                                 < recordSize) {
                            if (new String(ab_Buffer, 0, maxLen)
                                    .indexOf(viewIndexMarker) != -1) {
                                entryRs.addRecord(ab_Buffer, 0, recordSize);
                            }
                        }
                    } else if (nextTag.equals(arrayMarker)) {
                        // Only downloads the listed resources; the record itself is not added to
                        // the document store.
                        loadArrayResources(ab_Buffer);
                    } else if (nextTag.equals("_FNT")) {
                        // Fonts are downloaded before the record is stored. The record is kept so
                        // loadRecordStores can pass its rows to buildFonts.
                        loadFontResources(ab_Buffer);
                        entryRs.addRecord(ab_Buffer, 0, recordSize);
                    } else {
                        entryRs.addRecord(ab_Buffer, 0, recordSize);
                    }
                    nextTag = docStream.readUTF();
                    // Progress counts record bytes only; for example, 2500 of 10000 bytes shows
                    // 25. A total of 0 raises ArithmeticException, which the catch below turns
                    // into a false result.
                    bytesDone += recordSize;
                    ContentBrowser.progressGauge.setValue(
                            bytesDone * 100 / totalBytes);
                }
                result = true;
                ContentBrowser.progressGauge.setValue(100);
            }
        } catch (Exception ex) {
            result = false;
            ex.printStackTrace();
        } finally {
            try {
                // currentStore is set to null so storeResource stops writing once the load is
                // over.
                entryRs.closeRecordStore();
                currentStore.closeRecordStore();
                currentStore = null;
                if (docStream != null)
                    docStream.close();
                if (connection != null) {
                    connection.close();
                    connection = null;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Indexes cached while writing are dropped because findRecordIndex rebuilds the cache from
        // recordStores only when it is empty.
        indexCache.clear();
        return result;
    }

    /**
     * Appends the resource name to baseUrl, so a base ending in "dir/" and "a.png" give a result
     * ending in "dir/a.png"; without a base URL the name is returned unchanged.
     */
    protected final String resolveUrl(String resource) {
        if (baseUrl != null) {
            workBuffer.delete(0, workBuffer.length());
            return workBuffer.append(baseUrl).append(resource).toString();
        }
        return resource;
    }

    /**
     * Downloads the resources named in an arrayMarker record and discards their indexes, leaving
     * them stored and cached for later references. Only names followed by ';' are taken and empty
     * ones are skipped, so "a.png;;b.png;" stores a.png and b.png. Tokens other than
     * arrayIndexMarker are passed over one at a time until the end marker.
     */
    private void loadArrayResources(byte[] ab_Data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(ab_Data);
        DataInputStream dis = new DataInputStream(bais);
        String currentToken = dis.readUTF();
        while (!currentToken.equals(endFilePointerMarker)) {
            if (currentToken.equals(arrayIndexMarker)) {
                String t_String = dis.readUTF();
                int t_ind;
                while ((t_ind = t_String.indexOf(';')) != -1) {
                    String s = t_String.substring(0, t_ind);
                    if (s != null && !s.equals("")) {
                        storeResource(s);
                    }
                    t_String = t_String.substring(t_ind + 1);
                }
            }
            currentToken = dis.readUTF();
        }
        dis.close(); bais.close();
    }

    /**
     * Each fontIndexMarker is followed by a font name, which becomes "Res/<name>.jmf" and is
     * downloaded and stored; for "Serif" the path is "Res/Serif.jmf". Other tokens are skipped.
     */
    private void loadFontResources(byte[] ab_Data)
            throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(ab_Data);
        DataInputStream dis = new DataInputStream(bais);
        String currentToken = dis.readUTF();
        while (!currentToken.equals(endFilePointerMarker)) {
            if (currentToken.equals(fontIndexMarker)) {
                String fontName = "Res/" + dis.readUTF() + ".jmf";
                storeResource(fontName);
            }
            currentToken = dis.readUTF();
        }
        dis.close(); bais.close();
    }

    /**
     * Copies each UTF token, up to and including the end marker, into a new record and replaces
     * every ":Res/" reference along the way. A reference runs from after the ':' to the next ';'
     * or the token's end. So "img:Res/a.png;x" becomes "img:7;x" when a.png is stored at index 7,
     * and "img:;x" when it cannot be stored. Returns null if reading or writing fails.
     */
    private byte[] readStringTable(DataInputStream dataInputStream) {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            String currentToken;
            currentToken = dataInputStream.readUTF();
            int loadedOfs = bytesDone;
            while (!currentToken.equals(endFilePointerMarker)) {
                if (currentToken.indexOf(":Res/") != -1) {
                    int uresPos = 0;
                    int endPos = 0;
                    // replace each ":Res/..." reference with its stored record index
                    while ((uresPos = currentToken.indexOf(":Res/", uresPos))
                             != -1) {
                        if ((endPos = currentToken.indexOf(";", uresPos))
                                 == -1)
                            endPos = currentToken.length();
                        String resIdx = currentToken.substring(uresPos + 1, endPos);
                        currentToken = currentToken.substring(0, uresPos + 1)
                                + resolveResourceRef(resIdx)
                                + currentToken.substring(endPos);
                        // Searching again from one past the ':' skips this reference even when it
                        // was kept unchanged, as "Res/$" references are.
                        uresPos++;
                    }
                }
                dos.writeUTF(currentToken);
                // Progress advances by token length in characters, starting from bytesDone, so
                // within the current record it is an estimate.
                loadedOfs += currentToken.length();
                currentToken = dataInputStream.readUTF();
                ContentBrowser.progressGauge.setValue(loadedOfs * 100 / totalBytes);
            }
            dos.writeUTF(currentToken);
            dos.flush();
            byte[] ab_Data = baos.toByteArray();
            dos.close(); baos.close();
            return ab_Data;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the global record index of a resource name, or -1 if the name is not found. While
     * the cache is empty, every record of every opened store is read, and its leading UTF name is
     * cached with its index and compared; record 3 of the second store, after a first store of 40
     * records, gets index 43. Once the cache holds anything, only the cache is consulted. A
     * duplicate name ends up with the index of its last record.
     */
    protected final int findRecordIndex(String resName,
            boolean cacheAllIndexes) {
        try {
            int resIndex = -1;
            if (!indexCache.isEmpty()) {
                Integer cachedIndex;
                if ((cachedIndex = (Integer) indexCache.get(resName)) != null)
                    resIndex = cachedIndex.intValue();
            } else {
                RecordStore rs;
                int nSize, baseIndex = 0;
                int recSize = recordStores.size();
                for (int i = 0; i < recSize; i++) {
                    rs = (RecordStore) recordStores.elementAt(i);
                    byte ab_RMdata[];
                    nSize = rs.getNumRecords();
                    // Record IDs are walked from 1 to the record count, so this numbering matches
                    // the one readRecord uses.
                    for (int recordId = 1; recordId <= nSize; recordId++) {
                        ab_RMdata = rs.getRecord(recordId);
                        ByteArrayInputStream bais = new ByteArrayInputStream(ab_RMdata);
                        DataInputStream dis = new DataInputStream(bais);
                        String currentToken = dis.readUTF();
                        dis.close(); bais.close();
                        if (currentToken.equals(resName)) {
                            resIndex = recordId + baseIndex;
                        }
                        indexCache.put(currentToken, new Integer(recordId + baseIndex));
                    }
                    baseIndex += nSize;
                }

            }
            return resIndex;
        } catch (Throwable thrown) {
            // Any error, checked or not, is rethrown unchanged through rethrowUnchecked instead of
            // being printed.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Opens or creates the store with the next suffix and only then closes the current one. On
     * failure currentStore stays open, the counter is unchanged and false is returned.
     */
    private boolean advanceRecordStore() {
        boolean result = true;
        RecordStore rs = null;
        String rsName = storeName + "_" + (storeCounter + 1);
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            currentStore.closeRecordStore();
            currentStore = rs;
            storeCounter++;
        } catch (RecordStoreException ex) {
            result = false;
        }
        return result;
    }

    /**
     * Downloads a resource and appends it to currentStore as a UTF name, an int length and the
     * bytes, the layout that readRecord and findRecordIndex parse. Returns its global index, or 0
     * on failure. A name that is already cached returns its index without downloading.
     */
    private int storeResource(String t_ResName) {
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
        int resIndex = 0;
        try {
            Integer indexRef;
            if (currentStore != null) {
                if ((indexRef = (Integer) indexCache.get(t_ResName)) != null) {
                    resIndex = indexRef.intValue();
                }
                if (resIndex == 0) {
                    byte ab_ResData[];
                    if ((ab_ResData = loadResourceBytes(t_ResName)) != null) {
                        baos = new ByteArrayOutputStream();
                        dos = new DataOutputStream(baos);
                        dos.writeUTF(t_ResName);
                        dos.writeInt(ab_ResData.length);
                        dos.write(ab_ResData);
                        dos.flush();
                        ab_ResData = baos.toByteArray();

                        try {
                            resIndex = currentStore.addRecord(ab_ResData, 0, ab_ResData.length);
                            resIndex += storeBaseIndex;
                        } catch (RecordStoreException ex) {
                            // current store is full: continue in the next numbered store
                            int nCount;
                            // An empty store that still refuses the record means the resource
                            // alone does not fit, so no overflow store is tried and an alert is
                            // shown instead.
                            if ((nCount = currentStore.getNumRecords()) > 0) {
                                // The full store's count moves into the base, so with 40 records
                                // there, the next store's IDs are offset by 40.
                                storeBaseIndex += nCount;
                                if (advanceRecordStore()) {
                                    resIndex = currentStore.addRecord(ab_ResData, 0, ab_ResData.length);
                                    resIndex += storeBaseIndex;
                                } else {
                                    resIndex = 0;
                                }
                            } else {
                                Alert alert = new Alert("Resources Error", "1 ERROR "+t_ResName + " is too big "+ab_ResData.length, null, AlertType.INFO);
								Display.getDisplay(midlet).setCurrent(alert);
                            }
                        }
                        // Only successful indexes are cached, so a failed name is tried again at
                        // its next reference.
                        if (resIndex > 0) {
                            indexCache.put(t_ResName, new Integer(resIndex));
                        }
                    } else
                        resIndex = 0;
                }
            }
        } catch (Exception ex) {
        	// Any other failure, such as a record store error in the overflow path, is shown as an
        	// alert and gives 0.
        	Alert alert = new Alert("Resources Error", "2 ERROR "+ex.toString(), null, AlertType.ERROR);
			Display.getDisplay(midlet).setCurrent(alert);
            resIndex = 0;
        } finally {
            try{
            if (dos != null) dos.close();
            if (baos != null) baos.close();
            }catch (Exception ignore){}
        }
        return resIndex;
    }

    /**
     * Exposes fetchBytes to subclasses and to code in the same package.
     */
    protected final byte[] downloadBytes(String url) {
        return fetchBytes(url);
    }   
    /**
     * Reads the whole response at url into memory in 1024-byte chunks until end of stream and
     * returns it, or null if opening or reading fails. The shared connection field holds the
     * connection during the read and is closed and cleared in finally.
     */
    private byte[] fetchBytes(String url) {
        ByteArrayOutputStream baos = null;
        byte[] ab_Data=null;
        DataInputStream dis = null;
        
        try {
        	  connection = (StreamConnection) Connector.open(url, Connector.READ, true);
            dis = connection.openDataInputStream();
            baos = new ByteArrayOutputStream();
            int nBytes=0, BUFFER_SIZE = 1024;
            byte bytes[] = new byte[BUFFER_SIZE];
            while ((nBytes = dis.read(bytes)) != -1) {
                baos.write(bytes, 0, nBytes);
            }
            baos.flush();
            ab_Data = baos.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        	try {
                if(dis!=null)dis.close();
            } catch (Exception ignore) {}
        	try {
        		if(baos!=null)baos.close();
    		} catch (Exception ignore) {}
        	
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception ignore) {}
        }
        return ab_Data;
    }


    /**
     * Resolves a resource path to bytes: first relative to baseUrl over the network, otherwise
     * through resourceSource, otherwise null. The gauge is set to 10 before and 100 after each
     * resource.
     */
    private byte[] loadResourceBytes(String resPath) {
        byte[] ab_Result = null;
        ContentBrowser.progressGauge.setValue(10);
        if (baseUrl != null) {
            try {
                int idx;
                // Spaces are replaced with "%20" one at a time, so "Res/my font.jmf" is requested
                // as "Res/my%20font.jmf".
                while ((idx = resPath.indexOf(" ")) != -1) {
                    resPath = resPath.substring(0, idx) + "%20"
                            + resPath.substring(idx + 1);
                }
                ab_Result = fetchBytes(baseUrl + resPath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (resourceSource != null) {
            ab_Result = resourceSource.fetchBytes(resPath);
        }
        ContentBrowser.progressGauge.setValue(100);
        return ab_Result;
    }
    /**
     * Serialises the document store and, when it has records, the resource store into one array.
     * The layout is 'H', beginStringMarker, then recordMarker, size and bytes for each record,
     * endStringMarker, the optional resource section between its markers, and endOfDataMarker.
     * Returns null when the document store is missing or empty, or a read fails; restoreStores
     * reads this layout back.
     */
    protected final byte[] backupStores(String docName) {
        RecordStore docRs = null, resRs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte byteArray[] = null;
        try {
            // Opened without creating, so a missing store throws and the method returns null.
            docRs = RecordStore.openRecordStore(docName + "_RS", false);
            resRs = RecordStore.openRecordStore(docName + "_RES_RS", false);
            if (docRs != null && docRs.getNumRecords() > 0) {
                int recCount = docRs.getNumRecords();
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeByte('H');
                dos.writeUTF(beginStringMarker);
                byte bytes[];
                for (int i = 1; i <= recCount; i++) {
                    bytes = docRs.getRecord(i);
                    int nSize = bytes.length;
                    dos.writeUTF(recordMarker);
                    dos.writeInt(nSize);
                    dos.write(bytes, 0, nSize);
                }
                dos.writeUTF(endStringMarker);
                if (resRs != null && resRs.getNumRecords() > 0) {
                    recCount = resRs.getNumRecords();
                    dos.writeUTF(beginResourceMarker);
                    for (int i = 1; i <= recCount; i++) {
                        bytes = resRs.getRecord(i);
                        int nSize = bytes.length;
                        dos.writeUTF(recordMarker);
                        dos.writeInt(nSize);
                        dos.write(bytes, 0, nSize);
                    }
                    dos.writeUTF(endResourceMarker);
                }
                dos.writeUTF(endOfDataMarker);
                dos.flush();
                byteArray = baos.toByteArray();
                dos.close(); baos.close();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        } finally {
            try {
                if (docRs != null) docRs.closeRecordStore();
                if (resRs != null) resRs.closeRecordStore();
            } catch (Exception ignore) {}
        }
        return byteArray;
    }

    /**
     * Rebuilds both stores from an array in the backupStores layout, replacing any existing ones.
     * Returns true once the document section has been read, whether or not a resource section
     * follows. An array that does not start with 'H' and beginStringMarker leaves both stores
     * empty and returns false.
     */
    protected final boolean restoreStores(String docName, byte source[]) {
        boolean result = false;
        RecordStore docRs = null, resRs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dais = null;
        try {
            totalBytes = source.length;
            bais = new ByteArrayInputStream(source);
            dais = new DataInputStream(bais);
            String docRsName = docName + "_RS";
            String rsName = docName + "_RES_RS";
            try {
                RecordStore.deleteRecordStore(docRsName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                RecordStore.deleteRecordStore(rsName);
            } catch (Exception ignore) {}
            docRs = RecordStore.openRecordStore(docRsName, true);
            resRs = RecordStore.openRecordStore(rsName, true);
            String currentToken;
            if (dais.readByte() == 'H'&& docRs != null) {
                currentToken = dais.readUTF();
                if (currentToken.equals(beginStringMarker)) {
                    currentToken = dais.readUTF();
                    byte bytes[];
                    int recordSize = 0;
                    while (currentToken.equals(recordMarker)) {
                        recordSize = dais.readInt();
                        // A size below zero or above the whole array cannot be a real record, so
                        // reading stops with an IOException and the result stays false.
                        if (recordSize < 0 || recordSize > totalBytes) {
                            throw new IOException("Invalid record size " + recordSize);
                        }
                        bytes = new byte[recordSize];
                        dais.read(bytes, 0, recordSize);
                        docRs.addRecord(bytes, 0, recordSize);
                        currentToken = dais.readUTF();
                        ContentBrowser.progressGauge.setValue(recordSize * 100 / totalBytes);
                    }
                    // The resource section is read only when the document section ended with
                    // endStringMarker and the next token is beginResourceMarker.
                    if (currentToken.equals(endStringMarker)) {
                        currentToken = dais.readUTF();
                        if (currentToken.equals(beginResourceMarker)) {
                            currentToken = dais.readUTF();
                            recordSize = 0;
                            while (currentToken.equals(recordMarker)) {
                                recordSize = dais.readInt();
                                if (recordSize < 0 || recordSize > totalBytes) {
                                    throw new IOException("Invalid record size " + recordSize);
                                }
                                bytes = new byte[recordSize];
                                dais.read(bytes, 0, recordSize);
                                resRs.addRecord(bytes, 0, recordSize);
                                currentToken = dais.readUTF();
                                ContentBrowser.progressGauge.setValue(recordSize * 100 / totalBytes);
                            }
                        }
                    }
                    ContentBrowser.progressGauge.setValue(100);
                    result = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (bais != null) bais.close();
                if (dais != null) dais.close();
                docRs.closeRecordStore();
                resRs.closeRecordStore();
            } catch (Exception ignore) {}
        }
        return result;
    }

    /**
     * Replays the stored document into the controller. Record 1 is the header passed to
     * setupDocument, and each later record is parsed by readRows and handed to the controller
     * method that tableKind selects. The resource stores are opened first, so findRecordIndex and
     * readRecord work during and after the replay. Records whose rows cannot be read, or whose
     * kind is 6 or has no case, are skipped.
     */
    protected final void loadRecordStores(String docUrl, String docName,
            ContentController controller) {

        if (docUrl != null) {
            // A null docUrl keeps the current baseUrl.
            baseUrl = docUrl.substring(0, docUrl.lastIndexOf('/') + 1);
        }
        RecordStore docRs = null;
        // -1 matches no case, and starting below 6 makes the first text table count as the
        // timeline.
        tableKind = -1;
        indexCache.clear();
        try {
            docRs = RecordStore.openRecordStore(docName + "_RS", false);
            storeName = docName + "_RES_RS";
            // storeName must be set before this call, because openRecordStores derives every store
            // name from it.
            openRecordStores();
            storeBaseIndex = 0;
            storeCounter = 0;
            if (docRs.getNumRecords() > 0) {
                String rows[][];
                int recCount = docRs.getNumRecords();
                for (int i = 1; i <= recCount; i++) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(docRs.getRecord(i));
                    DataInputStream dis = new DataInputStream(bais);
                    if (i > 1) {
                        if ((rows = readRows(dis)) != null) {
                            switch (tableKind) {
                            case 1:

                                controller.buildFonts(rows);
                                break;
                            case 2:

                                controller.buildVariables(rows);
                                break;

                            case 3:

                                controller.buildActors(rows);
                                break;
                            case 4:

                                controller.buildLayers(rows);
                                break;
                            case 5:

                                controller.buildTimeline(rows, null);
                                // Raising the kind to 6 makes readRows classify the next text
                                // table as 7, so a later text record goes to applySceneDefs
                                // instead of buildTimeline.
                                tableKind++;
                                break;
                            case 7:
                                controller.applySceneDefs(rows);
                                break;
                            }
                        }
                    } else {
                        int version;
						// Header fields in order: a version byte, two shorts, an int skipped from
						// 'C' up, a byte, and from 'A' up an int and a string; older headers get
						// 0xFFFFFF and "" in their place.
						boolean extended = (version = dis.readByte()) >= 'A';
                        short iLeft = dis.readShort();
                        short iTop = dis.readShort();
                        if (version >= 'C') {
                            dis.readInt();
                        }
                        controller.setupDocument(iLeft, iTop, dis.readByte(), extended ? dis.readInt() : 0xFFFFFF, extended ? dis.readUTF() : "");
                    }
                    dis.close();
                    bais.close();
                    // Progress follows records, so record 3 of 12 shows 25.
                    ContentBrowser.progressGauge.setValue(i * 100 / recCount);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                docRs.closeRecordStore();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Splits a record's tokens into rows: each row marker starts a new row and sets tableKind, and
     * every other token is added to the current row. For the tokens "_FNT_I", "a", "b", "_FNT_I",
     * "c" and the end marker, the rows are {a, b} and {c}, with tableKind 1. A token before any
     * marker, or a read error, is printed and gives null. If markers of different kinds appear,
     * the last one decides tableKind.
     */
    private String[][] readRows(DataInputStream dataInputStream) {
        Vector vectorData = new Vector(10);
        Vector currentVector = null;
        String result[][] = null;
        try {
            String currentToken = dataInputStream.readUTF();
            while (!currentToken.equals(endFilePointerMarker)) {
                if (currentToken.equals(fontIndexMarker)
                        || currentToken.equals(viewIndexMarker)
                        || currentToken.equals(canvasIndexMarker)
                        || currentToken.equals(stringIndexMarker)
                        || currentToken.equals(textIndexMarker)) {
                    if (currentToken.equals(fontIndexMarker))
                        tableKind = 1;
                    else if (currentToken.equals(viewIndexMarker))
                        tableKind = 2;
                    else if (currentToken.equals(canvasIndexMarker))
                        tableKind = 3;
                    else if (currentToken.equals(stringIndexMarker))
                        tableKind = 4;
                    else if (currentToken.equals(textIndexMarker)) {
                        // A kind of 6 or above means the timeline was already built, so the text
                        // table is kind 7.
                        if (tableKind < 6)
                            tableKind = 5;
                        else
                            tableKind = 7;
                    }

                    if (currentVector != null) {
                        vectorData.addElement(currentVector);
                    }
                    currentVector = new Vector(4);
                } else {
                    currentVector.addElement(currentToken);
                }
                currentToken = dataInputStream.readUTF();
            }

            if (currentVector != null) {
                vectorData.addElement(currentVector);
            }
            int rows = vectorData.size();
            result = new String[rows][];
            Vector row;
            int rowSize;
            for (int i = 0; i < rows; i++) {
                row = (Vector) vectorData.elementAt(i);
                rowSize = row.size();
                String t_Tuple[] = new String[rowSize];
                for (int n = 0; n < rowSize; n++) {
                    t_Tuple[n] = (String) row.elementAt(n);
                }
                result[i] = t_Tuple;
                row.removeAllElements();
            }
            vectorData.removeAllElements();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Closes and forgets the resource stores opened by loadRecordStores; openRecordStores adds to
     * the list without emptying it.
     */
    protected final void releaseStores() {
        closeRecordStores();
    }

    /**
     * A store that fails to close is printed and still removed from the list.
     */
    private void closeRecordStores() {
        int recSize = recordStores.size();
        for (int i = 0; i < recSize; i++) {
            RecordStore rs = (RecordStore) recordStores.elementAt(i);
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        recordStores.removeAllElements();
    }

    /**
     * Opens storeName, then storeName_1, storeName_2 and so on until one does not exist, appending
     * each in that order. If the base and "_1" exist but "_2" does not, two stores are added. A
     * missing base store adds none. Any other record store error stops the loop, keeping the
     * stores opened so far.
     */
    private void openRecordStores() {
        int n = 0;
        String rsName = storeName;
        RecordStore rs;
        try {
            do {
                // The base store has no suffix, so suffixes start at 1 on the second pass.
                if (n > 0) rsName = storeName + "_" + n;
                n++;
                try {
                    rs = RecordStore.openRecordStore(rsName, false);
                } catch (RecordStoreNotFoundException ignore) {
                    break;
                }
                recordStores.addElement(rs);
            } while (true);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a global index to a store by adding record counts in list order: with stores of 40 and
     * 15 records, index 43 passes 40, reaches 55 and becomes record 3 of the second store. With
     * raw set, the whole record is returned. Otherwise the name and length prefix written by
     * storeResource are stripped and only the resource bytes are returned. An index past the
     * total, or any failure, gives null.
     */
    protected final byte[] readRecord(int index, boolean raw) {
        try {
            RecordStore rs = null;
            int base = 0;
            int nSize = recordStores.size();
            int recCount;
            for (int i = 0; i < nSize; i++) {
                rs = (RecordStore) recordStores.elementAt(i);
                if ((base += (recCount = rs.getNumRecords())) >= index) {
                    index -= base - recCount;
                    break;
                }
                rs = null;
            }

            if (rs != null) {
                if (raw) return rs.getRecord(index);

                byte ab_RMdata[] = rs.getRecord(index);
                ByteArrayInputStream bais = new ByteArrayInputStream(ab_RMdata);
                DataInputStream dis = new DataInputStream(bais);
                String resPath = dis.readUTF();
                int dataSize = dis.readInt();
                byte[] ab_ResData = new byte[dataSize];
                dis.readFully(ab_ResData);
                dis.close();
                bais.close();
                return ab_ResData;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Turns a reference into the text to store. "{URI}" plus a path becomes baseUrl plus that
     * path, so "{URI}pic.png" gives a result ending in "dir/pic.png" for a base ending in "dir/".
     * References starting with "$" or "Res/$", or containing "{$" and "}", are kept unchanged. Any
     * other nonempty name is stored and replaced by its index as decimal text; an empty name or a
     * failed store gives "".
     */
    private String resolveResourceRef(String resIdx) {
        String text = "";
        if (resIdx.startsWith("{URI}")) {
            text = baseUrl + resIdx.substring(5);
        } else if (resIdx.startsWith("$") || resIdx.startsWith("Res/$")) {
            text = resIdx;
        } else if (resIdx.indexOf("{$") != -1 && resIdx.indexOf("}") != -1) {
            text = resIdx;
        } else {
            int resIndex;
            if (!resIdx.equals("") && (resIndex = storeResource(resIdx)) > 0) {
                text = String.valueOf(resIndex);
            }
        }
        return text;
    }

    // Reads exactly size bytes, growing the result only as data actually arrives.
    private static byte[] readSized(DataInputStream in, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid record size " + size);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int remaining = size;
        while (remaining > 0) {
            // Each read asks for at most 1024 bytes and never more than is still owed, so no bytes
            // of the next tag are consumed from the shared document stream.
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n == -1) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    // Lets checked exceptions propagate without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original throwable is
        // thrown unchanged; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
