/*
 * Strategy that may act on backup metadata before its upload.
 */
package renvoTro;

public interface IRotationScheme
{
    void rotate(BackupMetaContainer meta);
}
