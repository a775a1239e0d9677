package com.wm.app.repov4.sample;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepoCodec;
import com.wm.app.repov4.RepositoryException;
import com.wm.io.codec.CodecException;
import com.wm.util.codec.SimpleReferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This sample illustrates use of the various backup and restore methods of a Workflow repository.
 * They operate on the object graph through the root directory.
 */
public class RepoBackupSample {
	// Externalizable strings
	private static String BUNDLE =
		"com.wm.app.repov4.sample.RepoBackupSampleResources";
	/**
	 * The English texts below are defaults that localize() replaces with bundle entries when they
	 * exist.
	 */
	private String _sNotLocal = "Repository mode must be 'standalone'";
	private String _sUsage =
		"Usage: Command line options\n"
			+ " -b or -r      : backup or restore\n"
			+ " -c pathname   : repo config file\n"
			+ " -f pathname   : the backup file\n"
			+ " -n            : no warning desired";
	private String _sBackupDone = "Repository backup completed, bytes=";
	private String _sRestoreDone = "Repository restore completed";
	private String _sWarning =
		"Warning: this will overwrite the entire repository. Press enter to continue";

	private InitRepoClientSample _bootRepo = null;
	private IRepository _repo;
	private IRepoDirectory _rootDir;
	private String _config = null;
	private int _option = 0;

	private static final int BACKUP = 1;
	private static final int RESTORE = 2;

	private String _file;
	private boolean _warn = true;

	/**
	 * Runs the sample.
	 * @param argv the command line arguments
	 *  -b or -r, indicates whether this is a backup or a restore.
	 *  -c <properties>
	 *  -f <backup expanded path>
	 *  -n will turn off the warning
	 */
	private RepoBackupSample(String[] argv) {
		// Must run before getOptions, because usage errors print the localized usage text.
		localize(); // message file

		getOptions(argv); // initialize option flags
		initRepo();

		switch (_option) {
			case BACKUP :
				doBackup();
				break;
			case RESTORE :
				doRestore();
				break;
			default :
				usage();
		}

		try {
			// Reached only when no path called System.exit first.
			_repo.logoff();
		} catch (RepositoryException e) {
			e.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Every one of -b, -r, -c and -f is required; a repeated flag keeps its last value, and any
	 * unknown argument ends the program with the usage text.
	 */
	private void getOptions(String[] argv) {
		int args = argv.length;
		for (int index = 0; index < args; index++) {
			if (argv[index].equals("-b"))
				_option = BACKUP;
			else
				if (argv[index].equals("-r"))
					_option = RESTORE;
				else
					if (argv[index].equals("-n"))
						_warn = false;
					else
						if (argv[index].equals("-c")) {
							// A flag given as the last argument has no value, so this exits before
							// argv[index] can go out of bounds.
							if (++index == args)
								usage();
							_config = argv[index];
						} else
							if (argv[index].equals("-f")) {
								if (++index == args)
									usage();
								_file = argv[index];
							} else {
								usage();
							}
		}
		if (_config == null || _option == 0 || _file == null)
			usage();
	}

	/**
	 * These are keys into the resource bundle, not message texts.
	 */
	private static final String sNotLocal = "sNotLocal";
	private static final String sUsage = "sUsage";
	private static final String sBackupDone = "sBackupDone";
	private static final String sRestoreDone = "sRestoreDone";
	private static final String sWarning = "sWarning";

	/**
	 * If the bundle itself is missing, every default stays as it is; a single missing key falls
	 * back to its own default in getResString.
	 */
	private void localize() {
		try {
			ResourceBundle b = ResourceBundle.getBundle(BUNDLE, Locale.getDefault());

			_sNotLocal = getResString(b, sNotLocal, _sNotLocal);
			_sUsage = getResString(b, sUsage, _sUsage);
			_sBackupDone = getResString(b, sBackupDone, _sBackupDone);
			_sRestoreDone = getResString(b, sRestoreDone, _sRestoreDone);
			_sWarning = getResString(b, sWarning, _sWarning);
		} catch (MissingResourceException e) {
		}
	}

	private String getResString(ResourceBundle b, String name, String dflt) {
		String ret = null;
		try {
			ret = b.getString(name);
		} catch (MissingResourceException e) {
			ret = dflt;
		}
		return ret;
	}

	/**
	 * Method to present a warning message. The user is prompted to press enter.
	 *
	 * @param msg
	 */
	private void warn(String msg) {
		System.out.println(msg); // warning message
		try {
			// Blocks until one byte arrives, normally the Enter key; input errors are ignored.
			System.in.read(); // get cr
		} catch (IOException e) {
		}
	}

	private void usage() {
		msgExit(_sUsage);
	}

	/**
	 * Exits with status 0 even on errors.
	 */
	private void msgExit(String msg) {
		System.out.println(msg);
		System.exit(0);
	}

	/**
	 * Attempt to initialize the repository.
	 * The config file is used to set up the repository connection.
	 */
	private void initRepo() {
		try {
			_bootRepo = new InitRepoClientSample(_config);

			_repo = _bootRepo.logon();
			_rootDir = _bootRepo.getRoot();
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * A CodecException is reported as "not standalone" because the codec needs a local repository.
	 */
	private void doBackup() {
		long filesize = 0L;
		try {
			OutputStream os = new FileOutputStream(_file);
			RepoCodec codec = new RepoCodec();

			codec.encode(_rootDir, os, new SimpleReferenceManager());
			// The stream is not closed if encoding throws; the size is read from the file only
			// after it has been closed.
			os.close();
			filesize = (new File(_file)).length();
		} catch (CodecException e) {
			msgExit(_sNotLocal); // must running in standalone mode
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		System.out.println(_sBackupDone + filesize);
	}

	/**
	 * With -n the prompt is skipped and the whole repository is overwritten straight away.
	 */
	private void doRestore() {
		IRepoDirectory repoDir = _rootDir;

		if (_warn)
			warn(_sWarning);

		try {
			InputStream is = new FileInputStream(_file);
			RepoCodec codec = new RepoCodec();

			// Decodes into the root directory, with an empty name as the decode parameter.
			codec.setDecodeParms(repoDir, "");
			codec.decode(is, new SimpleReferenceManager());
			is.close();
		} catch (IllegalArgumentException e) {
			msgExit(_sNotLocal); // must running in standalone mode
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}

		System.out.println(_sRestoreDone);
	}

	public static void main(String[] argv) {
		new RepoBackupSample(argv);
	}
}
