package renvoTro;

import java.util.Comparator;

/**
 * Orders repository hosts by weight, the highest weight first.
 * Null entries are sorted to the end.
 */
public class RepoHostComparator implements Comparator<RepoHost>
{
    public int compare( RepoHost h1, RepoHost h2 )
    {
        if ( h1 == null || h2 == null )
            return (h1 == null ? 1 : 0) - (h2 == null ? 1 : 0);
        return h2.compareTo( h1 );
    }
}
