/*
 * Describes a host that can hold a repository: its address, subnet mask length, port, capacity,
 * usage, stored backup count and machine type. Instances are built from fields or parsed from the
 * XML that getXml produces, so both must use the same element names. getWeight scores a host from
 * capacity, type and load. compareTo orders hosts by that score, so an ascending sort puts the
 * best host last.
 */
package renvoTro;

import java.io.StringReader;
import java.net.InetAddress;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The class RepoHost stores fundamental information about a potential
 * repository host
 * <p/>
 * It also supplies methods to fetch and read the data and a method to create
 * the appropriate XML structure.
 */
public class RepoHost implements Comparable<RepoHost> {

    public InetAddress hostAddress;
    public int hostMask;
    public int hostPort;
    public int repoSize;
    public int repoUsed;
    public int hostType;
    public int backupsStored;
    /**
     * The type codes also act as weight factors: getWeight multiplies by code plus one, so a
     * desktop counts three times as much as an unknown host.
     */
    public static final int UNKNOWN = 0;
    public static final int NOTEBOOK = 1;
    public static final int DESKTOP = 2;

    public RepoHost() {
        hostAddress = null;
        repoSize = 0;
        repoUsed = 0;
        backupsStored = 0;
        hostType = UNKNOWN;
    }

    public RepoHost(String xmlRepoHostData) throws IllegalArgumentException {
        Document repoHostData;
        try {
            SAXReader reader = new SAXReader();
            // External entities and external DTD loading are switched off, so parsing uses only
            // the text passed in.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            repoHostData = reader.read(new StringReader(xmlRepoHostData.trim()));
            Element root = repoHostData.getRootElement();
            // getByName accepts either a literal address or a host name, which it resolves.
            hostAddress = InetAddress.getByName(root.element("hostAddress").getText());
            hostMask = Integer.parseInt(root.element("hostMask").getTextTrim());
            hostPort = Integer.parseInt(root.element("hostPort").getTextTrim());
            repoSize = Integer.parseInt(root.element("repoSize").getTextTrim());
            repoUsed = Integer.parseInt(root.element("repoUsed").getTextTrim());
            backupsStored = Integer.parseInt(root.element("backupsStored").getTextTrim());
            // An unrecognised type name becomes UNKNOWN instead of failing.
            hostType = getHostType(root.element("hostType").getTextTrim());
        } catch (Exception e) {
            // A missing element, a non-numeric value or an unresolvable address all end up here
            // and surface as one IllegalArgumentException.
            e.printStackTrace();
            throw new IllegalArgumentException("Unable to parse repository host XML data.");
        }
    }

    public RepoHost(InetAddress address, int maskLength, int port, int size, int used, int stored, int type) {
        hostAddress = address;
        hostMask = maskLength;
        hostPort = port;
        repoSize = size;
        repoUsed = used;
        backupsStored = stored;
        hostType = type;
    }

    public InetAddress getAddress() {
        return hostAddress;
    }

    public byte[] getSubnetMask() {
        byte mask[] = new byte[4];
        int octet = 0;
        int maskl = hostMask;
        // Lengths above 32 are capped, and lengths of 0 or less give all zeros. Each full octet is
        // filled with -1, meaning 255, and the remaining bits are set from the top. For a length
        // of 20, octets 0 and 1 become 255, the last loop adds 128+64+32+16 = 240 for octet 2, and
        // octet 3 stays 0, giving 255.255.240.0.
        maskl = Math.min(32, maskl);
        for (; maskl > 8; maskl -= 8)
            mask[octet++] = -1;

        byte lastOctet = 0;
        for (int bit = 128; maskl > 0; maskl--) {
            lastOctet += bit;
            bit >>= 1;
        }

        // For a length of 32 the first loop stops with 8 bits left, so the last octet also becomes
        // 255 and the index stays in range at 3.
        mask[octet] = lastOctet;
        return mask;
    }

    /**
     * @return Size of the repository.
     */
    public int getRepoSize() {
        return repoSize;
    }

    /**
     * @return Size used in the repository.
     */
    public int getRepoUsed() {
        return repoUsed;
    }

    /**
     * @return Number of stored backups in host
     */
    public int getBackupsStored() {
        return backupsStored;
    }

    public int getHostType() {
        return hostType;
    }

    public String getXml() {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("repoHost");
        // The address is written as a literal IP string and the type as its name, the forms the
        // XML constructor reads back.
        root.addElement("hostAddress").addText(hostAddress.getHostAddress());
        root.addElement("hostMask").addText(Integer.toString(hostMask));
        root.addElement("hostPort").addText(Integer.toString(hostPort));
        root.addElement("repoSize").addText(Integer.toString(repoSize));
        root.addElement("repoUsed").addText(Integer.toString(repoUsed));
        root.addElement("backupsStored").addText(Integer.toString(backupsStored));
        root.addElement("hostType").addText(getHostType(hostType));
        return document.asXML();

    }

    private int getHostType(String s) {
        if (s.compareToIgnoreCase("DESKTOP") == 0)
            return DESKTOP;
        if (s.compareToIgnoreCase("NOTEBOOK") == 0)
            return NOTEBOOK;
        return UNKNOWN;
    }

    private String getHostType(int t) {
        switch (t) {
            case UNKNOWN:
                return "UNKNOWN";
            case NOTEBOOK:
                return "NOTEBOOK";
            case DESKTOP:
                return "DESKTOP";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * The higher the weight, the better the host
     */
    public double getWeight() {
        // Evaluated in double arithmetic, so large repositories do not overflow. Example: size
        // 100, DESKTOP (factor 3), used 10, 2 backups gives 300000000 / 21 = 14285714.3. The +1
        // keeps an empty host from dividing by zero.
        return 1000000.0 * getRepoSize() * (hostType + 1) / (getRepoUsed() * getBackupsStored() + 1);
    }

    @Override
    public String toString() {
        return getXml();
    }

    @Override
    public int compareTo(RepoHost o) {
        if (this.getWeight() > o.getWeight())
            return 1;
        else if (this.getWeight() < o.getWeight())
            return -1;
        return 0;
    }
}
