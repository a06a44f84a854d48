/*
 * Rebuilds a backed-up file into a destination file. recover asks the repository poller which
 * hosts hold which parts, fetches parts into the local repository until it has as many as there
 * are data fragments, runs ReedSolomonLocal.recover over the repository's streams for this backup,
 * and concatenates the data fragments in Partlist order, trimmed to the original size. If the
 * recovery step throws, the fragments opened for writing are closed and deleted. Each download
 * sends a "download: <part name>" line and copies the peer's reply into the repository.
 */
package renvoTro;

import io.Partlist;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import main.ConfigurationReader;
import main.RepositoryAdministrator;

import network.RepositoryPoller;

import org.apache.log4j.Logger;

import reedSolomon.ReedSolomonLocal;

public class Recovery
{
    public void recover( BackupMetaContainer meta, File dest )
    {
        Logger.getLogger( "qbackup.recovery" ).info( "Recovering file " + meta.getFilename() );

        RepositoryPoller poll = new RepositoryPoller();

        // Find peers with backups and download.
        HashMap<String,Vector<InetAddress>> files = poll.pollForFragments( meta );

        String bcpName = meta.getBackupName();
        int n = meta.getFragmentCount();
        int m = meta.getChecksumCount();
        Partlist parts = new Partlist( bcpName, n, m );

        downloadFragments( files, parts );

        Iterable<InputStream> ins = RepositoryAdministrator.getInputStreamsForBackup( meta );
        Iterable<OutputStream> outs = RepositoryAdministrator.getOutputStreamsForBackup( meta );
        try
        {
            ReedSolomonLocal.recover( ins, outs, n, m );
            // Assembly runs only if the recovery step returned without throwing.
            concat( meta, parts, dest );
        }
        catch (IOException ex)
        {
            org.apache.log4j.Logger.getLogger( "qbackup.recovery" ).error( "Could not recover. " + ex.getMessage() );
            // Both catch blocks do the same cleanup; the IOException branch has to come before the
            // broader Exception branch for Java to accept it.
            dropUnwritten( parts, outs );
        }
        catch (Exception ex)
        {
            org.apache.log4j.Logger.getLogger( "qbackup.recovery" ).error( "Could not recover. " + ex.getMessage() );
            dropUnwritten( parts, outs );
        }

        org.apache.log4j.Logger.getLogger( "qbackup.recovery" ).info( "Recovery finished." );
    }

    /**
     * Deletes the data fragments opened for a recovery that failed, so that a later recovery
     * does not take them for data.
     */
    private void dropUnwritten( Partlist parts, Iterable<OutputStream> outs )
    {
        // Pairs the i-th stream with the i-th part name, so both must list parts in the same
        // order; null entries are skipped and their part is kept.
        Iterator<String> names = parts.iterator();
        for (OutputStream out : outs)
        {
            String name = names.next();
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
                RepositoryAdministrator.deleteFragment( name );
            }
        }
    }

    /**
     * Walks part names in Partlist order and stops once it has as many usable parts as data
     * fragments or runs out of names. A part counts without any transfer when one of its hosts is
     * this machine's configured local address, or when a download succeeds; parts no host reported
     * are skipped. Returns whether enough parts were found.
     */
    private boolean downloadFragments (
            HashMap<String,Vector<InetAddress>> partHostMap, Partlist parts )
    {
        org.apache.log4j.Logger.getLogger( "qbackup.recovery" ).info( "Downloading Checksums." );

        Iterator<String> iterator = parts.iterator();

        int count = 0;
        while (count < parts.getDataCount() && iterator.hasNext())
        {
            String partName = iterator.next();
            if (partHostMap.containsKey(partName))
            {
                Vector<InetAddress> adrs = partHostMap.get(partName);

                if (containsLocalhost( adrs ) || downloadSingleFragment( partName, adrs ))
                    count++;
            }
        }

        org.apache.log4j.Logger.getLogger( "qbackup.recovery" ).info( "Checksums downloaded." );

        return count >= parts.getDataCount();
    }

    /**
     * Tries the hosts in order until one accepts a connection, returning false if all refuse; then
     * sends "download: <name>" plus a newline and copies the whole reply into the repository file
     * of that name. The result is true only if the copy finished; closing errors afterwards are
     * printed but do not change it.
     */
    private boolean downloadSingleFragment (String filename, Vector<InetAddress> addresses)
    {
        int port = ConfigurationReader.getCfg().getPort();

        Socket socket = null;
        InputStream in = null;
        OutputStream out = null;
        OutputStream lout = null;
        boolean complete = false;

        int adrptr = 0;
        try
        {
            do
            {
                try
                {
                    socket = new Socket( addresses.get(adrptr), port );
                    break;
                }
                catch (IOException ex)
                {
                    adrptr += 1;
                    if (adrptr >= addresses.size())
                        return false;
                }
            } while (true);

            in = socket.getInputStream();
            out = socket.getOutputStream();

            out.write( ("download: " + filename + "\n").getBytes() );
            // The request is flushed before reading so the peer receives it.
            out.flush();

            lout = RepositoryAdministrator.getOutputStream( filename );

            copyStream( in, lout );
            complete = true;

            return true;
        }
        catch (IOException ex)
        {
            return false;
        }

        finally
        {
            // No socket means nothing was opened, so there is nothing to close.
            if (socket == null) return false;
            try
            {
                in.close();
            }
            catch (IOException ex)
            {
                System.err.println( "Error closing network input." );
            }
            try
            {
                out.close();
            }
            catch (IOException ex)
            {
                System.err.println( "Error closing file output." );
            }
            try
            {
                if (lout != null)
                {
                    lout.flush();
                    lout.close();
                }
            }
            catch (IOException ex)
            {
                System.err.println( "Error closing file output." );
            }
            // a broken transfer leaves no part of the fragment behind
            if (! complete && lout != null)
                RepositoryAdministrator.deleteFragment( filename );
            try
            {
                socket.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    /**
     * Copies input to output through buffered 1024-byte reads and flushes, but closes neither
     * stream. read(byte[]) returns 0 only for an empty buffer, so the > 0 test ends the loop
     * exactly at end of stream. Errors are logged and rethrown.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException
    {
        InputStream in = new BufferedInputStream(input);
        OutputStream out = new BufferedOutputStream(output);

        int n = 0;
        byte[] buff = new byte[1024];
        try
        {
            while ( (n = in.read(buff) ) > 0)
            {
                out.write( buff, 0, n );
            }
            out.flush();
        }
        catch (IOException ex)
        {
            org.apache.log4j.Logger.getLogger( "qbackup.recovery" ).error( ex.getMessage() );
            throw ex;
        }
    }

    /**
     * InetAddress.equals compares IP addresses, so a host counts as local only when its address
     * matches the configured local address.
     */
    private boolean containsLocalhost(Vector<InetAddress> adrs)
    {
        InetAddress local = ConfigurationReader.getCfg().getLocalAddress();

        for (InetAddress adr : adrs)
        {
            if (adr.equals( local ) )
                return true;
        }
        return false;
    }

    /**
     * Writes the data fragments named by the first getFragmentCount Partlist entries into dest,
     * each capped by the bytes still missing from the original size. Returns false when dest
     * cannot be opened or a fragment fails, and stops at the first failed fragment.
     */
    private boolean concat (BackupMetaContainer meta, Partlist parts, File dest)
    {
        OutputStream out = null;
        boolean success = true;
        long bc = 0;
        try
        {
            out = new BufferedOutputStream( new FileOutputStream( dest ) );
            Iterator<String> iterator = parts.iterator();

            // Concat data fragments.
            for (int i = 0; i < meta.getFragmentCount(); i++)
            {
                try
                {
                    // bc adds the bytes read, padding included, so remaining drops to zero or
                    // below once the real content is written. Example: size 1001 in four 252-byte
                    // fragments writes 252, 252, 252, then 245 of the last 252.
                    bc += appendFile(out, iterator.next(), meta.getSize()-bc );
                }
                catch (IOException ex)
                {
                    org.apache.log4j.Logger.getLogger( "qbackup.recovery" ).error( "Could not assemble file. " + ex.getMessage() );
                    success = false;
                    break;
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            org.apache.log4j.Logger.getLogger( "qbackup.recovery" ).error( "Could not assemble file. " + ex.getMessage() );
            success = false;
        }
        finally
        {
            try
            {
                // A null stream means dest could not be opened; returning here skips the flush and
                // close.
                if (out == null)
                {
                    success = false;
                    return success;
                }
                out.flush();
                out.close();

            }
            catch (IOException ex)
            {
                org.apache.log4j.Logger.getLogger( "qbackup.recovery" ).error( "Could not assemble file. " + ex.getMessage() );
            }
        }
        return success;
    }

    /**
     * Returns the number of bytes read from the fragment, not the number written, so the caller's
     * running total advances by the whole fragment.
     */
    private long appendFile (OutputStream out, String fragmentName, long remaining)
        throws FileNotFoundException, IOException
    {
        InputStream in = RepositoryAdministrator.getInputStream( fragmentName );
        int bytesRead = 0;
        long count = 0;

        byte[] buff = new byte[1024];

        try
        {
            while ( (bytesRead = in.read( buff )) > 0 )
            {
                // never write past the original file size
                int toWrite = (int) Math.max( 0, Math.min( bytesRead, remaining-count ) );
                out.write( buff, 0, toWrite );
                count += bytesRead;
            }
        }
        finally
        {
            // The fragment is closed even when a write fails, and the exception still propagates.
            in.close();
        }

        return count;
    }
}
