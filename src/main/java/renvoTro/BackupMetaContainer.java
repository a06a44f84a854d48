/*
 * Holds the description of one backup: file and backup names, size, a hex SHA-1 of the content,
 * data and checksum counts, modification and backup times in milliseconds, and the user name. It
 * is built either from a file on disk, which hashes the file, or from a dom4j element, and
 * getXmlDocument writes the same fields back under the same tag names, so XML produced here can be
 * read again. equals, hashCode and toString all go through the XML string, so two containers are
 * equal exactly when every field renders the same.
 */
package renvoTro;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BackupMetaContainer
{
    /**
     * Root element name written by getXmlDocument; the Element constructor accepts any root and
     * only reads its children.
     */
    public final static String ROOT = "backup";

    /**
     * Tag texts are used as written both when reading and when writing, so changing one breaks
     * reading of metadata already stored.
     */
    private final String FN = "fileName";
    private final String FS = "fileSize";
    private final String BN = "backupName";
    private final String HS = "hash";
    private final String BT = "backupTime";
    private final String MT = "modificiationTime";
    private final String DC = "dataCount";
    private final String CC = "checksumCount";
    private final String UN = "userName";

    private String filename;
    private String bcpname;
    private String user;
    private long size;
    private String hash; // hex
    private int datapcs; /** #data pieces */
    private int csums; /** #checksums */
    private long modified;
    private long backed;

    public BackupMetaContainer( Document doc ) throws IllegalArgumentException
    {
        this(doc.getRootElement());
    }

    /**
     * A missing numeric child makes element() return null, and the resulting NullPointerException
     * becomes an IllegalArgumentException; non-numeric text throws NumberFormatException, itself
     * an IllegalArgumentException. Missing text fields such as fileName or hash are stored as null
     * instead of failing.
     */
    public BackupMetaContainer(Element root) throws IllegalArgumentException
    {
        try
        {
            this.filename = root.elementTextTrim( FN );
            this.bcpname = root.elementTextTrim( BN );
            this.size = Long.parseLong( root.element( FS ).getTextTrim() );
            this.hash = root.elementTextTrim( HS );
            this.datapcs = Integer.parseInt( root.element( DC ).getTextTrim() );
            this.csums = Integer.parseInt( root.element( CC ).getTextTrim() );
            this.modified = Long.parseLong( root.element( MT ).getTextTrim() );
            this.backed = Long.parseLong( root.element( BT ).getTextTrim() );
            // userName is read untrimmed, unlike the other text fields.
            this.user = root.elementText( UN );
        }
        catch (NullPointerException ex)
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Takes name, size and modification time from the file, hashes its whole content, and stamps
     * the backup time as now in milliseconds and the user from the user.name system property.
     */
    public BackupMetaContainer( File file, String name, int dc, int cc )
    {
        this.filename = file.getName();
        this.bcpname = name;
        this.size = file.length();
        this.hash = getFileHash( file );
        this.datapcs = dc;
        this.csums = cc;
        this.modified = file.lastModified();
        this.backed = new Date().getTime();
        this.user = System.getProperty( "user.name" );
    }

    public String getXmlString()
    {
        return getXmlDocument().asXML();
    }

    /**
     * Elements are written in a fixed order; since equality compares these strings, field order
     * and formatting are part of the equality rule.
     */
    public Document getXmlDocument()
    {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement( ROOT );

        root.addElement( FN ).addText( filename );
        root.addElement( BN ).addText( bcpname );

        root.addElement( FS ).addText( Long.toString( size ) );

        root.addElement( HS ).addText( hash );

        root.addElement( DC ).addText( Integer.toString( datapcs ) );
        root.addElement( CC ).addText( Integer.toString( csums ) );

        root.addElement( MT ).addText( Long.toString( modified ) );
        root.addElement( BT ).addText( Long.toString( backed ) );

        root.addElement( UN ).addText(  user );

        return doc;
    }

    public String getFilename()
    {
        return this.filename;
    }

    public String getBackupName()
    {
        return this.bcpname;
    }

    public String getUserName()
    {
        return this.user;
    }

    /**
     * Each call returns a fresh Date, so callers cannot change the stored times.
     */
    public Date getBackupTime()
    {
        return new Date( this.backed );
    }

    public Date getModificationTime()
    {
        return new Date( this.modified );
    }

    public int getFragmentCount()
    {
        return this.datapcs;
    }

    public int getChecksumCount()
    {
        return this.csums;
    }

    public long getSize()
    {
        return this.size;
    }

    /**
     * Reads the file through a DigestInputStream in 1024-byte chunks until end of stream, which
     * feeds every byte to the digest, then renders the digest as an unsigned hex number.
     * BigInteger drops leading zero digits, so a digest starting with byte 0x0a yields a string
     * starting with "a". A read error becomes IllegalArgumentException; an unavailable algorithm
     * leaves the hash null.
     */
    private String getFileHash( File file )
    {
        MessageDigest d;
        String hash = null;
        
        InputStream in = null;
        try {
            
            d = MessageDigest.getInstance( "sha1" );
            in = new DigestInputStream(new BufferedInputStream( new FileInputStream( file ) ), d);
        
            byte[] buff = new byte[1024];
            int numRead;
            
            do {
                numRead = in.read( buff );
            } 
            while (numRead >= 0);
            hash = new BigInteger( 1, d.digest() ).toString( 16 );
        } catch ( IOException ex ) {
            Logger.getLogger( Backup.class.getName() ).log( Level.SEVERE, null, ex );
            throw new IllegalArgumentException( "Unable to read file to be backed up." );
        } catch ( NoSuchAlgorithmException ex ) {
            Logger.getLogger( Backup.class.getName() ).log( Level.SEVERE, null, ex );
        } finally {
            try {
                // The stream is closed on every path, including after a read error.
                if ( in != null )
                    in.close();
            } catch ( IOException ex ) {
                Logger.getLogger( Backup.class.getName() ).log( Level.SEVERE, null, ex );
            }
        }
        
        return hash;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals because both depend only on the XML string.
        return getXmlString().hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( obj == null ) return false;
        if ( this == obj ) return true;
        // isInstance accepts subclasses too; compareTo returning 0 means the XML strings are
        // identical.
        return (getClass().isInstance( obj )) ?
            ((BackupMetaContainer)obj).getXmlString().compareTo( this.getXmlString() ) == 0 : false;
    }

    @Override
    public String toString()
    {
        return getXmlString();
    }
}
