/*
 * Holds one shared set of backup settings loaded from an XML file with dom4j, and falls back to
 * built-in defaults when the file is missing or unusable. Callers first call readConfiguration,
 * which creates the single instance and fills it; getCfg then returns that instance, or throws if
 * nothing has been read yet. Setters check text input and change only in-memory fields, and
 * writeConfig writes those fields back to the default file. usingDefaults and configTrouble report
 * whether the last read fell back to defaults.
 */
package main;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConfigurationReader {

    /**
     * Tag names shared by readConfig and writeConfig, so a file written here reads back under the
     * same element names.
     */
    private final String ROOT = "configuration",
                         EAD  = "address",
                         EPT  = "port", ERF  = "repositoryFolder", EMS  = "maxSize",
                         EHT  = "hostType", ELI  = "localInterface", ELN  = "interfaceName",
                         ELA  = "localAddress", EFC  = "fragmentCount", ECC = "checksumCount";

    private final String DEF_ADDRESS  = "239.255.255.1";
    private final int    DEF_PORT     = 39809, DEF_SIZE = 10000,
                         DEF_FRAGS    = 3,     DEF_CSUMS = 6,
                         DEF_MAX_BCPS = 4;
    private final String DEF_FOLDER   = ".";
    private static final File DEF_CFG = new File("qbackup-config.xml");
    private final File   DEF_SCHED_CFG = new File("qbackup-schedule.xml");
    /**
     * Host type codes double as indexes into TYPE_DESC, e.g. 1 maps to "Notebook"; setType accepts
     * only indexes that exist in that array.
     */
    public final int UNKNOWN = 0, NOTEBOOK_TYPE = 1, DESKTOP_TYPE = 2;
    private final String TYPE_DESC[] = new String[]{"Unknown","Notebook","Desktop"};

    /**
     * Stays null until the first readConfiguration call; getCfg relies on this to detect that no
     * read has happened.
     */
    private static ConfigurationReader configurationReader = null;

    private int    maxSize, mask, type, fragments, checksums;
    private String folder, address;
    private int port;
    private InetSocketAddress socket;
    private InetAddress localhost;
    /**
     * usingDefs is cleared only after every required element was read; warning is set only when a
     * read fell back to defaults.
     */
    private boolean usingDefs = true;
    private boolean warning;

    private ConfigurationReader(){}
    private ConfigurationReader(File configFile) throws Exception{
        readConfig(configFile);
    }

    /** Return the singleton configuration, number of backup fragments and the checksum count
    can be access only after this method is called for the first time!*/
    public static ConfigurationReader readConfiguration(){
        // The default file name is relative, so it resolves against the process working directory.
        return readConfiguration(DEF_CFG);
    }

    /** Reads configuration file. If the singleton object was read earlier,
        read again the configuration.*/
    public static ConfigurationReader readConfiguration(File configFile){
        // The instance is reused, so a later call overwrites the fields of the object that earlier
        // callers already hold.
        if(configurationReader == null) configurationReader = new ConfigurationReader();
        configurationReader.readConfig(configFile);
        return configurationReader;
    }

    /** Return configuration singleton object. */
    public static ConfigurationReader getCfg(){
        if(configurationReader != null) return configurationReader;
        else throw new IllegalStateException("Configuration not read yet.");
    }

    /** Read the configuration file and store all needed values, replace invalid or missing items with
    default values.*/
    public void readConfig(File configFile){
        // Both flags are reset first, so they describe only this read and not an earlier one.
        warning = false;
        usingDefs = true;
        try{
            SAXReader reader = new SAXReader();
            // These features stop the parser from resolving external entities referenced in the
            // file.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document propertyDocument = reader.read(configFile);

            Element root = propertyDocument.getRootElement();
            // A missing element makes element() return null and getTextTrim throw, and bad numbers
            // throw NumberFormatException; either goes to the outer catch, which replaces every
            // field with defaults, including fields already parsed.
            folder  = root.element(ERF).getTextTrim();
            maxSize = Integer.parseInt(root.element(EMS).getTextTrim());
            type    = Integer.parseInt(root.element(EHT).getTextTrim());
            address = root.element(EAD).getTextTrim();
            port      = Integer.parseInt(root.element(EPT).getTextTrim());
            // Building the socket address resolves the host name, and a port outside 0 to 65535
            // throws, which also leads to the full fallback.
            socket    = new InetSocketAddress(address,port);
            setLocalNet();
            try{
                // These two elements are optional: if either is missing or not numeric, both
                // counts reset together to 3 and 6, even when the fragment count itself parsed
                // fine.
                fragments = Integer.parseInt(root.element(EFC).getTextTrim());
                checksums = Integer.parseInt(root.element(ECC).getTextTrim());
            }catch(Exception ex){
                fragments = DEF_FRAGS; checksums = DEF_CSUMS;
            }
            // Reached only when every required element parsed without an exception.
            usingDefs = false;
        }catch(Exception e){
            warning = true;
            Logger.getLogger("qbackup").warn("No configuration found, using default values");
            folder = DEF_FOLDER;
            maxSize = DEF_SIZE;
            type = UNKNOWN;
            address = DEF_ADDRESS;
            port = DEF_PORT;
            socket = new InetSocketAddress(DEF_ADDRESS,DEF_PORT);
            // The local interface lookup runs on the default path as well, so getLocalAddress and
            // getMaskLength can still return values.
            try{
                setLocalNet();
            }catch(Exception ex){
                System.err.println("Error setting interface.");
            }
            fragments = DEF_FRAGS; checksums = DEF_CSUMS;
        }
    }

    /** This method writes current configuration to default configuration file in xml format. */
    public void writeConfig() throws IOException{
        Document cfg = DocumentHelper.createDocument();
        Element root = cfg.addElement(ROOT);
        root.addElement(ERF).setText(folder);
        root.addElement(EMS).setText(Integer.toString(maxSize));
        root.addElement(EHT).setText(Integer.toString(type));
        root.addElement(EAD).setText(address);
        root.addElement(EPT).setText(Integer.toString(port));
        root.addElement(EFC).setText(Integer.toString(fragments));
        root.addElement(ECC).setText(Integer.toString(checksums));
        // The file is always written to the default path, whichever file was read; getBytes uses
        // the platform default charset.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(DEF_CFG));
        try{
            out.write(cfg.asXML().getBytes());
            out.flush();
        }finally{
            out.close();
        }
        Logger.getLogger("qbackup").info("Configuration changed");
    }

    /**
     * Resolves the host's local address, finds the interface that owns it and takes the prefix
     * length of that interface's first address as the mask, e.g. 24 for a /24 network. localhost
     * is assigned before the interface lookup, so on a failure it may be updated while mask keeps
     * its earlier value.
     */
    private void setLocalNet(){
        Element localInterface = null;
        if(localInterface == null){
            try{
                localhost = InetAddress.getLocalHost();
                NetworkInterface ni = NetworkInterface.getByInetAddress(localhost);
                mask = ni.getInterfaceAddresses().get(0).getNetworkPrefixLength();
            }catch(Exception ex){}
        }
    }

    public int getMaxSize(){ return maxSize; }

    public String    getRepositoryFolderPath(){ return folder; }

    public File      getFolder(){ return new File(folder); }

    /**
     * Reads the port from the socket address built during the last readConfig.
     */
    public int       getPort(){ return socket.getPort(); }

    public InetSocketAddress getSocketAddress(){ return socket; }

    public InetAddress getAddress(){ return socket.getAddress(); }

    public InetAddress getLocalAddress(){ return localhost; }

    public int       getMaskLength(){ return mask; }

    public int       getType(){ return type; }

    public String[]  getTypeDesc(){ return TYPE_DESC; }

    public int       getFragmentCount(){ return fragments; }

    public int       getChecksumCount(){ return checksums; }

    public File      getSchedulerConfiguration(){ return DEF_SCHED_CFG; }

    /** Returns true if the default configuration values are used. */
    public boolean    usingDefaults(){ return usingDefs; }

    /** Get default configuration file */
    public File      getDefaultConfigFile(){ return DEF_CFG; }

    /**
     * Fixed at 4; nothing in the configuration file changes it.
     */
    public int       getMaxBackupCount(){ return DEF_MAX_BCPS; }

    //**************************** SETTERS *******************************//

    public void setMaxSize(String size){
        int mb;
        try{ mb = Integer.parseInt(size); }
        catch(NumberFormatException ex){
            throw new IllegalArgumentException("Repository folder size must be number.");
        }
        // The bound is exclusive: 100 throws, while 101 is stored.
        if(mb > 100){ maxSize = mb; }
        else throw new IllegalArgumentException("Repository folder size limit invalid or too small.");
    }

    public void setRepositoryFolderPath(String folder){
        File f = new File(folder);
        // The path must already exist and be readable and writable; it is not checked to be a
        // directory.
        if(f.exists() && f.canRead() && f.canWrite()) this.folder = folder;
        else throw new IllegalArgumentException("Invalid repository folder.");
    }

    public void setPort(String portString){
        int portNumber;
        try{ portNumber = Integer.parseInt(portString); }
        catch(NumberFormatException ex){
            throw new IllegalArgumentException("Port must be number.");
        }
        // Both bounds are exclusive, so only 9152 to 65534 are accepted; 65535 throws.
        if(portNumber > 9151 && portNumber < 65535) port = portNumber;
        else throw new IllegalArgumentException("Port number not in dynamic range.");
    }

    public void setAddress(String address){
        InetAddress adr = null;
        // A host name may trigger a DNS lookup; the original string is stored, not the resolved
        // address.
        try{ adr = InetAddress.getByName(address); }
        catch(Exception ex){ throw new IllegalArgumentException("Invalid management address."); }
        if(adr.isMulticastAddress()) this.address = address;
        else throw new IllegalArgumentException("Management address must be multicast.");
    }

    public void setType(int typeNumber){
        // With three descriptions, only 0, 1 and 2 are accepted.
        if(typeNumber > -1 && typeNumber < TYPE_DESC.length) type = typeNumber;
        else throw new IllegalArgumentException("Invalid host type.");
    }

    public void setFragments(String fragments){
        int fcount;
        try{ fcount = Integer.parseInt(fragments); }
        catch(NumberFormatException ex){
            throw new IllegalArgumentException("Fragment count must be number.");
        }
        // Accepts 2 to 29999; a count of 1 or 30000 throws.
        if(fcount > 1 && fcount < 30000) this.fragments = fcount;
        else throw new IllegalArgumentException("Invalid fragment count.");
    }

    public void setChecksums(String checksums){
        int ccount;
        try{ ccount = Integer.parseInt(checksums); }
        catch(NumberFormatException ex){
            throw new IllegalArgumentException("Checksum count must be number.");
        }
        // Uses the same range as the fragment count, 2 to 29999.
        if(ccount > 1 && ccount < 30000) this.checksums = ccount;
        else throw new IllegalArgumentException("Invalid checksum count.");
    }

    /** Was there difficulty loading configuration. */
    public boolean configTrouble(){ return warning; }
}
