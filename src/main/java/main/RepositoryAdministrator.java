package main;

import renvoTro.BackupMetaContainer;

import io.Partlist;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class RepositoryAdministrator {
	
	
	
	/**
	 * Returns total space used by the repository.
	 * @return - total space used by the repository
	 */
	public static long getRepositoryUsed() {
		return getFolderSize(ConfigurationReader.getCfg().getFolder());
	}
	
	
	/**
	 * Returns count of backups stored inside the repository.
	 * @return - backup count
	 */
	public static int getBackupCount() {
		File repository = ConfigurationReader.getCfg().getFolder();
		return repository.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return (name != null && name.endsWith(".xml"));
			}
		}).length;
	}
	
	
	/**
	 * Adds a new entry to the metadata list.
	 *  
	 * @param meta - backup metadata
	 */
	public static void addBackup(BackupMetaContainer meta) {
		Logger.getLogger("qbackup.repository").info("New backup requested: " + meta.getBackupName());
		cleanRepository();
		File repoFolder = ConfigurationReader.getCfg().getFolder(); 
		File metafile = repositoryFile(repoFolder, meta.getBackupName() + ".xml"); 
		if (metafile == null) {
			Logger.getLogger("qbackup.repository").error("Error registering backup.");
			return;
		}
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(metafile));
			out.write(meta.getXmlString().getBytes());
		} catch (IOException ex) {
			Logger.getLogger("qbackup.repository").error("Error registering backup.");
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException ex) {
				Logger.getLogger("qbackup.repository").error("Error registering backup.");
			}
		}
	}
	
	
	/**
	 * Erases backups without attached fragments.
	 * This is done to clean backup requests for which this host
	 * failed to receive backup fragments.
	 */
	public static void cleanRepository() {
		File folder = ConfigurationReader.getCfg().getFolder();
		BackupMetaContainer[] metas = listBackups("");
		Date now = new Date();
		for (BackupMetaContainer meta : metas) {
			//registered > hour ago
			File file = repositoryFile(folder, meta.getBackupName() + ".xml");
			if (file == null)
				continue;
			if (new Date(file.lastModified() + 1000*3600).after(now))
				continue;
			String[] list = listFragments(meta);
			if (list.length == 0) {
				file.delete();
				Logger.getLogger("qbackup.repository").info("Backup unregistered: " + meta.getBackupName());
			}
		}
	}
	
	
	/**
	 * Returns output stream for a fragment.
	 * 
	 * @param filename - fragment name
	 * @return - output stream for writing fragment data
	 * @throws FileNotFoundException - if the file cannot be opened for writing
	 */
	public static OutputStream getOutputStream(String filename) throws FileNotFoundException {
		File repoFolder = ConfigurationReader.getCfg().getFolder(); 
		OutputStream result = null;
		try {
			File file = repositoryFile(repoFolder, filename);
			if (file == null)
				throw new FileNotFoundException(filename);
			result = new BufferedOutputStream(new FileOutputStream(file));
		} catch (FileNotFoundException ex) {
			Logger.getLogger("qbackup.repository").error("Unable to write fragment " + filename);
			throw ex;
		}
		return result;
	}
	
	
	/**
	 * Deletes a fragment, e.g. one whose transfer broke off.
	 * 
	 * @param filename - fragment name
	 */
	public static void deleteFragment(String filename) {
		File file = repositoryFile(ConfigurationReader.getCfg().getFolder(), filename);
		if (file != null)
			file.delete();
	}
	
	
	/**
	 * Returns input stream for a fragment.
	 * 
	 * @param filename - fragment name
	 * @return - input stream for reading fragment data
	 * @throws FileNotFoundException - if stream cannot be opened
	 */
	public static InputStream getInputStream(String filename) throws FileNotFoundException {
		File repoFolder = ConfigurationReader.getCfg().getFolder();
		File file = repositoryFile(repoFolder, filename);
		if (file == null)
			throw new FileNotFoundException(filename);
		return new BufferedInputStream(new FileInputStream(file));
	}
	
	
	/**
	 * Returns if repository is registered
	 * 
	 * @param bcpName - backup name
	 * @return - true if metadata is registered, false otherwise
	 */
	public static boolean isRegistered(String bcpName) {
		File repoFolder = ConfigurationReader.getCfg().getFolder();
		final String filtername = bcpName + ".xml";
		File[] list = repoFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (name.compareToIgnoreCase(filtername) == 0);
			}
		});
		return (list.length == 1);
	}
	
	
	/**
	 * Lists fragment names for a particular backup.
	 * 
	 * @param meta - backup metadata
	 * @return - list of fragment names for this backup
	 */
	public static String[] listFragments(BackupMetaContainer meta) {
		final String bcpname = meta.getBackupName();
		return ConfigurationReader.getCfg().getFolder().list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(bcpname) && !name.endsWith(".xml");
			}
		});
	}
	
	
	/**
	 * Returns metadata for all backups archived on the host
	 * whose file name contains the given string.
	 * 
	 * @param filename - substring for backup filter.
	 * @return - list of backup metadata
	 */
	public static BackupMetaContainer[] listBackups(String filename) {
		File repository = ConfigurationReader.getCfg().getFolder();
		String[] metafiles = repository.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});
		ArrayList<BackupMetaContainer> metas = new ArrayList<BackupMetaContainer>();
		for (int i=0; i < metafiles.length; i++) {
			String metaXml = readFile(metafiles[i]);
			try {
				Document doc = DocumentHelper.parseText(metaXml);
				BackupMetaContainer meta = new BackupMetaContainer(doc);
				if (meta.getFilename().indexOf(filename) >= 0)
					metas.add(meta);
			} catch (DocumentException ex) {
				Logger.getLogger("qbackup.repository").warn("Backup metadata malformed.");
			} catch (IllegalArgumentException ex) {
			}
		}
		return metas.toArray(new BackupMetaContainer[metas.size()]);
	}
	
	

	
	/**
	 * Returns list of input streams for reading data blocks. Streams
	 * at positions for missing data blocks have null value.
	 * 
	 * @param meta - backup metadata
	 * @return - input streams
	 */
	public static ArrayList<InputStream> getInputStreamsForBackup(BackupMetaContainer meta) {
		File folder = ConfigurationReader.getCfg().getFolder();
		ArrayList<InputStream> ins = new ArrayList<InputStream>();
		Partlist pl = new Partlist(meta.getBackupName(), meta.getFragmentCount(), meta.getChecksumCount());
		for (String partName : pl) {
			File file = repositoryFile(folder, partName); 
			if (file != null && file.exists()) {
				try {
					ins.add(new BufferedInputStream(new FileInputStream(file)));
				} catch (FileNotFoundException ex) {
					ins.add(null);
				}
			} else {
				ins.add(null);
			}
		}
		return ins;
	}
	
	
	/**
	 * Returns list of output streams for writing data blocks. Streams
	 * at positions for data blocks that already exist have null value.
	 * 
	 * @param meta - backup metadata
	 * @return - output streams
	 */
	public static ArrayList<OutputStream> getOutputStreamsForBackup(BackupMetaContainer meta) {
		return getOutputStreamsForBackup(meta, false);
	}
	
	/**
	 * Returns list of output streams for writing data blocks. Streams
	 * at positions for data blocks that already exist have null value.
	 * 
	 * @param meta - backup metadata
	 * @param overChecksums - if data blocks at checksum locations can be overwritten 
	 * @return - output streams
	 */
	public static ArrayList<OutputStream> getOutputStreamsForBackup(BackupMetaContainer meta, boolean overChecksums) {
		File folder = ConfigurationReader.getCfg().getFolder();
		ArrayList<OutputStream> outs = new ArrayList<OutputStream>();
		Partlist pl = new Partlist(meta.getBackupName(), meta.getFragmentCount(), meta.getChecksumCount());
		Iterator<String> iterator = pl.iterator();
		for (int i=0; i < pl.getDataCount(); i++) {
			String partName = iterator.next();
			File file = repositoryFile(folder, partName);
			if (file == null || file.exists()) {
				outs.add(null);
			} else {
				try {
					outs.add(new BufferedOutputStream(new FileOutputStream(file)));
				} catch (FileNotFoundException ex) {
					outs.add(null);
				}
			}
		}
		return outs;
	}
	

	/**
	 * Deletes backup and all its locally stored blocks.
	 * 
	 * @param meta - backup metadata
	 */
	public static void deleteBackup(BackupMetaContainer meta) {
		Partlist pl = new Partlist(meta.getBackupName(), meta.getFragmentCount(), meta.getChecksumCount());
		File repository = ConfigurationReader.getCfg().getFolder();
		for (String filename : pl)
			deleteFragment(filename);
		File metaFile = repositoryFile(repository, meta.getBackupName() + ".xml");
		if (metaFile != null && metaFile.exists())
			metaFile.delete();
	}
	
	
	/**
	 * Returns file with given name inside the repository folder.
	 * 
	 * @param folder - repository folder
	 * @param name - file name in repository
	 * @return - file, or null if it does not lie inside the folder
	 */
	private static File repositoryFile(File folder, String name) {
		try {
			String base = folder.getAbsoluteFile().getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			File file = new File(folder.getAbsoluteFile(), name);
			if (file.getCanonicalPath().startsWith(base))
				return file;
		} catch (IOException ex) {
		}
		return null;
	}
	
	
	/**
	 * Reads file content and returns is as String.
	 * 
	 * @param name - file name in current repository
	 * @return - file content
	 */
	private static String readFile(String name) {
		InputStream in = null;
		String result = "";		
		try {
			String repoPath = ConfigurationReader.getCfg().getFolder().getAbsolutePath();
			in = new BufferedInputStream(new FileInputStream(repoPath + "/" + name));
			byte[] buff = new byte[3000];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int r;
			while((r = in.read(buff)) > 0) {
				bytes.write(buff, 0, r);
			}
			// decoded once, so no character is split between two reads
			result = bytes.toString();
		} catch (IOException ex) {
			Logger.getLogger("qbackup.repository").error("Error registering backup.");
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {
				Logger.getLogger("qbackup.repository").error("Error registering backup.");
			}
		}
		return result.trim();
	}
	
	
	/**
	 * Returns size of a folder.
	 * 
	 * @param folder - folder path
	 * @return - size of folder
	 */
	private static long getFolderSize(File folder) {
	    long sum = 0;
	    if (folder.isDirectory()) {
	        File[] files = folder.listFiles();
	        for(File file : files)
	        	if (file.isDirectory())
	        		sum += getFolderSize(file);
	        	else
	        		sum += file.length();
	        return sum;
	    } else {
	        return folder.length();
	    }
	}
}
