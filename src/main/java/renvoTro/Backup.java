/*
 * Uploads one file as erasure-coded parts spread over peer machines. createBackup checks the file
 * and the data and checksum counts, sizes each data fragment, names the backup and builds its
 * metadata, passes that metadata to the rotation scheme, asks the repository poller for candidate
 * peers and orders them by subnet and weight. It then hands ReedSolomonLocal.calculateChecksums a
 * stream over the file's fragments together with a PeerOutputList, which opens one upload
 * connection per peer on demand and labels each with the next part name from the Partlist. The
 * host position and the part iterator live in the list, so every iterator it returns shares them.
 */
package renvoTro;

import io.FileFragmentInputStream;
import io.Partlist;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import main.ConfigurationReader;
import main.RepositoryAdministrator;

import network.RepositoryPoller;

import reedSolomon.ReedSolomonLocal;

public class Backup
{
    /**
     * Connections are opened lazily: nothing touches the network until an iterator's next is
     * called, and iterating a second time continues where the first stopped instead of restarting.
     */
    private class PeerOutputList implements Iterable<OutputStream>
    {
        /** Addresses of potential peers. */
        private InetAddress[] hosts;

        /** Position of the next address to try */
        private int pos;

        private Partlist parts;

        /**
         * Shared cursor into the part names; it advances only after a connection and its buffered
         * stream exist, so a peer that cannot be reached does not use up a part name.
         */
        private Iterator<String> partIterator;

        /** Iterator handing out one upload stream per peer. */
        private class OutputIterator implements Iterator<OutputStream>
        {
            public boolean hasNext()
            {
                // Ends once every host address has been tried, whether or not the connections
                // succeeded.
                return pos < hosts.length;
            }

            /**
             * Connects to the next host on the configured port and returns a buffered stream
             * already holding the header "upload: <part name>" plus a newline. On any IOException
             * it logs, closes the socket and returns null, so callers get null for a peer that
             * failed.
             */
            public OutputStream next()
            {
                OutputStream out = null;
                Socket s = new Socket();

                try
                {
                    // A read timeout of 4000 ms; it is set before connecting and applies to reads,
                    // not to the connect call itself.
                    s.setSoTimeout( 4000 );
                    // pos is advanced while the address is built, before connect runs, so a host
                    // that refuses still counts as tried.
                    s.connect(
                            new InetSocketAddress( hosts[pos++ % hosts.length],
                            ConfigurationReader.getCfg().getPort() ) );
                    out = new BufferedOutputStream( s.getOutputStream() );
                    // The header is encoded with the platform default charset and stays in the
                    // buffer until the caller flushes or closes the stream.
                    out.write( ("upload: " + partIterator.next() + "\n").getBytes() );
                }
                catch ( IOException ex )
                {
                    org.apache.log4j.Logger.getLogger( "qbackup.backup" ).error( "Error connecting to peer. " );
                    try
                    {
                        s.close();
                    }
                    catch ( IOException e )
                    {
                    }
                }

                return out;
            }

            public void remove()
            {
                throw new UnsupportedOperationException( "Not supported yet." );
            }
        }

        /**
         * Starts at the first host and the first part name; the hosts array is kept as given, not
         * copied.
         */
        public PeerOutputList( InetAddress[] hosts, Partlist parts )
        {
            this.parts = parts;
            this.hosts = hosts;
            this.partIterator = parts.iterator();
            this.pos = 0;
        }

        /**
         * Each call builds a fresh iterator, but all of them read and advance the same pos and
         * partIterator.
         */
        public Iterator<OutputStream> iterator()
        {
            return new OutputIterator();
        }
    }

    /**
     * Strategy given the new metadata before any peer is contacted.
     */
    private IRotationScheme rotationScheme = new RoundRobin();

    /**
     *  Backup a file.
     *  @param path        the path of the file to be backed up.
     *  @param n           the number of data fragments.
     *  @param m           the number of checksum fragments.
     *  @throws IOException
     *  @throws IllegalArgumentException
     */
    public void createBackup ( String path, int n, int m )
            throws IOException, IllegalArgumentException
    {
        // Get the file, verify read-access.
        File file = new File( path );
        // A missing or unreadable path fails here with IOException, before the directory test
        // runs.
        if (! file.canRead() )
            throw new IOException( "Unable to read file to be backed up;" );
        if (file.isDirectory() )
            throw new IllegalArgumentException( "Cannot backup folder." );

        // Parse backup parameters
        if ( n < 2 || m < 2 || n + m > 65000 )
            throw new IllegalArgumentException( "Invalid number of fragments or checksums." );
        // Together with the check above this accepts, for example, n = 2 and m = 3 but rejects n =
        // 3 and m = 3.
        if ( m <= n )
            throw new IllegalArgumentException( "Number of checksums must be larger than number of data fragments." );

        // Fragments hold whole 2-byte Reed-Solomon symbols.
        long fs = 2 * (long) Math.ceil( file.length() / (2.0 * n) );

        // With the fragment size above, a 1001-byte file and n = 4 give ceil(1001 / 8) = 126
        // symbols, so fs = 252 bytes and four fragments hold 1008 bytes, the last seven being
        // padding.
        String bcpName = file.getName();
        // Names longer than 10 characters are cut to their first 9, so "quarterly-report.pdf"
        // becomes "quarterly"; a name of exactly 10 is kept whole.
        if ( bcpName.length() > 10 )
            bcpName = bcpName.substring( 0, 9 );
        // Two backups of the same file started within the same second therefore get the same name.
        bcpName += new Date().getTime() / 1000; // append timestamp in seconds.

        // Generate backup-metadata
        Partlist pl = new Partlist( bcpName, n, m, false );
        // Building the metadata reads the whole file once to hash it, before any upload starts.
        BackupMetaContainer meta = new BackupMetaContainer ( file, bcpName, n, m );
        // The rotation scheme sees the metadata before peers are chosen or any fragment is sent.
        rotationScheme.rotate( meta );

        // check metadata, then send fragments and checksums to the chosen hosts
        if ( checkMeta( meta ) )
        {
            // A null host list means no peer answered the poll; the backup then ends quietly
            // without throwing.
            InetAddress[] hosts = getHostList(meta);
            if (hosts == null)
                return;
            // Hosts keep the order chooseHosts gave them, and each host's stream is labelled with
            // one part name in Partlist order.
            PeerOutputList list = new PeerOutputList( hosts, pl );

            ReedSolomonLocal.calculateChecksums(new FileFragmentInputStream(file, fs), list, m);
        }
    }

    /**
     * Accepts any metadata as given, so createBackup always continues to the host lookup.
     */
    private boolean checkMeta(BackupMetaContainer meta)
    {
        return true;
    }

    /**
     * Stores the metadata as "<backup name>.xml" in the local repository; write failures are only
     * logged.
     */
    private void writeMeta (BackupMetaContainer meta)
    {
        try
        {
            OutputStream out = new BufferedOutputStream( RepositoryAdministrator.getOutputStream( meta.getBackupName()+".xml" ) );
            out.write( meta.getXmlString().getBytes() );
            out.flush();
            out.close();
        }
        catch (IOException ex)
        {
            org.apache.log4j.Logger.getLogger( "qbackup.backup" ).error( "Error writing metafile." );
        }
    }

    /**
     * Asks the repository poller for peers that can take this backup and returns all of them in
     * chooseHosts order, or null when there are none.
     */
    private InetAddress[] getHostList(BackupMetaContainer meta)
    {
        RepositoryPoller poll = new RepositoryPoller();

        RepoHost[] candidates = poll.pollForNewBackup(meta);

        if (candidates == null || candidates.length == 0)
        {
            org.apache.log4j.Logger.getLogger( "qbackup.backup" ).warn( "No peers found." );
            return null;
        }

        // Passing the full candidate count means every candidate ends up in the result, only
        // reordered.
        return chooseHosts(candidates.length, candidates);
    }

    /**
     * Interleaves subnets: round lvl takes the lvl-th heaviest host of every subnet that still has
     * one, orders that batch with RepoHostComparator and appends as many as are still needed.
     * Example: subnets A = [a1, a2] and B = [b1] with count 3 give a1 and b1 in round 0, in
     * comparator order, and a2 in round 1, so hosts on different subnets come before second hosts
     * of a subnet.
     */
    private InetAddress[] chooseHosts(int count, RepoHost[] candidates)
    {
        // 1. sort by subnet-weight
        org.apache.log4j.Logger.getLogger( "qbackup.backup" ).info( "Sorting peers..." );
        RepoHost[][] hostsBySubnet = divideBySubnet(candidates);

        int chosenCount = 0;
        int lvl = 0;

        InetAddress[] chosen = new InetAddress[count];

        // round-robin over subnets
        while (chosenCount < count)
        {
            // Slots of subnets with no host at this level stay null; m counts the filled slots.
            RepoHost[] aux = new RepoHost[hostsBySubnet.length];

            int m = 0;
            for (int i = 0; i < aux.length; i++)
                if (lvl < hostsBySubnet[i].length)
                {
                    aux[i] = hostsBySubnet[i][lvl];
                    m++;
                }

            Arrays.sort(aux, new RepoHostComparator());

            // n caps the batch at what is still missing, so the last round may take only part of
            // it.
            int n = Math.min(m, count-chosenCount);
            for (int i = 0; i < n;  i++)
            {
                chosen[chosenCount] = aux[i].getAddress();
                chosenCount++;
            }
            lvl++;
        }

        org.apache.log4j.Logger.getLogger( "qbackup.backup" ).info( "Peers sorted." );
        return chosen;
    }

    /** Divide the list of hosts into a subnet dependant range of weighting class arrays. */
    private RepoHost[][] divideBySubnet(RepoHost[] hosts)
    {
        // Subnets keep the order in which their first host appears; within a subnet hosts are kept
        // in descending weight.
        org.apache.log4j.Logger.getLogger( "qbackup.backup" ).info( "Sorting by network address." );
        // used to keep track of sorted subnets
        Hashtable<InetAddress, Integer> subnetPositions = new Hashtable<InetAddress, Integer>( 50, 0.75F );
        // used to keep the hosts themselves in the weight-order of their subnet.
        Vector<Vector<RepoHost>> subnets = new Vector<Vector<RepoHost>>();

        Vector<RepoHost> sortedHosts;
        int position;

        for (int i = 0; i < hosts.length; i++)
        {
            InetAddress subnet = getSubnet(hosts[i]);
            // Known subnet: the host is inserted at the weight-ordered position found by
            // getPosition.
            if ( subnetPositions.containsKey( subnet ) )
            {
                sortedHosts = subnets.get(subnetPositions.get(subnet));
                position = getPosition(sortedHosts, hosts[i]);
                sortedHosts.add( position, hosts[i] );
            }
            else
            {
                // New subnet: a one-host list is appended and its index recorded for later
                // lookups.
                Vector<RepoHost> newSubnet = new Vector<RepoHost>();
                newSubnet.add(hosts[i]);
                subnets.add(newSubnet);
                position = subnets.size()-1;
                subnetPositions.put(subnet, position);
            }
        }

        return vvector2array(subnets);
    }

    private InetAddress getSubnet(RepoHost host)
    {
        byte[] address = host.getAddress().getAddress();

        byte[] mask = host.getSubnetMask();

        byte[] subnetB = new byte[address.length];

        for (int i = 0; i < address.length; i++)
            subnetB[i] = (byte)( address[i] & mask[i] );

        InetAddress subnet = null;

        try
        {
            // getByAddress rejects only arrays that are not 4 or 16 bytes long; in that case null
            // is returned.
            subnet = InetAddress.getByAddress(subnetB);
        }
        catch (UnknownHostException ex)
        {
        }

        return subnet;
    }

    /**
     * Index of the first entry whose weight is not greater than the host's, which keeps the list
     * in descending weight order. Equal weights put the new host in front: inserting weight 3 into
     * [5, 3] gives index 1.
     */
    private int getPosition(Vector<RepoHost> sorted, RepoHost host)
    {
        int position = 0;
        while ( (position < sorted.size()) && (sorted.get(position).getWeight() > host.getWeight()) ) position++;
        return position;
    }

    /**
     * Copies each inner vector into an array of its exact size, keeping subnet and host order.
     */
    private RepoHost[][] vvector2array( Vector<Vector<RepoHost>> vv )
    {
        RepoHost[][] a = new RepoHost[vv.size()][];

        for (int i = 0; i < vv.size(); i++)
        {
            Vector<RepoHost> subnet = vv.get( i );
            a[i] = new RepoHost[subnet.size()];
            subnet.copyInto( a[i] );
        }

        return a;
    }

    /**
     * Streams each fragment byte by byte to the next peer stream, then closes both; a send error
     * is logged and the loop goes on with the next fragment. The finished message sits in the
     * finally block, so it is logged once per fragment.
     */
    private void sendFragments(FileFragmentInputStream fin, PeerOutputList pout)
    {
        org.apache.log4j.Logger.getLogger( "qbackup.backup" ).info( "Sending file fragments..." );

        Iterator<OutputStream> iout = pout.iterator();


        /* Send fragments over network. */
        for ( InputStream in : fin )
        {
            OutputStream out = null;
            try
            {
                // Peer streams are taken in step with fragments, so the k-th fragment goes to the
                // k-th host tried.
                out = iout.next();

                // copy stream
                int value = 0;
                while ( (value = in.read()) > -1 )
                {
                    out.write( value );
                }
            }
            catch (IOException ex)
            {
                org.apache.log4j.Logger.getLogger( "qbackup.backup" ).error( "Error sending fragment." );
            }
            finally
            {
                try
                {
                    // Any close failure is swallowed so the next fragment is still sent.
                    in.close();
                    out.flush();
                    out.close();
                }
                catch (IOException e)
                {
                }
                org.apache.log4j.Logger.getLogger( "qbackup.backup" ).info( "Finished sending fragments." );
            }

        }
    }
}
