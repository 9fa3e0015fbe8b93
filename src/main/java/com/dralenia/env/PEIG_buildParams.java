/*
 * Holds parameters for file locations, a digest algorithm name, and limits and sizes grouped under
 * PeigSp names. Most fields are plain getter and setter pairs, with defaults set at declaration
 * and no range checks. setDataPath is the one method with logic: it normalizes the directory and
 * derives five full file paths from fixed base names. Until it or the matching setter runs, the
 * full-name getters return null.
 */
package com.dralenia.env;

public class PEIG_buildParams {

	public static final int LF_MAX_HINT_LENGTH = 30;
	
	/**
	 * Base names that setDataPath joins to the directory; a change here takes effect only at the
	 * next setDataPath call.
	 */
	protected static final String PEIG_FILE_NAME = "DRALENIA-PEIG.dat";
	protected static final String PEIG_SECONDARY_FILE_NAME = "DRALENIA-PEIG.sec";
	protected static final String PEIG_BOOKMARKS_FILE_NAME = "Boomarks.dat";
	protected static final String PEIG_NEW_SETTINGS_FILE_NAME = "New-settings.dat";
	protected static final String PEIG_SESSIONS_FILE_NAME = "Sessions.dat";

	/**
	 * The five full paths start null. A direct setter call on any of them is overwritten by the
	 * next setDataPath.
	 */
	private String peigFileFullName;
	private String peigSecondaryFileFullName;
	private String bookmarksFileFullName;
	private String peigNewSettingsFileFullName;
	private String peigSessionsFileFullName;
	private String dataPath;

	/**
	 * Has no default and stays null until set.
	 */
	private String peigMemoryRecordVersion;
	private int peigSecondaryFileDelay = 100;
	/**
	 * Holds a standard digest algorithm name, SHA-256 by default; the setter stores any string
	 * without checking it.
	 */
	private String peigFileDigestMethod = "SHA-256";
	
	/**
	 * Validity time and count default to the largest long and int values. The orange thresholds
	 * default to 315360000 and 5, and no setter checks that they stay below the validity values.
	 */
	private long  peigSpValidityTime = Long.MAX_VALUE;
	private long  peigSpOrangeTime = 315360000L;
	private int  peigSpValidityCount  = Integer.MAX_VALUE;
	private int  peigSpOrangeCount  = 5;
	
	/**
	 * Length and size defaults are 8, 0, 8, 8 and 2048; setters accept any int, including zero or
	 * negative values.
	 */
	private int peigSpSharedSecretLength = 8;
	private int peigSpAuthKeyLength = 0;
	private int peigSpReplicaKeyLength = 8;
	private int peigSpRandomStringLength = 8;
	private int peigSpAsymetricKeySize = 2048;

	public String getPeigMemoryRecordVersion() {
		return peigMemoryRecordVersion;
	}

	public void setPeigMemoryRecordVersion(String peigMemoryRecordVersion) {
		this.peigMemoryRecordVersion = peigMemoryRecordVersion;
	}

	public String getDataPath() {
		return dataPath;
	}

	/**
	 * Trims the path and adds a trailing separator unless the path is empty, then rebuilds all
	 * five file names. For example, with "/" as separator, " /data " becomes "/data/" and the main
	 * file becomes "/data/DRALENIA-PEIG.dat". An empty path leaves bare file names. A null path
	 * throws NullPointerException at trim.
	 */
	public void setDataPath(String dataPath) {
		this.dataPath = dataPath.trim();
		
		String sep = null;
		// Falls back to "/" when the property is missing, so sep is never null when the suffix
		// check runs.
		if (System.getProperty("file.separator") == null) {
			sep = "/";
		} else {
			sep = System.getProperty("file.separator");
		}
		// An empty path is left empty, so the derived names stay bare file names instead of
		// starting with a separator.
		if (this.dataPath.length() > 0) {
			// This check keeps a path that already ends in the separator, such as "/data/", from
			// getting a doubled separator.
			if (!this.dataPath.endsWith(sep)) {
				this.dataPath += sep;
			}
		}
		
		// These run after normalization, so every derived name uses the final trimmed and suffixed
		// dataPath.
		setPeigFileFullName(getDataPath()+PEIG_FILE_NAME);
		setPeigSecondaryFileFullName(getDataPath()+PEIG_SECONDARY_FILE_NAME);
		setBookmarksFileFullName(getDataPath()+PEIG_BOOKMARKS_FILE_NAME);
		setPeigNewSettingsFileFullName(getDataPath()+PEIG_NEW_SETTINGS_FILE_NAME);
		setPeigSessionsFileFullName(getDataPath()+PEIG_SESSIONS_FILE_NAME);
	}

	public String getPeigFileFullName() {
		return peigFileFullName;
	}

	public void setPeigFileFullName(String peigFileFullName) {
		this.peigFileFullName = peigFileFullName;
	}

	public String getPeigSecondaryFileFullName() {
		return peigSecondaryFileFullName;
	}

	public void setPeigSecondaryFileFullName(String peigSecondaryFileFullName) {
		this.peigSecondaryFileFullName = peigSecondaryFileFullName;
	}

	public String getBookmarksFileFullName() {
		return bookmarksFileFullName;
	}

	public void setBookmarksFileFullName(String bookmarksFileFullName) {
		this.bookmarksFileFullName = bookmarksFileFullName;
	}

	
	public String getPeigNewSettingsFileFullName() {
		return peigNewSettingsFileFullName;
	}

	public void setPeigNewSettingsFileFullName(String peigNewSettingsFileFullName) {
		this.peigNewSettingsFileFullName = peigNewSettingsFileFullName;
	}

	public String getPeigSessionsFileFullName() {
		return peigSessionsFileFullName;
	}

	public void setPeigSessionsFileFullName(String peigSessionsFileFullName) {
		this.peigSessionsFileFullName = peigSessionsFileFullName;
	}

	public int getPeigSecondaryFileDelay() {
		return peigSecondaryFileDelay;
	}

	public void setPeigSecondaryFileDelay(int peigSecondaryFileDelay) {
		this.peigSecondaryFileDelay = peigSecondaryFileDelay;
	}

	public String getPeigFileDigestMethod() {
		return peigFileDigestMethod;
	}

	public void setPeigFileDigestMethod(String peigFileDigestMethod) {
		this.peigFileDigestMethod = peigFileDigestMethod;
	}

	public long getPeigSpValidityTime() {
		return peigSpValidityTime;
	}

	public void setPeigSpValidityTime(long peigSpValidityTime) {
		this.peigSpValidityTime = peigSpValidityTime;
	}

	public long getPeigSpOrangeTime() {
		return peigSpOrangeTime;
	}

	public void setPeigSpOrangeTime(long peigSpOrangeTime) {
		this.peigSpOrangeTime = peigSpOrangeTime;
	}

	public int getPeigSpValidityCount() {
		return peigSpValidityCount;
	}

	public void setPeigSpValidityCount(int peigSpValidityCount) {
		this.peigSpValidityCount = peigSpValidityCount;
	}

	public int getPeigSpOrangeCount() {
		return peigSpOrangeCount;
	}

	public void setPeigSpOrangeCount(int peigSpOrangeCount) {
		this.peigSpOrangeCount = peigSpOrangeCount;
	}

	public int getPeigSpSharedSecretLength() {
		return peigSpSharedSecretLength;
	}

	public void setPeigSpSharedSecretLength(int peigSpSharedSecretLength) {
		this.peigSpSharedSecretLength = peigSpSharedSecretLength;
	}

	public int getPeigSpAuthKeyLength() {
		return peigSpAuthKeyLength;
	}

	public void setPeigSpAuthKeyLength(int peigSpAuthKeyLength) {
		this.peigSpAuthKeyLength = peigSpAuthKeyLength;
	}

	public int getPeigSpReplicaKeyLength() {
		return peigSpReplicaKeyLength;
	}

	public void setPeigSpReplicaKeyLength(int peigSpReplicaKeyLength) {
		this.peigSpReplicaKeyLength = peigSpReplicaKeyLength;
	}

	public int getPeigSpRandomStringLength() {
		return peigSpRandomStringLength;
	}

	public void setPeigSpRandomStringLength(int peigSpRandomStringLength) {
		this.peigSpRandomStringLength = peigSpRandomStringLength;
	}

	public int getPeigSpAsymetricKeySize() {
		return peigSpAsymetricKeySize;
	}

	public void setPeigSpAsymetricKeySize(int peigSpAsymetricKeySize) {
		this.peigSpAsymetricKeySize = peigSpAsymetricKeySize;
	}
	

}
